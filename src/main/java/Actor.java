/*
 * Keeps one actor's position, velocity, animation and health, and turns each frame's box data into
 * map-space boxes for the overlap tests. setSprite binds the frame tables from game.animations,
 * draw renders the current frame relative to the camera and shake and then steps the animation,
 * and updateBoxes has to run before a collision test so it sees the current frame. Motion is
 * two-step: velocity is set first, then move applies it once and zeroes it. dealDamage subtracts a
 * randomized amount from another actor's health.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Actor {
   public boolean showHitboxes = false;
   public GameCanvas game;
   public int x;
   public int y;
   public int velX;
   public int velY;
   public int animId;
   public int queuedAnim;
   public int facing;
   /**
    * setFacing derives this from facing: facing 0 gives 2, drawn mirrored, and any other value
    * gives 0. updateBoxes mirrors the boxes only when this is 2.
    */
   public int flip;
   public int spriteId;
   public short[][] frames;
   public short[][] frameBoxes;
   public int frameIndex;
   public boolean animDone;
   /**
    * Both boxes are {left, top, right, bottom} in map pixels, filled by updateBoxes and set to all
    * zeros when the frame defines no such box.
    */
   public int[] attackBox = new int[4];
   public int[] hitBox = new int[4];
   public boolean visible = true;
   public byte flag = 0;
   public int health;
   public int maxHealth;
   public int startHealth;
   public int lastDamage;
   public int effectTimer = 0;
   public int effectFrame = 0;

   public Actor(GameCanvas game) {
      this.game = game;
   }

   public void setSprite(int spriteId) {
      this.spriteId = spriteId;
      this.x = 100;
      this.y = 100;
      this.animId = 0;
      this.facing = 1;
      this.flip = this.facing == 0 ? 2 : 0;
      this.frames = this.game.animations[this.spriteId].frames;
      this.frameBoxes = this.game.animations[this.spriteId].frameBoxes;
   }

   private void drawEffect(Graphics graphics) {
      // The overlay is animation 6 of animations[9], drawn 30 pixels above the actor at one frame
      // per call. After frames 0, 1 and 2 the timer clears and the overlay stops.
      this.game.animations[9].draw(this.x - GameCanvas.cameraX + this.game.shakeX, this.y - 30 - GameCanvas.cameraY + this.game.shakeY, 6, this.effectFrame, this.flip, graphics);
      ++this.effectFrame;
      if (this.effectFrame >= 3) {
         this.effectFrame = 0;
         this.effectTimer = 0;
      }

   }

   public void draw(Graphics graphics) {
      // An actor more than 200 pixels outside the screen is neither drawn nor advanced, so its
      // animDone is not set while it is off screen.
      if (this.x - GameCanvas.cameraX >= -200 && this.x - GameCanvas.cameraX <= GameCanvas.screenWidth + 200 && this.y - GameCanvas.cameraY >= -200 && this.y - GameCanvas.cameraY <= GameCanvas.screenHeight + 200) {
         int screenX = this.x - GameCanvas.cameraX + this.game.shakeX;
         int screenY = this.y - GameCanvas.cameraY + this.game.shakeY;
         this.game.animations[this.spriteId].draw(screenX, screenY, this.animId, this.frameIndex, this.flip, graphics);
         if (this.effectTimer != 0) {
            this.drawEffect(graphics);
         }

         this.advanceAnimation();
         if (this.showHitboxes) {
            this.updateBoxes();
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16711680);
            graphics.drawRect(this.hitBox[0] - GameCanvas.cameraX + this.game.shakeX, this.hitBox[1] - GameCanvas.cameraY + this.game.shakeY, this.hitBox[2] - this.hitBox[0], this.hitBox[3] - this.hitBox[1]);
            graphics.setColor(255);
            graphics.drawRect(this.attackBox[0] - GameCanvas.cameraX + this.game.shakeX, this.attackBox[1] - GameCanvas.cameraY + this.game.shakeY, this.attackBox[2] - this.attackBox[0], this.attackBox[3] - this.attackBox[1]);
         }

      }
   }

   private void advanceAnimation() {
      // Animations hold still in game states 5 and 10. animDone stays true only until the next
      // step: in a 4-frame animation, index 3 moves to 4, which wraps to 0 and sets animDone, and
      // the following step clears it again.
      if (this.game.gameState != 5 && this.game.gameState != 10) {
         if (this.animDone) {
            this.animDone = false;
         }

         ++this.frameIndex;
         if (this.frameIndex >= this.frames[this.animId].length) {
            this.animDone = true;
            this.frameIndex = 0;
         }

      }
   }

   public final void updateBoxes() {
      int frame = this.frames[this.animId][this.frameIndex];
      int index;
      // Entries 4 to 7 of a frame's data are the attack box and entries 8 to 11 the hit box. A
      // frame with no more than 4 entries has no attack box, and one with no more than 8 has no
      // hit box.
      if (this.frameBoxes[frame].length <= 4) {
         for(index = 0; index < this.attackBox.length; ++index) {
            this.attackBox[index] = 0;
         }
      } else {
         // When mirrored, the box is reflected about x. With left offset 5 and right offset 25, it
         // spans x+5 to x+25 normally and x-25 to x-5 when flip is 2, staying 20 wide.
         if (this.flip == 2) {
            this.attackBox[0] = this.x - this.frameBoxes[frame][6];
         } else {
            this.attackBox[0] = this.x + this.frameBoxes[frame][4];
         }

         this.attackBox[1] = this.y + this.frameBoxes[frame][5];
         this.attackBox[2] = this.attackBox[0] + this.frameBoxes[frame][6] - this.frameBoxes[frame][4];
         this.attackBox[3] = this.attackBox[1] + this.frameBoxes[frame][7] - this.frameBoxes[frame][5];
      }

      if (this.frameBoxes[frame].length > 8) {
         if (this.flip == 2) {
            this.hitBox[0] = this.x - this.frameBoxes[frame][10];
         } else {
            this.hitBox[0] = this.x + this.frameBoxes[frame][8];
         }

         this.hitBox[1] = this.y + this.frameBoxes[frame][9];
         this.hitBox[2] = this.hitBox[0] + this.frameBoxes[frame][10] - this.frameBoxes[frame][8];
         this.hitBox[3] = this.hitBox[1] + this.frameBoxes[frame][11] - this.frameBoxes[frame][9];
      } else {
         for(index = 0; index < this.hitBox.length; ++index) {
            this.hitBox[index] = 0;
         }
      }

   }

   public final void setFacing(int facing) {
      this.facing = facing;
      if (this.facing == 0) {
         this.flip = 2;
      } else {
         this.flip = 0;
      }

   }

   public final void setVelocity(int velX, int velY) {
      this.velX = velX;
      this.velY = velY;
   }

   public void setAnimation(int animId) {
      this.animId = animId;
      this.frameIndex = 0;
      this.animDone = false;
   }

   // returns the damage multiplier: 2 when the roll is within critChance, else 1
   public final int dealDamage(int baseDamage, Actor target, int critChance) {
      Random random;
      // The roll is 0 to 99. A 0 to 9 bonus is added before doubling, so base 6 with bonus 3 on a
      // doubled hit deals 18.
      boolean normalHit = Math.abs((random = new Random()).nextInt() % 100) > critChance;
      int multiplier = !normalHit ? 2 : 1;
      this.lastDamage = (Math.abs(random.nextInt() % 10) + baseDamage) * multiplier;
      target.health -= this.lastDamage;
      return multiplier;
   }

   public final void move() {
      this.x += this.velX;
      this.y += this.velY;
      // While the camera is locked, only the player is held at least 20 pixels inside each screen
      // edge. With cameraX 100 and screen width 240, x stays between 120 and 320.
      if (this.game.cameraLocked && this instanceof PlayerSprite) {
         if (this.x - GameCanvas.cameraX < 20) {
            this.x = GameCanvas.cameraX + 20;
         } else if (this.x - GameCanvas.cameraX > GameCanvas.screenWidth - 20) {
            this.x = GameCanvas.cameraX + GameCanvas.screenWidth - 20;
         }

         if (this.y - GameCanvas.cameraY < 20) {
            this.y = GameCanvas.cameraY + 20;
         } else if (this.y - GameCanvas.cameraY > GameCanvas.screenHeight - 20) {
            this.y = GameCanvas.cameraY + GameCanvas.screenHeight - 20;
         }
      }

      this.velY = 0;
      this.velX = 0;
   }

   public static boolean overlaps(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
      return left2 <= right1 && top2 <= bottom1 && right2 >= left1 && bottom2 >= top1;
   }

   /**
    * Tests this actor's hit box against the other's attack box. The two Box variants test a given
    * box instead, and attackHits uses this actor's attack box; all of them compare against the
    * other's attack box, with touching edges counting as overlap.
    */
   public final boolean collidesWith(Actor other) {
      return overlaps(this.hitBox[0], this.hitBox[1], this.hitBox[2], this.hitBox[3], other.attackBox[0], other.attackBox[1], other.attackBox[2], other.attackBox[3]);
   }

   public final boolean collidesWithBox(int[] box, Actor other) {
      return overlaps(box[0], box[1], box[2], box[3], other.attackBox[0], other.attackBox[1], other.attackBox[2], other.attackBox[3]);
   }

   public final boolean attackHits(Actor other) {
      return overlaps(this.attackBox[0], this.attackBox[1], this.attackBox[2], this.attackBox[3], other.attackBox[0], other.attackBox[1], other.attackBox[2], other.attackBox[3]);
   }

   public final boolean attackHitsBox(int[] box, Actor other) {
      return overlaps(box[0], box[1], box[2], box[3], other.attackBox[0], other.attackBox[1], other.attackBox[2], other.attackBox[3]);
   }
}
