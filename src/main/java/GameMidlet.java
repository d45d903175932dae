import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/** The main program class.  It's a MIDLet. */
public class GameMidlet extends MIDlet implements Runnable {

	/**
	 * Set by setScreenSize to half the screen size minus 64. For example, a 240-pixel-wide screen
	 * gives centerX 56.
	 */
	public static int centerY;
	public static int centerX;
	public static int screenHeight;
	public static int screenWidth;

	public boolean running;
	public boolean started;

	//sound list
	public static final String SOUND_FILES[] = {
											"0.amr",
											"1.amr",
											"2.amr",
											"k.mid",
											};

	/** Sound available */

	public static SoundPlayer sounds[] = new SoundPlayer[SOUND_FILES.length];
	//boolean for muted
	public static boolean soundMuted = false;

	/** Single levels available */
	public static LevelEntry[] singleLevels;
	/** Multiplayer levels available */
	public static GameSlot[] multiLevels;
	/** Current game number to play against computer */
	public static int unlockedLevel;
	public static Image spriteSheet;
	public static Image pieceImage;
	public static GameMidlet instance;

	/**
	 * Indexed 0..3 together with dirY, giving the steps (-1,0), (0,1), (1,0) and (0,-1) in screen
	 * coordinates, where y grows downward.
	 */
	public static final int dirX[] = { -1, 0, 1, 0 };
	public static final int dirY[] = { 0, 1, 0, -1 };
	public static String countdownWords[] = { "READY", "SET", "GO" };
	public static Random random = new Random();

	/**
	 * -1 means the download names are not loaded yet. getSingleCount reloads them, and
	 * deleteDownload sets this back to -1 to force that reload.
	 */
	public static int singleDownloadCount = -1;
	public static String[] singleDownloadNames;
	public static int multiDownloadCount = -1;
	public static String[] multiDownloadNames;

	public static BitmapFont font;
	public static BitmapFont altFont;

	public static long lastRepaintTime = 0;

	/**
	 * Indexed by soundSetting, which setSoundSetting handles as 0, 1 or 2.
	 */
	public static String[] soundLabels = { "ON", "ONLY FX", "OFF" };

	public static int soundSetting = 0;

	public static int[] xs;

	public static int[] ys;

	public static int[] spd;

	public static int drift;

	public static boolean snowSeason;

    public static int[] bgColors = { 0xfad9d1, 0xf3e5df, 0xd7dad5 }; // Background colours
    public static Image[] bgImages = new Image[bgColors.length]; // Background images

	// Loads one background image per entry of the "bgColors" array, named
	// "/bg1.png", "/bg2.png" and so on.
	static {
		// One missing image ends the loop, so that entry and every later one stay null.
		try {
			for (int i = 0; i < bgColors.length; i++) {
				bgImages[i] = Image.createImage("/bg" + (i + 1) + ".png");
			}
		} catch (Exception e) // In the case that the resource can't be found
		{
			e.printStackTrace();
		}
	}

