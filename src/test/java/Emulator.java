import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMidlet once per test JVM in the headless emulator and sends it keys as the phone does. */
public abstract class Emulator {
	public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT1 = -21, SOFT2 = -22;
	public static GameMidlet midlet;

	public static synchronized void start() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device",
					System.getProperty("emu.device"), "GameMidlet" });
			midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		}
	}

	public static Displayable current() {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		return display == null ? null : display.getCurrent();
	}

	public static void press(int keyCode) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
		sleep(60);
	}

	public static Displayable waitFor(Class type) {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; sleep(20)) {
			if (type.isInstance(current())) {
				return current();
			}
		}
		throw new AssertionError("no " + type.getName() + " on screen, but " + current());
	}

	public static boolean waitUntil(Condition c, long millis) {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; sleep(10)) {
			if (c.holds()) {
				return true;
			}
		}
		return c.holds();
	}

	public interface Condition {
		boolean holds();
	}

	/** Starts the game, passes the splash screen with a key and returns the main menu. */
	public static MainMenuCanvas mainMenu() throws Exception {
		start();
		if (!(current() instanceof MainMenuCanvas)) {
			waitFor(SplashScreen.class);
			while (!(current() instanceof MainMenuCanvas)) {
				press(SELECT);
				sleep(200);
			}
		}
		return (MainMenuCanvas) current();
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
