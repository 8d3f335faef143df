// One sprite set: its images, frames built from image parts, per-frame boxes and animation sequences.
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Read from one entry of an open ResourceLoader. A missing or bad entry gives an invisible
 * placeholder, so frames and frameBoxes are never null.
 */
public class Animation {
   // Screen rectangle set as the clip before every draw. Defaults to 240x320 until set.
   private static int clipX = 0;
   private static int clipY = 0;
   private static int clipW = 240;
   private static int clipH = 320;
   /** frames[anim] is the sequence of frame ids of that animation; at least 32 rows. */
   public short[][] frames;
   /** Indexed by frame id: [0..3] visual bounds, [4..7] body box, [8..11] strike box. */
   public short[][] frameBoxes;
   private Image[] images;
   /** Indexed by frame id: 8 values per part {img, sx, sy, w, h, dx, dy, trans}; img -1 = skip. */
   private short[][] parts;

   public Animation(ResourceLoader loader, int set) {
      try {
         this.read(loader.entry(set));
      } catch (Throwable t) {
         this.frames = null;
      }

      if (this.frames == null) {
         this.images = new Image[0];
         this.parts = new short[1][0];
         this.frameBoxes = new short[][]{{0, 0, 0, 0, -8, -32, 8, 0}};
         this.frames = new short[0][];
      }

      // Actors read frames[anim].length unguarded, so every anim id up to 31 needs a row.
      if (this.frames.length < 32) {
         short[][] padded = new short[32][];
         System.arraycopy(this.frames, 0, padded, 0, this.frames.length);
         this.frames = padded;
      }

      for (int a = 0; a < this.frames.length; ++a) {
         if (this.frames[a] == null || this.frames[a].length == 0) {
            this.frames[a] = new short[]{0};
         }
      }
   }

   private void read(DataInputStream in) throws Exception {
      if (in == null) {
         return;
      }

      Image[] imgs = new Image[in.readUnsignedByte()];
      for (int i = 0; i < imgs.length; ++i) {
         String path = in.readUTF();
         try {
            imgs[i] = Image.createImage(path);
         } catch (Throwable t) {
            imgs[i] = null;
         }
      }

      int frameCount = in.readUnsignedShort();
      if (frameCount == 0) {
         return;
      }

      short[][] boxes = new short[frameCount][];
      short[][] frameParts = new short[frameCount][];
      for (int f = 0; f < frameCount; ++f) {
         int boxLen = in.readUnsignedByte();
         short[] box = new short[boxLen];
         for (int i = 0; i < boxLen; ++i) {
            box[i] = in.readShort();
         }

         boxes[f] = box;
         short[] p = new short[in.readUnsignedByte() * 8];
         for (int i = 0; i < p.length; i += 8) {
            p[i] = (short) in.readUnsignedByte();
            for (int j = 1; j < 7; ++j) {
               p[i + j] = in.readShort();
            }

            p[i + 7] = (short) in.readUnsignedByte();
            // A part whose image could not be loaded is skipped.
            if (imgs[p[i]] == null) {
               p[i] = -1;
            }
         }

         frameParts[f] = p;
      }

      short[][] seqs = new short[in.readUnsignedShort()][];
      for (int a = 0; a < seqs.length; ++a) {
         seqs[a] = new short[in.readUnsignedShort()];
         for (int i = 0; i < seqs[a].length; ++i) {
            seqs[a][i] = in.readShort();
         }
      }

      this.images = imgs;
      this.parts = frameParts;
      this.frameBoxes = boxes;
      this.frames = seqs;
   }

   public static void setScreenBounds(int x, int y, int w, int h) {
      clipX = x;
      clipY = y;
      clipW = w;
      clipH = h;
   }

   /** Draws frame frames[anim][idx] at screen (x, y); flip is 0 or Sprite.TRANS_MIRROR (2). */
   public void draw(int x, int y, int anim, int idx, int flip, Graphics g) {
      if (anim < 0 || anim >= this.frames.length || idx < 0 || idx >= this.frames[anim].length) {
         return;
      }

      this.drawImage(x, y, this.frames[anim][idx], flip, g);
   }

   /** Draws frame i directly with its anchor at (x, y). Mirroring flips part offsets about x. */
   public void drawImage(int x, int y, int i, int flip, Graphics g) {
      if (i < 0 || i >= this.parts.length) {
         return;
      }

      g.setClip(clipX, clipY, clipW, clipH);
      short[] p = this.parts[i];
      for (int k = 0; k < p.length; k += 8) {
         if (p[k] < 0) {
            continue;
         }

         if (flip == Sprite.TRANS_MIRROR) {
            g.drawRegion(this.images[p[k]], p[k + 1], p[k + 2], p[k + 3], p[k + 4], p[k + 7] ^ Sprite.TRANS_MIRROR,
                  x - p[k + 5] - p[k + 3], y + p[k + 6], Graphics.TOP | Graphics.LEFT);
         } else {
            g.drawRegion(this.images[p[k]], p[k + 1], p[k + 2], p[k + 3], p[k + 4], p[k + 7],
                  x + p[k + 5], y + p[k + 6], Graphics.TOP | Graphics.LEFT);
         }
      }
   }
}
