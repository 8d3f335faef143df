import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MainMidlet in MicroEmulator (headless) and drives its GameCanvas one tick at a
 * time: the canvas thread is kept stopped, so each tick runs the canvas's own update and paint.
 */
public class GameDriver {
   public final MainMidlet midlet;
   public final GameCanvas canvas;
   public final Image screen;

   public GameDriver() throws Exception {
      System.setProperty("java.awt.headless", "true");
      GameCanvas.stopped = true;
      Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "MainMidlet"});
      this.midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
      this.canvas = this.midlet.canvas;
      this.screen = Image.createImage(240, 320);
   }

   /** One pass of GameCanvas.run: tick, update and a painted frame. */
   public void tick() throws Exception {
      if (++this.canvas.tick > 1000) {
         this.canvas.tick = 0;
      }

      if (!this.canvas.paused) {
         Method update = GameCanvas.class.getDeclaredMethod("update");
         update.setAccessible(true);
         update.invoke(this.canvas);
      }

      this.canvas.paint(this.screen.getGraphics());
   }

   public void ticks(int n) throws Exception {
      for (int i = 0; i < n; ++i) {
         this.tick();
      }
   }

   /** True once the MIDlet has asked the platform to end it. */
   public boolean destroyed() {
      return MIDletBridge.getCurrentMIDlet() != this.midlet;
   }

   /** A key held for one tick, pressed and released as MicroEmulator sends them. */
   public void press(int key) throws Exception {
      this.canvas.keyPressed(key);
      this.tick();
      this.canvas.keyReleased(key);
   }
}
