import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Wraps one media player. Up to ten live in a static table. A single shared thread, woken through
 * lock, carries out fades, restarts and final shutdown.
 */
public final class SoundPlayer implements Runnable {
   /**
    * Queried once at class load. Null asks for the types of every protocol.
    */
   public static String[] supportedTypes = Manager.getSupportedContentTypes(null);
   public static SoundPlayer[] players = new SoundPlayer[10];
   public static int count = 0;
   public static Object lock = new Object();
   public static SoundPlayer pendingStart;
   public static Thread thread;
   public static boolean running;
   public Player player;
   public int index;
   public int loopCount = 1;
   public static SoundPlayer fadingSound = null;
   public static boolean fading = false;
   public static int fadeStep = 10;
   public static int fadeDelay = 100;
   public static int fadeVolume = 100;

   public SoundPlayer(InputStream stream, long length, String contentType) throws Exception {
      boolean found = false;

      int i;
      for(i = 0; i < supportedTypes.length; ++i) {
         if(supportedTypes[i].equals(contentType)) {
            found = true;
            break;
         }
      }

      if(!found) {
         throw new Exception("Content type not supported.");
      } else {
         // The first instance starts the shared thread, running its own run().
         if(SoundPlayer.thread == null) {
            running = true;
            SoundPlayer.thread = new Thread(this);
            SoundPlayer.thread.start();
         }

         // count never decreases, even after close, so ten players can ever be created in total.
         if(count == 10) {
            throw new IllegalStateException("Max number of sounds exceeded");
         } else {
            // Realising and prefetching now leaves start() without resource acquisition.
            this.player = Manager.createPlayer(stream, contentType);
            try {
               this.player.realize();
               this.player.prefetch();
            } catch (Exception e) {
               this.player.close();
               throw e;
            }
            this.player.setLoopCount(this.loopCount);
            players[count] = this;
            this.index = count;
            ++count;
         }
      }
   }

   public SoundPlayer(InputStream stream, long length) throws Exception {
      // Defaults to AMR audio.
      this(stream, length, "audio/amr");
   }

   /**
    * Stops every player, then asks the shared thread to rewind this one and start it.
    */
   public void play() throws Exception {
      for(int i = 0; i < count; ++i) {
         if(players[i] != null)
            players[i].stop();
      }

      synchronized(lock) {
         pendingStart = this;
         lock.notify();
      }
   }

   public int getVolume() {
      try {
         VolumeControl control = (VolumeControl)this.player.getControl("VolumeControl");
         // -1 means no volume control or a player in a state that refuses it.
         return control != null?control.getLevel():-1;
      } catch (IllegalStateException e) {
         return -1;
      }
   }

   public boolean setVolume(int v) {
      try {
         VolumeControl control = (VolumeControl)this.player.getControl("VolumeControl");
         if(control == null) {
            return false;
         } else {
            if(v < 0) {
               control.setLevel(0);
            } else {
               // Negative levels become 0. Levels over 100 wrap, so 150 becomes 49.
               control.setLevel(v % 101);
            }

            return true;
         }
      } catch (IllegalStateException e) {
         return false;
      }
   }

   public void stop() throws Exception {
      this.player.stop();
   }

   public void close() {
      synchronized(lock) {
         players[this.index] = null;
         this.player.close();
         this.player = null;
      }
   }

   public boolean isPlaying() {
      return this.player != null && this.player.getState() == Player.STARTED;
   }

   /**
    * Each notify handles one request, in this order: a pending fade, then a pending restart. With
    * neither, every player is closed and the thread ends.
    */
   public void run() {
      synchronized(lock) {
         while(true) {
            if(running) {
               try {
                  lock.wait();
                  if(fading && fadingSound != null) {
                     // play's request to start the sound would wait for a notify that this
                     // thread cannot take while it fades, so the sound is started here.
                     if(!fadingSound.isPlaying()) {
                        fadingSound.play();
                        fadingSound.player.setMediaTime(0L);
                        fadingSound.player.start();
                     }

                     // Steps the volume by fadeStep every fadeDelay ms until one more step would
                     // reach the target, then sets the target exactly. From 40 up to 100 in steps
                     // of 10 it goes 50…90, then 100. The steps count on from the volume read at the
                     // start, so a player that refuses or ignores the volume still ends the fade.
                     int volume = fadingSound.getVolume();
                     while(fadeStep > 0?volume + fadeStep < fadeVolume:volume + fadeStep > fadeVolume) {
                        volume += fadeStep;
                        fadingSound.setVolume(volume);
                        Thread.sleep(fadeDelay);
                     }

                     fadingSound.setVolume(fadeVolume);
                     if(fadeVolume == 0) {
                        fadingSound.stop();
                     }

                     fadingSound = null;
                     fading = false;
                     // Fade settings return to their defaults after each fade.
                     fadeStep = 10;
                     fadeDelay = 100;
                     fadeVolume = 100;
                     continue;
                  }

                  if(pendingStart != null) {
                     pendingStart.player.setMediaTime(0L);
                     pendingStart.player.start();
                     continue;
                  }

                  for(int i = 0; i < count; ++i) {
                     if(players[i] != null) {
                        players[i].close();
                        players[i] = null;
                     }
                  }

                  running = false;
                  thread = null;
               } catch (Exception e) {
                  // Any failure while handling a request returns to waiting; a failed fade is
                  // dropped, so later requests are handled.
                  fadingSound = null;
                  fading = false;
                  continue;
               }
            }

            return;
         }
      }
   }

   /**
    * Clearing pendingStart before notifying makes the thread close every player and end, unless a
    * fade is pending.
    */
   public static void clearPending() {
      pendingStart = null;
      synchronized(lock) {
         lock.notify();
      }
   }
}
