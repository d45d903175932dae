/*
 * Full-screen canvas base that records the screen size when it is built. It passes key presses and
 * repeats to handleKey, with a flag telling the two apart, and passes releases to
 * handleKeyRelease.
 */
import com.nokia.mid.ui.FullCanvas;

public abstract class BaseCanvas extends FullCanvas {
   public static int screenWidth;
   public static int screenHeight;

   public BaseCanvas() {
      // These fields are static, so each new canvas overwrites the size that every other reader of
      // them sees.
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
   }

   public abstract void handleKey(int keyCode, boolean repeated);

   public final void keyPressed( int keyCode) {
      this.handleKey( keyCode, false);
   }

   public final void keyRepeated( int keyCode) {
      this.handleKey( keyCode, true);
   }

   public final void keyReleased( int keyCode) {
      this.handleKeyRelease( keyCode);
   }

   public abstract void handleKeyRelease( int keyCode);
}
