// A drifting light on the main menu and story screens.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The image holds 2 equal cells side by side and variant picks one. Speed is positive upward, so
 * y -= speed each tick; state drops to 0 once y reaches endY.
 */
public class LightSprite {
   /** 1 while alive, 0 once finished (the caller then frees the slot). */
   public int state;
   private int variant;
   private int x;
   private int y;
   private int speed;
   private int endY;
   private Image img;

   public LightSprite(int state, int variant, int x, int y, int speed, int endY, Image img) {
      this.state = state;
      this.variant = variant;
      this.x = x;
      this.y = y;
      this.speed = speed;
      this.endY = endY;
      this.img = img;
   }

   public void update() {
      this.y -= this.speed;
      if (this.speed > 0 ? this.y <= this.endY : this.y >= this.endY) {
         this.state = 0;
      }
   }

   public void draw(Graphics g) {
      if (this.img == null) {
         return;
      }

      int w = this.img.getWidth() / 2;
      g.drawRegion(this.img, (this.variant & 1) * w, 0, w, this.img.getHeight(), Sprite.TRANS_NONE, this.x, this.y, Graphics.HCENTER | Graphics.VCENTER);
   }

   public void release() {
      this.img = null;
      this.state = 0;
   }
}
