import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The startup screen the player sees before any menu: shows a logo image, then
// animates the title sprites and the menu labels, then shows a full-screen image.
// Also doubles as the loading step: run() loads sounds, the sprite sheet and the fonts.
public final class SplashScreen extends GameCanvas implements Runnable {
	/**
	 * The label count sets both the stagger and the stacking in drawTitleScreen; each label
	 * settles 13 px above the next.
	 */
	public static final String[] menuItems = { "MULTIPLAY", "SAME TIME", "SAME PHONE" };

	public Image logoImage;
	public Image endImage;
	public Object lock = new Object();
	public int phase = 0;
	public long startTime = 0;
	public long now = 0;
	public boolean skipRequested = false; // set when player presses a key to skip the intro

	public SplashScreen() {
		// Start with the canvas's fixed size until sizeChanged reports another one.
		GameMidlet.setScreenSize(176, 204);
		try {
			logoImage = Image.createImage("/p.png");
		} catch (IOException ex) {
			// The logo stays null if it cannot be loaded.
		}
	}

	public final void sizeChanged(int screen_width, int screen_height) {
		GameMidlet.setScreenSize(screen_width, screen_height);
	}

	/**
	 * Phase 0 shows the logo while run() loads, 1 adds the title animation, 2 shows the end image;
	 * run() only ever increments it.
	 */
	public final void paint(Graphics g) {
		GameMidlet.lastRepaintTime = System.currentTimeMillis();
		g.clipRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		switch (phase) {
		case 0:
			drawLogo(g);
			break;
		case 1:
			drawLogo(g);
			drawTitleScreen(g);
			break;
		case 2:
			g.setColor(0xc45654);
			g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
			g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
			g.drawImage(endImage, (GameMidlet.screenWidth - endImage.getWidth()) / 2,
					(GameMidlet.screenHeight - endImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
			break;
		}
	}

	// Draws the logo centred near the top on a white background.
	private void drawLogo(Graphics g) {
		g.setColor(0xffffff);
		g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		int logoWidth = 117; // hardcoded size of logo asset
		g.drawImage(logoImage, (GameMidlet.screenWidth - logoWidth) / 2, 2, Graphics.LEFT | Graphics.TOP);
	}

	private void drawTitleScreen(Graphics g) {
		String tagline = "a Pebbleworks game";
		GameMidlet.font.drawString(g, tagline, (GameMidlet.screenWidth - GameMidlet.font.stringWidth(tagline)) / 2,
				45);

		int spriteCenterX = (GameMidlet.screenWidth - 32) / 2;
		GameMidlet.drawSprite(g, GameMidlet.spriteSheet, spriteCenterX, 53, 0, 0, 32, 58);

		int phaseDuration = 750;
		int msSinceStart = (int) (now - startTime);

		int t = Math.min(phaseDuration, msSinceStart);
		// Ease-out curve: t(2P - t)/P² rises from 0 to 1 as t goes from 0 to 750, fast at first
		// and flat at the end. With width 176 the sprite moves 81 px, from x = -42 to 39. The int
		// product stays in range for widths up to about 960.
		int leftX = -42 + 4 * (9 + (GameMidlet.screenWidth - 32) / 2) * t * (2 * phaseDuration - t)
				/ (4 * phaseDuration * phaseDuration);
		int leftY = 83;
		GameMidlet.drawSprite(g, GameMidlet.spriteSheet, leftX, leftY, 0 + 60, 0 + 30, 42, 30);

		// Starts 375 ms later; until then t is negative and the curve pushes the sprite below the
		// screen.
		t = Math.min(phaseDuration, msSinceStart - phaseDuration / 2);
		int bottomX = spriteCenterX;
		int riseHeight = GameMidlet.screenHeight - 99;
		// At t = 750 the sprite rests at y = 102 on any screen height, since it rises exactly
		// height - 99.
		int bottomY = GameMidlet.screenHeight + 3 - 4 * riseHeight * t * (2 * phaseDuration - t)
				/ (4 * phaseDuration * phaseDuration);
		GameMidlet.drawSprite(g, GameMidlet.spriteSheet, bottomX, bottomY, 102, 24, 30, 42);

		t = Math.min(phaseDuration, msSinceStart - phaseDuration);
		// Enters from the right edge 375 ms after the bottom sprite; with width 176 it stops at x
		// = 94.
		int rightX = GameMidlet.screenWidth - 4 * (10 + (GameMidlet.screenWidth - 32) / 2) * t
				* (2 * phaseDuration - t) / (4 * phaseDuration * phaseDuration);
		int rightY = 85;
		GameMidlet.drawSprite(g, GameMidlet.spriteSheet, rightX, rightY, 60, 0, 42, 30);

		for (int i = 0; i < menuItems.length; i++) {
			String itemText = menuItems[i];
			// Labels start 640 ms apart.
			int itemOffset = 1600 * i * 4 / 10;
			int itemAge = msSinceStart - itemOffset;
			itemAge = Math.min(800 * 2, itemAge);
			int pos = GameMidlet.screenWidth - 2;
			// Parabola with half the travel at 800 ms; past 800 it is mirrored so x keeps falling.
			// With width 176, x is 176 at 0 ms, 89 at 800 ms and 2 at 1600 ms. A negative age
			// keeps the label past the right edge.
			pos = 2 * pos * itemAge * (800 * 2 - itemAge) / (800 * 2 * (800 * 2));
			if (itemAge > 800) {
				pos = GameMidlet.screenWidth - 2 - pos;
			}
			pos = GameMidlet.screenWidth - pos;
			int menuListHeight = GameMidlet.screenHeight * 2 / 4;
			// The label arcs up by a quarter of the screen height at 800 ms and settles at y =
			// 165, 178, 191 on a 204 px screen.
			int itemY = GameMidlet.screenHeight - 13 * (menuItems.length - i)
					- 2 * menuListHeight * itemAge * (800 * 2 - itemAge) / (800 * 2 * (800 * 2));
			GameMidlet.altFont.drawString(g, itemText, pos, itemY);
		}
	}

	/**
	 * The first key only asks run() to skip the title; later keys wake threads waiting on lock.
	 */
	public final void handleKey(int key, boolean repeated) {
		if (!skipRequested) {
			skipRequested = true;
			return;
		}
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public final void run() {
		// Paint the logo now so it shows while loading runs.
		this.repaint();
		this.serviceRepaints();
		try {
			// Loads sounds, images and fonts, then animates the title for up to 8 seconds or until a key
			// is pressed, then shows the end image and keeps waking threads waiting on the lock while
			// the midlet's running flag is set.
			long loadStart = System.currentTimeMillis();
			GameMidlet.loadSounds();
			Image.createImage("/frame.png");
			GameMidlet.spriteSheet = Image.createImage("/c.png");
			GameMidlet.font = BitmapFont.getFont("k");
			GameMidlet.altFont = BitmapFont.getFont("b");
			GameMidlet.altFont.charSpacing = -1;
			long loadElapsed = System.currentTimeMillis() - loadStart;
			long minDisplayMillis = 500L; // always show the logo for at least 0.5s, even on fast devices
			long minWait = minDisplayMillis - loadElapsed;
			// If loading took longer than 0.5 s, no extra wait is added.
			if (minWait > 0) {
				Thread.sleep(minWait);
			}
			phase++;
			startTime = System.currentTimeMillis();
			do {
				now = System.currentTimeMillis();
				// Redraws every 20 ms, about 50 frames a second, until 8 s pass or a skip is
				// requested.
				if (now - startTime <= 8000L && !skipRequested) {
					this.repaint();
					this.serviceRepaints();
					Thread.sleep(20L);
					continue;
				}
				// Case 2 of paint draws endImage, so it is loaded before the phase turns 2.
				endImage = Image.createImage("/s.png");
				phase++;
				GameMidlet.playSound(2);
				GameMidlet.repaintCanvas(this);
				// The end image shows for 1.5 s before waiters on lock are woken.
				Thread.sleep(1500L);
				do {
					// Wakes waiters every 100 ms until the midlet stops running; this is the
					// normal exit of run().
					if (!GameMidlet.instance.running) {
						return;
					}
					synchronized (lock) {
						lock.notifyAll();
					}
					Thread.sleep(100L);
				} while (true);
			} while (true);
		} catch (InterruptedException e) {
			// An interrupt ends the splash thread at any step.
			return;
		} catch (IOException e) {
			// A missing asset shouldn't crash the loading step; just exit the splash.
		}

	}
}
