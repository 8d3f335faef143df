// Background MIDI music: one Player at a time, recreated from its path after a release.
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every Player call is wrapped, because MicroEmulator can throw IllegalStateException once a
 * player has closed itself at the end of a track, or when there is no audio device.
 */
public class SoundPlayer {
   private Player player;
   private String path;
   private int loops;

   public SoundPlayer() {
   }

   /** Closes the current player and prefetches path with the given loop count. Does not start. */
   public void load(String path, int loops) {
      this.release();
      this.path = path;
      this.loops = loops;
      this.create();
   }

   /** Starts playback, recreating the player from the last loaded path if it was closed. */
   public void play() {
      if (this.path == null) {
         return;
      }

      try {
         if (this.player == null || this.player.getState() == Player.CLOSED) {
            this.create();
         }
      } catch (Throwable t) {
      }

      try {
         if (this.player != null) {
            this.player.start();
         }
      } catch (Throwable t) {
      }
   }

   /** Stops and rewinds. */
   public void stop() {
      this.pause();
      try {
         if (this.player != null) {
            this.player.setMediaTime(0L);
         }
      } catch (Throwable t) {
      }
   }

   /** Stops without rewinding. */
   public void pause() {
      try {
         if (this.player != null) {
            this.player.stop();
         }
      } catch (Throwable t) {
      }
   }

   /** Closes the player but keeps path and loops for play(). */
   public void release() {
      try {
         if (this.player != null) {
            this.player.close();
         }
      } catch (Throwable t) {
      }

      this.player = null;
   }

   private void create() {
      this.player = null;
      try {
         // MicroEmulator returns null from createPlayer(String) and only accepts "audio/midi" here.
         InputStream in = this.getClass().getResourceAsStream(this.path);
         if (in == null) {
            return;
         }

         Player p = Manager.createPlayer(in, "audio/midi");
         if (p == null) {
            return;
         }

         this.player = p;
         p.realize();
         p.prefetch();
      } catch (Throwable t) {
         this.release();
         return;
      }

      try {
         this.player.setLoopCount(this.loops);
      } catch (Throwable t) {
      }
   }
}