	// Main MIDlet code
	public final void startApp() throws MIDletStateChangeException {
		// On a resume only the mute of the sound setting is restored (OFF stays muted). The season
		// check and the startup run only on the first call.
		if (this.started) {
			setSoundMuted(soundSetting == 2);
		} else { // If the game hasn't started yet, check its date
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DATE);
			// Season runs from 21 November to the end of January. The Calendar constants are used
			// because MONTH is zero-based.
			if ((month == Calendar.NOVEMBER && day > 20) || month == Calendar.DECEMBER || month == Calendar.JANUARY) {
				// Check if its season or not
				snowSeason = true;
			}
			// Used to draw falling snow during the season
			if (!this.started) {
				this.started = true;
				instance = this;
				// Startup runs on a pooled thread rather than the thread that called startApp.
				postRunnable(this);
			}
		}
	}

	/**
	 * The splash screen is shown and its loader started before loadData runs. The menu appears
	 * only after the loader has notified on splashScreen.lock.
	 */
	public final void run() {
		running = true;
		SplashScreen splashScreen = new SplashScreen();
		setCurrentScreen(splashScreen);
		splashScreen.serviceRepaints();
		// Start the background loading thread.
		postRunnable(splashScreen);
		// Load some critical data items.
		loadData();
		// Wait until the loading thread has called back.
		synchronized (splashScreen.lock) {
			try {
				splashScreen.lock.wait();
			} catch (InterruptedException e) {
			}
		}
		// Free resources and show the menu.
		running = false;
		splashScreen.logoImage = null;
		splashScreen.endImage = null;
		// Make a spot for the level to load into
		LevelMap.image = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);
		MainMenuCanvas menuCanvas = new MainMenuCanvas();
		setCurrentScreen(menuCanvas);
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean b) {
		releaseAudio();
		flushHandlers();
	}

	//////////////////////////////////
	//SOUND////////////////////////////
	//////////////////////////////////
	public static void loadSounds() {
		for (int i = 0; i < SOUND_FILES.length; ++i) {
			try {
				InputStream s;
				// A missing resource leaves its slot null. Every sound method checks for null
				// before using a slot.
				if ((s = new Object().getClass().getResourceAsStream("/" + SOUND_FILES[i])) == null) {
					continue;
				}
				// Files ending in ".mid" are opened as MIDI. All other files use the other
				// constructor.
				if (SOUND_FILES[i].endsWith(".mid")) {
					sounds[i] = new SoundPlayer(s, 0L, "audio/midi");
				} else {
					sounds[i] = new SoundPlayer(s,0L);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void releaseAudio() {
		stopAllSounds();
		SoundPlayer.clearPending();
	}

	public static void playSound(int which) {
		if (!soundMuted && sounds[which] != null) {
			try {
				sounds[which].play();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets the volume of a sound. Returns false when the slot is empty or the volume can't be set.
	 */
	public static boolean setSoundVolume (int which, int volume) {
		boolean playing = false;
		if (sounds[which] != null) {
			playing = sounds[which].setVolume(volume);
		}
		return playing;
	}

	public static void setSoundMuted (boolean onOff) {
		soundMuted = onOff;
		if (onOff) {
			stopAllSounds();
		}
	}

	public static void stopAllSounds () {
		for (int i = 0; i < sounds.length; ++i) {
			if (sounds[i] != null) {
				try {
					sounds[i].stop();
				} catch (Exception e) {
					e.printStackTrace();
				} //catch
			}
		}
	}

	public static void drawSprite(Graphics g, Image spriteSheet, int x, int y,
			int sx, int sy, int width, int height) {
		// Draw the image.
		g.setClip(x, y, width, height);
		// Shifting the whole sheet by (sx, sy) puts that cell at (x, y), and the clip trims it to
		// width x height. The clip is left set for the caller.
		g.drawImage(spriteSheet, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Load the piece image, the level lists and the saved settings. <ul>
	 * <li>/maps/single.txt = Single player levels. <li>/maps/multi.txt = Multi
	 * player levels. </ul> The number of non-blank lines has to be even; each
	 * level takes a pair of lines.
	 */
	private static void loadData() {
		try {
			// Piece image.
			pieceImage = Image.createImage("/a.png");

			/*
			 * Read all of "single.txt" and close stream as fast as possible so
			 * the file isn't left open.
			 */
			try {
				DataInputStream i = new DataInputStream(instance.getClass()
						.getResourceAsStream("/maps/single.txt"));
				ByteArrayOutputStream b = new ByteArrayOutputStream(500);
				int l = 0;
				// Reads in 200-byte chunks until read returns 0 or -1.
				do {
					byte[] tmp = new byte[200];
					l = i.read(tmp, 0, tmp.length);
					if (l > 0) {
						b.write(tmp, 0, l);
					}
				} while (l > 0);
				i.close();
				i = null;

				// Iterate the lines and find out how many levels there are.
				ByteArrayInputStream bi = new ByteArrayInputStream(b
						.toByteArray());
				int levelCount = 0;
				// Each pair of non-blank lines is one level, and an unpaired last line is ignored.
				// For example, 5 lines give 2 levels.
				while ((readLine(bi)) != null) {
					if (readLine(bi) != null) {
						// Line pair
						++levelCount;
					}
				}
				bi.close();
				singleLevels = new LevelEntry[levelCount];
				bi = new ByteArrayInputStream(b.toByteArray());
				for (int k = 0; k < singleLevels.length; ++k) {
					// Java evaluates arguments left to right, so the first line of each pair goes
					// before the second.
					singleLevels[k] = new LevelEntry(k, readLine(bi), readLine(bi));
				}
				bi.close();
			} catch (IOException ioe) {
				// A read failure here ends the MIDlet, while a failure reading multi.txt is only
				// logged.
				instance.notifyDestroyed();
			}

			// Load "multi.txt".
			try {
				DataInputStream i = new DataInputStream(instance.getClass()
						.getResourceAsStream("/maps/multi.txt"));
				ByteArrayOutputStream b = new ByteArrayOutputStream(500);
				int l = 0;
				do {
					byte[] tmp = new byte[200];
					l = i.read(tmp, 0, tmp.length);
					if (l > 0) {
						b.write(tmp, 0, l);
					}
				} while (l > 0);
				i.close();
				i = null;
				// Iterate the lines and find out how many levels there are.
				ByteArrayInputStream bi = new ByteArrayInputStream(b
						.toByteArray());
				int levelCount = 0;
				while ((readLine(bi)) != null) {
					if (readLine(bi) != null) {
						// Line pair
						++levelCount;
					}
				}
				bi.close();

				multiLevels = new GameSlot[levelCount];
				bi = new ByteArrayInputStream(b.toByteArray());
				for (int k = 0; k < multiLevels.length; ++k) {
					multiLevels[k] = new GameSlot(readLine(bi), readLine(bi),
							false);
				}
				bi.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			// Load defaults.
			unlockedLevel = 0;
			try {
				RecordStore rs = RecordStore.openRecordStore("unlocked", true);
				if (rs.getNumRecords() > 0) {
					byte[] levelData = rs.getRecord(1);
					// Only one byte is stored. It is clamped to the last level index, so a stored
					// 7 with 5 levels gives 4. This needs singleLevels to be loaded first.
					unlockedLevel = levelData[0];
					if (unlockedLevel + 1 > singleLevels.length) {
						unlockedLevel = (singleLevels.length - 1);
					}
				}
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}

			try {
				RecordStore rs = RecordStore.openRecordStore("sound", true);
				if (rs.getNumRecords() > 0) {
					byte[] settingData = rs.getRecord(1);
					soundSetting = settingData[0];
				}
				rs.closeRecordStore();
				// Applies the mute state and writes the value back to the store.
				setSoundSetting(soundSetting);
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Store the screen size and derive the centre offsets from it.
	 */
	public static void setScreenSize(int w, int h) {
		GameMidlet.screenWidth = w;
		GameMidlet.screenHeight = h;
		centerX = (GameMidlet.screenWidth / 2) - 64;
		centerY = (GameMidlet.screenHeight / 2) - 64;
	}

	/** Save the single player game unlocked level. */
	public static void saveUnlockedLevel() {
		try {
			RecordStore rs = RecordStore.openRecordStore("unlocked", true);
			byte[] levelData = new byte[1];
			// The cast keeps the low 8 bits, and loadData reads the byte back signed. Values
			// 0..127 survive the round trip.
			levelData[0] = (byte) unlockedLevel;
			// A new record store gives its first record ID 1, which matches the getRecord(1) and
			// setRecord(1) calls.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(levelData, 0, levelData.length);
			} else {
				rs.setRecord(1, levelData, 0, levelData.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public static int randomInt(int min, int max) {
		// Returns a value from min to max inclusive, so max must be at least min. For example, (2,
		// 4) gives 2, 3 or 4.
		return min + (Math.abs(random.nextInt()) % (1 + max - min));
	}

	/**
	 * Read a line of text from a stream. Supports CR, LF, CLRF line endings and
	 * doesn't return blank lines.
	 */
	private static String readLine(ByteArrayInputStream s) {
		// Bytes are cast straight to char, so only single-byte text reads correctly. In a CRLF
		// pair, the LF is consumed as a blank line by the next call. Returns null only when the
		// stream ends before any text.
		StringBuffer b = new StringBuffer();
		int c;

		// Discard leading blank lines.
		while (true) {
			c = s.read();
			if (c == -1) {
				return null;
			}
			if (c == '\n' || c == '\r') {
				continue;
			}
			break;
		}

		b.append((char) c);

		while (true) {
			c = s.read();
			if (c == -1 || c == '\r' || c == '\n') {
				break;
			}
			b.append((char) c);
		}
		return b.toString();
	}

	/**
	 * Directions outside 0..3 draw nothing.
	 */
	public static void drawArrow(Graphics g, int x, int y, int direction) {
		switch (direction) {
		case 0:
			drawSprite(g, spriteSheet, x + 15, y - 5, 108, 101, 9, 7);
			break;
		case 1:
			drawSprite(g, spriteSheet, x + 12, y + 4, 89, 101, 10, 7);
			break;
		case 2:
			drawSprite(g, spriteSheet, x - 0, y + 3, 80, 101, 9, 7);
			break;
		case 3:
			drawSprite(g, spriteSheet, x - 0, y - 4, 99, 101, 9, 7);
			break;
		}
	}

	public static String toUpper(String str) {
		return str.toUpperCase();
	}

	/**
	 * Draw a label panel built from 3 images.<br>
	 * left image<br>
	 * right image<br>
	 * fill for the middle<br>
	 */
	private static void drawPanel(Graphics g, int x, int y, int fillCount) {
		// Left image.
		drawSprite(g, spriteSheet, x, y, 59, 81, 16, 14);
		// Advances 15 although the left cap is 16 wide, so the first fill piece overlaps it by one
		// pixel. The total width is 31 + 11 * fillCount.
		x += 15;

		// Fill.
		for (int n = 0; n < fillCount; ++n) {
			drawSprite(g, spriteSheet, x, y, 75, 81, 11, 14);
			x += 11;
		}

		// Right image.
		drawSprite(g, spriteSheet, x, y, 40, 42, 15, 14);
	}

	public static void drawTopLabel(Graphics g, String s) {
		int w = font.stringWidth(s);
		// Example: text 50 wide gives fillCount (50-15)/11 = 3 and a panel 64 wide, so the text
		// starts at x = 1 + 7.
		int fillCount = ((w - 15) / 11);
		if (fillCount < 0) {
			fillCount = 0;
		}
		int panelWidth = 16 + 15 + fillCount * 11;
		// Anchored at the left edge, 15 pixels above the bottom of the screen.
		drawPanel(g, 1, screenHeight - 15, fillCount);
		font.drawString(g, s, 1 + ((panelWidth - w) / 2), screenHeight - 12);
	}

	public static void drawBottomLabel(Graphics g, String s) {
		int w = font.stringWidth(s);
		int fillCount = ((w - 15) / 11);
		if (fillCount < 0) {
			fillCount = 0;
		}
		int panelWidth = 16 + 15 + fillCount * 11;
		// Anchored so the panel ends at the right edge of the screen.
		drawPanel(g, screenWidth - panelWidth, screenHeight - 15, fillCount);
		font.drawString(g, s, screenWidth - panelWidth + ((panelWidth - w) / 2), screenHeight - 12);
	}

	public static int clamp(int test, int min, int max) {
		// Both bounds are inclusive. If min is above max, any test at or above max returns max.
		if (test >= max) {
			return max;
		} else if (test <= min) {
			return min;
		}
		return test;
	}

	public static int getSingleCount() {
		// The list and names are rebuilt only when the count is -1. The return value covers
		// built-in levels 0..unlockedLevel plus every download.
		if (singleDownloadCount == -1) {
			try {
				// Clear menu.
				for (int n = MapDownloadForm.singleMapList.size() - 1; n >= 0; --n) {
					MapDownloadForm.singleMapList.delete(n);
				}

				// Load new menu.
				RecordStore rs = RecordStore.openRecordStore("dl_single", true);
				singleDownloadCount = rs.getNumRecords();
				singleDownloadNames = new String[singleDownloadCount];
				// With no comparator, the enumeration order is unspecified, and names are indexed
				// in the order returned.
				RecordEnumeration e = rs.enumerateRecords(null, null, false);
				int n = 0;
				while (e.hasNextElement()) {
					int i = e.nextRecordId();
					singleDownloadNames[n] = new String(rs.getRecord(i));
					MapDownloadForm.singleMapList.append(singleDownloadNames[n], null);
					++n;
				}
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		return (unlockedLevel + 1 + singleDownloadCount);
	}

	public static int getMultiCount() {
		if (multiDownloadCount == -1) {
			try {
				// Clear menu.
				for (int n = MapDownloadForm.multiMapList.size() - 1; n >= 0; --n) {
					MapDownloadForm.multiMapList.delete(n);
				}

				// Load new menu.
				RecordStore rs = RecordStore.openRecordStore("dl_multi", true);
				multiDownloadCount = rs.getNumRecords();
				multiDownloadNames = new String[multiDownloadCount];
				RecordEnumeration e = rs.enumerateRecords(null, null, false);
				int n = 0;
				while (e.hasNextElement()) {
					int i = e.nextRecordId();
					multiDownloadNames[n] = new String(rs.getRecord(i));
					MapDownloadForm.multiMapList.append(multiDownloadNames[n], null);
					++n;
				}
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		return (multiLevels.length + multiDownloadCount);
	}

	public static LevelEntry createSingleDownload(int i) {
		// The map data lives in a record store named "s" plus the map name, and -1 marks the entry
		// as a download.
		return new LevelEntry(-1, singleDownloadNames[i], "s"
				+ singleDownloadNames[i]);
	}

	public static GameSlot createMultiDownload(int i) {
		return new GameSlot(multiDownloadNames[i], "m"
				+ multiDownloadNames[i], true);
	}

	public static void deleteDownload(String database, String name) {
		String prefix;
		// Any other database name is handled as multiplayer.
		if (database == "dl_single") {
			singleDownloadCount = -1;
			prefix = "s";
		} else {
			multiDownloadCount = -1;
			prefix = "m";
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(database, true);
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				int recordId = e.nextRecordId();
				String mapName = new String(rs.getRecord(recordId));
				if (mapName.equals(name)) {
					rs.deleteRecord(recordId);
					RecordStore.deleteRecordStore(prefix + name);
					try {
						// The best-time store is optional, so a missing one is ignored.
						RecordStore.deleteRecordStore("rs" + name);
					} catch (RecordStoreNotFoundException e2) {
					}
					break;
				}
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public static void setCurrentScreen(Displayable d) {
		Display.getDisplay(instance).setCurrent(d);
	}

	/**
	 * Keeps the lowest value seen and returns it. The store is "rs" plus the identifier, or "rb"
	 * plus recordId when the identifier is null. Returns 0 on a store error.
	 */
	public static int syncIntRecord(int recordId, String storeIdentifier, int score) {

		byte[] record;
		int existingScore;
		String storeName;
		if (storeIdentifier != null) {
			storeName = "rs" + storeIdentifier;
		} else {
			storeName = "rb" + recordId;
		}
		try {
			// Convert into byte[].
			record = new byte[4];
			// Little-endian: the low byte is stored first.
			record[0] = (byte) (score & 0xff);
			record[1] = (byte) ((score >> 8) & 0xff);
			record[2] = (byte) ((score >> 16) & 0xff);
			record[3] = (byte) ((score >> 24) & 0xff);

			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(record, 0, record.length);
				rs.closeRecordStore();
				return score;
			}
			byte[] stored = rs.getRecord(1);
			// unsignedByte keeps sign extension from filling the high bits. For example, the
			// stored byte -1 becomes 255.
			existingScore = unsignedByte(stored[0]) | (unsignedByte(stored[1]) << 8) | (unsignedByte(stored[2]) << 16)
					| (unsignedByte(stored[3]) << 24);
			if (score < existingScore) {
				rs.setRecord(1, record, 0, record.length);
				existingScore = score;
			}
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
			existingScore = 0;
		}
		return existingScore;
	}

	public static String formatTime(int t) {
		// This value formats as an empty string.
		if (t == 0x2000000) {
			return "";
		}
		// Milliseconds in, m:ss:cc out. For example, 83456 gives 1:23:45.
		int centiSecond = (t / 10) % 100;
		int second = (t / 1000) % 60;
		int minute = (t / 60000);
		String s = "" + minute + ":";
		if (second < 10) {
			s += "0";
		}
		s += second + ":";
		if (centiSecond < 10) {
			s += "0";
		}
		s += centiSecond;
		return s;
	}

	private static int unsignedByte(byte x) {
		return x < 0 ? (256 + x) : x;
	}

	public static void repaintCanvas(Canvas c) {
		long time = System.currentTimeMillis();
		c.repaint();
		// repaint is always queued, but serviceRepaints is forced at most once per second.
		if (time - lastRepaintTime > 1000) {
			// Flush pending repaints at most once per second.
			lastRepaintTime = time;
			c.serviceRepaints();
		}
	}

	public static void setSoundSetting (int setting) {
		soundSetting = setting;
		// Setting 1 leaves sound unmuted but stops whatever is playing. Other values leave the
		// mute state alone but are still stored.
		if (soundSetting == 0) {
			setSoundMuted(false);
		} else if (soundSetting == 1) {
			setSoundMuted(false);
			stopAllSounds();
		} else if (soundSetting == 2) {
			setSoundMuted(true);
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("sound", true);
			byte[] soundData = new byte[1];
			soundData[0] = (byte) soundSetting;
			if (rs.getNumRecords() == 0) {
				rs.addRecord(soundData, 0, soundData.length);
			} else {
				rs.setRecord(1, soundData, 0, soundData.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
	
    public static void drawSnow(Graphics g) {
        if (snowSeason) {
            if (xs == null) {
                // Lazy init snow.
                xs = new int[400];
                ys = new int[400];
                spd = new int[400];
                for (int i = 0; i < xs.length; i++) {
                    // Spawning from -100 to screenWidth + 98 lets sideways movement carry flakes
                    // onto the screen from both edges.
                    xs[i] = randomInt(-100, 100 + screenWidth - 2);
                    ys[i] = -randomInt(2, 100);
                    spd[i] = randomInt(2, 4);
                }
                drift = 0;
            }
            // Random walk that drifts all flakes together, clamped to -2..2.
            drift += randomInt(-1, 1);
            if (drift > 2) {
                drift = 2;
            }
            if (drift < -2) {
                drift = -2;
            }
            for (int i = 0; i < xs.length; i++) {
                xs[i] += randomInt(-2, 2) + drift;
                ys[i] += spd[i];
                // A flake that passes the bottom respawns just above the top.
                if (ys[i] > GameMidlet.screenHeight) {
                    xs[i] = randomInt(-100, 100 + screenWidth - 2);
                    ys[i] = -randomInt(2, 10);
                    spd[i] = randomInt(2, 4);
                }
                g.setColor(0xffffff);
                // Each flake sets its own clip, and the last flake's clip is left in place.
                g.setClip(xs[i], ys[i], 2, 2);
                g.fillRect(xs[i], ys[i], 2, 2);
            }
        }
    }

	/** Convert a domain name to a http url. */
	public final static String toUrl(String domainName) {
		// A null name throws, because startsWith is called on it.
		if (!(domainName.startsWith("http://") || domainName.startsWith("https://"))) {
			domainName = "http://" + domainName;
		}
		return domainName;
	}
    
    /**
     * Draw one of the backgrounds, picked by the counter.
     */
    public static void drawBackground(Graphics g, int randomCounter) {
        // Math.abs keeps the index non-negative. For example, a counter of 7 with three colours
        // picks index 1.
        int p = Math.abs(randomCounter) % bgColors.length;
        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        g.setColor(bgColors[p]);
        g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        g.drawImage(bgImages[p], GameMidlet.screenWidth / 2, GameMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
    
	/** The thread pool with pooled TaskRunner objects. */
	public static Vector pendingHandlers = new Vector();
    public static boolean shuttingDown;

	/**
	 * Run a task asynchronously. Puts it into the first available TaskRunner. If
	 * there are none, a new (pooled) TaskRunner is created.
	 */
	public static void postRunnable(Runnable r) {
		// Once flushHandlers has set shuttingDown, tasks are dropped without running.
		if (shuttingDown) {
			// Do nothing when we are shutting down.
			return;
		}

		// Put the object on the first available runnable.
		synchronized (pendingHandlers) {

			// Newest runners are offered the task first. A runner whose submit returns false is
			// passed over.
			for (int i = pendingHandlers.size() - 1; i >= 0; --i) {
				TaskRunner ah = (TaskRunner) pendingHandlers.elementAt(i);
				if (ah.submit(r)) {
					return;
				}
			}

			// No free runner available, create a new task runner.
			pendingHandlers.addElement(new TaskRunner(r));

		}

	}

	/**
	 * Gives all the threads 1 second to exit.
	 */
	private static void flushHandlers() {
		// Set first so that no task is queued while the runners are being woken.
		shuttingDown = true;
		long startTime = System.currentTimeMillis();
		// Waits at most about one second, polling every 100 ms, and returns as soon as every
		// runner is finished.
		while (System.currentTimeMillis() - startTime < 1000) {
			synchronized (pendingHandlers) {
				// Traverse in reverse to start with the newest handler.
				int handlerCount = pendingHandlers.size();
				boolean alldead = true;
				for (int i = handlerCount - 1; i >= 0; --i) {
					TaskRunner ah = (TaskRunner) pendingHandlers.elementAt(i);
					// Notify the handler if needed.
					synchronized (ah) {
						// Java requires holding the runner's monitor to call notify.
						ah.notify();
					}
					if (!ah.finished) {
						alldead = false;
					}
				}
				if (alldead) {
					return;
				}
			}
			try {
				Thread.yield();
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}
}
