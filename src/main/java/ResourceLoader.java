// Reads one binary resource container from the jar and gives access to its numbered entries.
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Container layout, big-endian: u16 entryCount, then entryCount times {s32 length, u8[length]
 * payload}. A length of 0 means the entry is absent.
 */
public class ResourceLoader {
   private byte[] data;
   private int[] offsets;
   private int[] lengths;

   public ResourceLoader() {
   }

   /**
    * Reads the whole resource and its entry index. Anything open before is dropped. Returns false
    * when the resource is missing or malformed; never throws.
    */
   public boolean open(String path) {
      this.close();
      InputStream in = null;
      try {
         in = this.getClass().getResourceAsStream(path);
         if (in == null) {
            return false;
         }

         byte[] buf = new byte[4096];
         int size = 0;
         int n;
         while ((n = in.read(buf, size, buf.length - size)) > 0) {
            size += n;
            if (size == buf.length) {
               byte[] bigger = new byte[buf.length * 2];
               System.arraycopy(buf, 0, bigger, 0, size);
               buf = bigger;
            }
         }

         DataInputStream index = new DataInputStream(new ByteArrayInputStream(buf, 0, size));
         int count = index.readUnsignedShort();
         int[] offs = new int[count];
         int[] lens = new int[count];
         int pos = 2;
         for (int k = 0; k < count; ++k) {
            int len = index.readInt();
            pos += 4;
            if (len < 0 || len > size - pos) {
               return false;
            }

            offs[k] = pos;
            lens[k] = len;
            index.skipBytes(len);
            pos += len;
         }

         this.data = buf;
         this.offsets = offs;
         this.lengths = lens;
         return true;
      } catch (Throwable t) {
         this.close();
         return false;
      } finally {
         try {
            if (in != null) {
               in.close();
            }
         } catch (Throwable t) {
         }
      }
   }

   /** Frees the buffer. Safe to call more than once. */
   public void close() {
      this.data = null;
      this.offsets = null;
      this.lengths = null;
   }

   /** A stream over entry k, or null when k is out of range, the entry is empty or nothing is open. */
   public DataInputStream entry(int k) {
      if (this.data == null || k < 0 || k >= this.offsets.length || this.lengths[k] == 0) {
         return null;
      }

      return new DataInputStream(new ByteArrayInputStream(this.data, this.offsets[k], this.lengths[k]));
   }

   /** Entry levelId as tiles[row][col]: u16 rows, u16 cols, u8[rows*cols] row-major. */
   public byte[][] readTileMap(int levelId) {
      try {
         DataInputStream in = this.entry(levelId);
         byte[][] tiles = new byte[in.readUnsignedShort()][in.readUnsignedShort()];
         for (int r = 0; r < tiles.length; ++r) {
            in.readFully(tiles[r]);
         }

         return tiles;
      } catch (Exception e) {
         return null;
      }
   }

   /** Entry level as rows: u16 rowCount, u16 rowWidth, s16[rowCount*rowWidth]. Null when absent. */
   public short[][] readLevelData(int level) {
      try {
         DataInputStream in = this.entry(level);
         if (in == null) {
            return null;
         }

         int count = in.readUnsignedShort();
         int width = in.readUnsignedShort();
         short[][] rows = new short[count][width];
         for (int r = 0; r < rows.length; ++r) {
            for (int c = 0; c < rows[r].length; ++c) {
               rows[r][c] = in.readShort();
            }
         }

         return rows;
      } catch (Throwable t) {
         return null;
      }
   }

   /** Entry i as a writeUTF string, or "" when absent. */
   public String readString(int i) {
      try {
         DataInputStream in = this.entry(i);
         if (in != null) {
            return in.readUTF();
         }
      } catch (Throwable t) {
      }

      return "";
   }
}
