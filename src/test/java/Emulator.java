import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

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
		sleep(100);
	}

	public static void press(int... keyCodes) {
		for (int k : keyCodes) {
			press(k);
		}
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

	/** Starts the game if needed, leaves whatever screen is shown and returns the main menu. */
	public static MainMenuCanvas mainMenu() throws Exception {
		start();
		if (current() == null) {
			waitFor(SplashScreen.class);
		}
		while (current() instanceof SplashScreen) {
			press(SELECT);
			sleep(300);
		}
		if (current() instanceof GameScreen || current() instanceof GameScreen2) {
			press(SOFT2);
			waitFor(MainMenuCanvas.class);
		} else if (!(current() instanceof MainMenuCanvas)) {
			GameMidlet.setCurrentScreen(new MainMenuCanvas());
		}
		waitFor(MainMenuCanvas.class);
		MainMenuCanvas menu = (MainMenuCanvas) current();
		while (menu.screenMode != 0) {
			press(SOFT2);
		}
		return menu;
	}

	/** PLAY on the main menu, then the arrows to the given player count and SELECT: the map list. */
	public static MainMenuCanvas mapList(int players) throws Exception {
		MainMenuCanvas menu = mainMenu();
		while (menu.menuCursor != 0) {
			press(LEFT);
		}
		press(SELECT);
		while (menu.playerCount != players) {
			press(menu.playerCount < players ? RIGHT : LEFT);
		}
		press(SELECT);
		return menu;
	}

	/** Waits for the start of a tick after the countdown in which the piece's arrow shows dir. */
	public static int waitForArrow(Card piece, Ticks ticks, int dir) {
		int last = ticks.tick();
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; sleep(2)) {
			int t = ticks.tick();
			if (t != last) {
				last = t;
				if (t - ticks.startTick() >= 6 && ((t - piece.lastMoveTick + piece.direction - 1) & 3) == dir) {
					return t;
				}
			}
		}
		throw new AssertionError("the arrow never showed " + dir);
	}

	public interface Ticks {
		int tick();

		int startTick();
	}

	/** Presses a piece's key in the tick that its arrow shows dir, and waits for the step. */
	public static void step(final Card piece, Ticks ticks, int key, int dir) {
		final int t = waitForArrow(piece, ticks, dir);
		press(key);
		if (!waitUntil(() -> piece.lastMoveTick == t, 2000)) {
			throw new AssertionError("no step at tick " + t);
		}
	}

	public static void step(GameScreen2 game, int dir) {
		step(game.player, ticks(game), SELECT, dir);
	}

	public static Ticks ticks(final GameScreen2 game) {
		return new Ticks() {
			public int tick() {
				return game.tick;
			}

			public int startTick() {
				return game.startTick;
			}
		};
	}

	public static Ticks ticks(final GameScreen game) {
		return new Ticks() {
			public int tick() {
				return game.tick;
			}

			public int startTick() {
				return game.startTick;
			}
		};
	}

	/** Waits until a screen's tick has passed the given one. */
	public static void waitTicks(Ticks ticks, int until) {
		if (!waitUntil(() -> ticks.tick() > until, 10000)) {
			throw new AssertionError("tick stays at " + ticks.tick());
		}
	}

	/** Sets a piece's arrow so that its next move at the given tick goes in dir. */
	public static void face(Card piece, int tick, int dir) {
		piece.lastMoveTick = tick - 1;
		piece.direction = dir;
	}

	/** Moves a tile on a board to a cell, as the screens' placeSprite does. */
	public static void put(Tile[][] board, Tile t, int x, int y) {
		if (board[t.x][t.y] == t) {
			board[t.x][t.y] = null;
		}
		t.x = x;
		t.y = y;
		board[x][y] = t;
	}

	/** Calls one of the game's private methods, as its own code does. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		Class type = target instanceof Class ? (Class) target : target.getClass();
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(target instanceof Class ? null : target, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The first record of a store as the game writes it: one byte, or an int with the low byte first. */
	public static int record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] r = rs.getRecord(1);
		rs.closeRecordStore();
		int v = 0;
		for (int i = r.length - 1; i >= 0; i--) {
			v = (v << 8) | (r[i] & 0xff);
		}
		return v;
	}

	/** Fails when LevelMap's formula draws a raised cell of the map outside the screen. */
	public static void assertOnScreen(LevelMap map) {
		for (int row = 0; row < 16; row++) {
			for (int col = 0; col < 16; col++) {
				int x = GameMidlet.centerX + 54 + 10 * col - 10 * row;
				int y = GameMidlet.centerY - 16 + 5 * col + 5 * row;
				if (map.cells[row][col] > 0 && (x < 0 || x + 20 > GameMidlet.screenWidth
						|| y - 3 * (map.cells[row][col] - 1) < 0 || y + 13 > GameMidlet.screenHeight)) {
					throw new AssertionError(map.name + ": cell " + row + "," + col + " is drawn off the screen");
				}
			}
		}
	}

	/** True while a thread waits to enter a monitor in the run method of the given class. */
	public static boolean blockedInRun(String className) {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey().getState() == Thread.State.BLOCKED && t.getValue().length > 0
					&& t.getValue()[0].getClassName().equals(className) && t.getValue()[0].getMethodName().equals("run")) {
				return true;
			}
		}
		return false;
	}

	public static boolean storeExists(String name) {
		for (String s : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
			if (s.equals(name)) {
				return true;
			}
		}
		return false;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
