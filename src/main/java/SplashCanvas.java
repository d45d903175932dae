/*
 * Shows a splash screen while game resources load, then an animated title, then a closing image. A
 * background thread in run draws the white logo screen, loads sounds, sheets and fonts, and keeps
 * that screen up for at least 500 ms. It then sets state to 1 and repaints every 20 ms, and paint
 * derives every sprite and label position from now minus startTime. This lasts until 8 seconds
 * pass or a key is pressed. Finally run loads the closing image, sets state 2, plays sound 2, and
 * after 1.5 s notifies lock every 100 ms while MainMidlet.instance.running holds.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends BaseCanvas implements Runnable {
   public Image splashImage;
   public Image gameOverImage;
   // State constants
   private static final int STATE_LOGO = 0;
   private static final int STATE_ANIM_LOGO = 1;
   private static final int STATE_GAME_OVER = 2;
   public static final String[] modeNames = {"MULTIPLAY", "SAME TIME", "SAME PHONE"};

   /**
    * Notified by any key press after the first one, and repeatedly by run once the closing image
    * is up.
    */
   public Object lock = new Object();
   public int state = 0;
   public long startTime = 0L;
   /**
    * Set by run just before each repaint; the animation reads now minus startTime.
    */
   public long now = 0L;
   public boolean skipRequested = false;

  public SplashCanvas() {
      MainMidlet.setScreenSize( BaseCanvas.screenWidth, BaseCanvas.screenHeight);

      try {
         // An IOException is swallowed here, which leaves splashImage null.
         this.splashImage = Image.createImage("/p.png");
      } catch (IOException e) {
         ;
      }
   }

   public void sizeChanged(int width, int height) {
      MainMidlet.setScreenSize(width, height);
   }

   public void paint(Graphics g) {
      MainMidlet.lastRepaintTime = System.currentTimeMillis();
      g.clipRect(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
      switch (state) {
         case STATE_LOGO:
            drawSplash(g);
            break;
         case STATE_ANIM_LOGO:
            drawSplash(g);
            this.drawMenu(g);
            break;
         case STATE_GAME_OVER:
            g.setColor(0xc45654);
            g.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
            g.fillRect(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
            g.drawImage(this.gameOverImage, (MainMidlet.screenWidth - this.gameOverImage.getWidth()) / 2,
               (MainMidlet.screenHeight - this.gameOverImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      }

   }

   public void drawSplash(Graphics g) {
      g.setColor(0xffffff);
      g.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
      g.fillRect(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
      // The left edge is (screenWidth − 117) / 2, which centers a 117-pixel-wide image; at width
      // 176 it is 29.
      g.drawImage(this.splashImage, (MainMidlet.screenWidth - 117) / 2, 2, Graphics.TOP | Graphics.LEFT);
   }

   private void drawMenu( Graphics g) {
      final String title = "a Click-Tac game";
      MainMidlet.font.drawString(g, title, (MainMidlet.screenWidth - MainMidlet.font.stringWidth(title)) / 2, 45);
      int centerX = (MainMidlet.screenWidth - 32) / 2;
      MainMidlet.drawSpriteClip(g, MainMidlet.iconSheet, centerX, 53, 0, 0, 32, 58);
      int elapsed = (int)(this.now - this.startTime);
      int duration = 750;
      int t = Math.min(duration, elapsed);
      int slideDistance = 9 + (MainMidlet.screenWidth - 32) / 2;
      // t * (2d − t) / d² eases from 0 to 1 as t goes from 0 to d. At width 176 the slide distance
      // is 81, so x moves from -42 to 39, with 18 at t = 375.
      int slideX = -42 + 4 * slideDistance * t * (2 * duration - t) / (4 * duration * duration);
      MainMidlet.drawSpriteClip(g, MainMidlet.iconSheet, slideX, 53 + 30, 60, 30, 42, 30);
      // This sprite starts half a duration later. Until then t is negative, which puts the sprite
      // further below the screen instead of holding it in place.
      t = Math.min(duration, elapsed - duration / 2);
      int riseDistance = MainMidlet.screenHeight - (53 + 30 + 16);
      // y eases from screenHeight + 3 up to 102, because 53 + 30 + 16 + 3 = 102.
      int riseY = MainMidlet.screenHeight + 3 - 4 * riseDistance * t * (2 * duration - t) / (4 * duration * duration);
      MainMidlet.drawSpriteClip(g, MainMidlet.iconSheet, centerX, riseY, 102, 24, 30, 42);
      t = Math.min(duration, elapsed - duration);
      int slideInDistance = 10 + (MainMidlet.screenWidth - 32) / 2;
      // x eases from screenWidth toward screenWidth − 10 − (screenWidth − 32) / 2, which is 94 at
      // width 176.
      int slideInX = MainMidlet.screenWidth - 4 * slideInDistance * t * (2 * duration - t) / (4 * duration * duration);
      MainMidlet.drawSpriteClip(g, MainMidlet.iconSheet, slideInX, 53 + 32, 60, 0, 42, 30);
      duration = 1600;

      for(int idx = 0; idx < modeNames.length; ++idx) {
         String label = modeNames[idx];
         // Labels start 640 ms apart (1600 * idx * 4 / 10 gives 0, 640 and 1280), and each is
         // off-screen to the right until its start.
         int modeT = Math.min(duration, elapsed - duration * idx * 4 / 10);
         int labelX = MainMidlet.screenWidth - 2;
         // This parabola peaks at labelX / 2 when modeT is d / 2. After that point it is mirrored
         // to labelX − offset, so the offset keeps growing to labelX and the label ends at x = 2.
         int offset = 2 * labelX * modeT * (duration - modeT) / (duration * duration);
         if(modeT > duration / 2) {
            offset = labelX - offset;
         }

         labelX = MainMidlet.screenWidth - offset;
         // The hop is 0 at both ends and peaks at screenHeight / 4 midway. Labels settle 39, 26
         // and 13 pixels above the bottom.
         int bounce = 2 * (MainMidlet.screenHeight * 2 / 4) * modeT * (duration - modeT) / (duration * duration);
         int labelY = MainMidlet.screenHeight - 13 * (modeNames.length - idx) - bounce;
         MainMidlet.smallFont.drawString(g, label, labelX, labelY);
      }

   }

   public void handleKey( int keyCode, boolean repeated) {
      // The first key press only sets the flag, which run sees within 20 ms; later presses wake
      // whatever waits on lock.
      if(!this.skipRequested) {
         this.skipRequested = true;
      } else {
         synchronized(this.lock) {
            this.lock.notifyAll();
         }
      }

   }

   public void run() {
      // Draws the state-0 logo screen before the slow loading starts.
      this.repaint();
      this.serviceRepaints();

      try {
         long loadStart = System.currentTimeMillis();
         MainMidlet.loadSounds();
         MainMidlet.uiSheet = Image.createImage("/frame.png");
         MainMidlet.iconSheet = Image.createImage("/c.png");

         MainMidlet.font = BitmapFont.load("k");
         MainMidlet.smallFont = BitmapFont.load("b");
         MainMidlet.smallFont.setSpacing( -1);

         // Keeps the logo up for at least 500 ms; for example, loading that takes 200 ms leads to
         // a 300 ms sleep.
         long remaining = 500L - (System.currentTimeMillis() - loadStart);
         if(remaining > 0L) {
            Thread.sleep(remaining);
         }

         ++this.state;
         // Resets the clock that drawMenu measures its animation from.
         this.startTime = System.currentTimeMillis();

         while(true) {
            this.now = System.currentTimeMillis();
            if(this.now - this.startTime > 8000L || this.skipRequested) {
               this.gameOverImage = Image.createImage("/s.png");
               ++this.state;
               MainMidlet.playSound(2);
               MainMidlet.repaintThrottled(this);
               Thread.sleep(1500L);

               // Notifies lock every 100 ms for as long as the midlet runs, then the thread ends.
               while(MainMidlet.instance.running) {
                  synchronized(this.lock) {
                     this.lock.notifyAll();
                  }

                  Thread.sleep(100L);
               }
               return;
            }

            this.repaint();
            this.serviceRepaints();
            Thread.sleep(20L);
         }
      } catch (InterruptedException e) {
         ;
      } catch (IOException e) {
         ;
      }
   }

   public void handleKeyRelease(int keyCode) {
   }
}
