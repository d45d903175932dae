/*
 * Runs the animated title menu, the player-count picker and the two map-selection lists on one
 * canvas, and starts a game from them. The constructor hands the canvas to
 * GameMidlet.postRunnable, and run then repaints every 50 or 100 ms and advances frameCount until
 * running is cleared. paint draws whatever screenMode selects, and handleKey moves cursors,
 * changes screenMode and launches games. Entering or browsing a map list calls buildLevelSprites,
 * which fills spriteList with a preview that paint draws over the map image. The wave arrays are
 * static and set up once for all instances, and the paused flag links hideNotify, paint and the
 * waiting run loop.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;

/**
 * Implements Runnable so that the repaint loop in run can work on this instance's fields; the
 * constructor passes this to GameMidlet.postRunnable.
 */
public final class MainMenuCanvas extends GameCanvas implements Runnable {
    /**
     * Set by hideNotify and cleared by the next paint, which also wakes run from its wait.
     */
    public boolean paused = false;
    /**
     * Back moves from 1 or 2 to 3 and from 3 to 0; Back on 0 quits.
     */
    public int screenMode; // 0=main menu, 1=single playlist, 2=multi playlist, 3=player count
    public RenderQueue spriteList = new RenderQueue();
    public Card cardSprite = new Card(0);
    /**
     * In mode 1 an index into the combined single list (built-in levels 0..unlockedLevel, then
     * downloads); in mode 2 an index into filteredIndices, not into the map arrays.
     */
    public int selectedIndex;
    /**
     * Main-menu cursor, kept in 0..4 and wrapping in both directions.
     */
    public int menuCursor;
    /**
     * Pixel position of the sliding menu strip; paint eases it toward the selected index times
     * itemSpacing and may shift it by a whole lap so circular lists wrap.
     */
    public int scrollOffset;
    /**
     * Kept in 1..26 by clamp; set to 4 each time PLAY is chosen.
     */
    public int playerCount;
    /**
     * Spacing along the border between the two endpoints of a wave pair, and the number of steps
     * the waves advance when the background buffer is first filled.
     */
    public static int waveStep;
    /**
     * Number of valid entries in filteredIndices for the current playerCount.
     */
    public static int filteredCount;
    /**
     * Combined indices of the multiplayer maps with at least playerCount start slots: values below
     * multiLevels.length are built-in maps, higher values are downloads offset by that length.
     */
    public static int[] filteredIndices = new int[100];
    /**
     * Horizontal distance in pixels between neighbouring menu boxes, computed once with the waves.
     */
    public static int itemSpacing;
    /**
     * Even waves use the first colour and odd waves the second; the first also fills the
     * background.
     */
    public static final int[] waveColors = {0xeca0a0, 0xffc8c8};
    /**
     * Wave endpoints lie on the screen border and move clockwise along it.
     */
    public static int[] waveX;
    public static int[] waveY;
    /**
     * Direction per endpoint: 0 up, 1 right, 2 down, 3 left, as handled in drawWaves.
     */
    public static int[] waveDirection;
    /**
     * Per-card horizontal speed in pixels per frame for the 26 bouncing cards.
     */
    public int[] itemSpeed;
    /**
     * Per-card vertical velocity; negative moves up, and gravity adds one each frame.
     */
    public int[] itemVelocity;
    /**
     * Per-card x position; a value past screenWidth means the card is parked off screen.
     */
    public int[] itemX;
    /**
     * Per-card vertical offset from the card baseline; a positive value means the card has fallen
     * below it and bounces.
     */
    public int[] itemOffset;
    /**
     * Advanced once per run tick and passed to sprites as their animation time.
     */
    public int frameCount;
    /**
     * Loop condition for run; cleared when quitting or starting a game, which ends the loop and
     * stops all sounds.
     */
    public boolean running;
    /**
     * Shared download form; it also listens for the Back command on the help and credits forms.
     */
    public MapDownloadForm commandListener;

    // Konami-cheat
    public String keyBuffer = "";
    /**
     * Static, so once unlocked the cheat stays on for later menu instances.
     */
    public static boolean cheatUnlocked;
    /**
     * Set by the keys 0, 1, 3, 7, 9, * and # to 0..6; with the cheat on, it becomes the second
     * GameScreen argument when a multiplayer map starts.
     */
    public int lastDigit = 0;
    /**
     * Best-time text of the selected single map, shown in mode 1.
     */
    public String recordText;

    /**
     * Sets up the shared waves once, starts the menu music when sound is on, parks all cards off
     * screen and starts the repaint loop in main-menu mode.
     */
    public MainMenuCanvas() {
        // The wave arrays are static, so a later menu instance keeps the endpoints where the
        // previous one left them.
        if (waveDirection == null) {
            // For a 240-pixel screen: 2 * 70 / 3 = 46, so 146; min with 80 gives 80; max with 108
            // gives 108. For 480 pixels: min(226, 160) is 160, which beats 108.
            itemSpacing = Math.max(108, Math.min(100 + 2 * ((GameMidlet.screenWidth - 100) / 2) / 3, GameMidlet.screenWidth / 3));
            // Initialisera waves
            waveDirection = new int[10];
            waveX = new int[10];
            waveY = new int[10];
            // Number of border pixels with each corner counted once; a 240x320 screen gives 480 +
            // 640 - 4 = 1116.
            int perimeter = 2 * GameMidlet.screenWidth + 2 * GameMidlet.screenHeight - 4;
            // With 1116, loose is 223 and waveStep is 55, so the ten endpoints form five pairs
            // spaced 223 apart, each pair 55 pixels wide.
            int loose = (perimeter / 5);
            waveStep = (perimeter / 20);
            int at = 0;
            for (int i = 0; i < waveDirection.length; i++) {
                // at is a distance walked clockwise from the top-left corner; each branch maps it
                // onto one side of the border.
                if (at < GameMidlet.screenWidth - 1) {
                    // överst, åt höger
                    waveDirection[i] = 1; // höger
                    waveX[i] = at;
                    waveY[i] = 0;
                } else if (at < GameMidlet.screenWidth + GameMidlet.screenHeight - 2) {
                    // högersidan, neråt
                    waveDirection[i] = 2; // ner
                    waveX[i] = GameMidlet.screenWidth - 1;
                    waveY[i] = at - GameMidlet.screenWidth - 1;
                } else if (at < 2 * GameMidlet.screenWidth + GameMidlet.screenHeight - 3) {
                    // nederst, åt vänster
                    waveDirection[i] = 3; // vänster
                    waveX[i] = GameMidlet.screenWidth - 1 - (at - GameMidlet.screenWidth - GameMidlet.screenHeight - 2);
                    waveY[i] = GameMidlet.screenHeight - 1;
                } else {
                    // vänstersidan uppåt
                    waveDirection[i] = 0; // upp
                    waveX[i] = 0;
                    waveY[i] = GameMidlet.screenHeight - 1 - (at - 2 * GameMidlet.screenWidth - GameMidlet.screenHeight - 3);
                }
                // Even steps add waveStep and odd steps add the rest of loose, so each pair of
                // endpoints covers exactly loose: 0, 55, 223, 278, 446 and so on.
                if ((i & 1) == 0) {
                    at += waveStep;
                } else {
                    at += loose - waveStep;
                }
            }
        }
        // Start music
        if (GameMidlet.soundSetting == 0) {
            // Sound index 3 is the menu music; soundSetting 0 means music on.
            GameMidlet.setSoundVolume(3, 100);
            GameMidlet.playSound(3);
        }
        cardSprite.visible = true;
        // Passes this canvas to the shared download form instance.
        commandListener = MapDownloadForm.getInstance(this);
        screenMode = 0;
        selectedIndex = 0;
        menuCursor = 0;
        scrollOffset = 0;
        // 26 cards, one per possible player count; parking them 200 pixels right of the screen
        // lets them run in when needed.
        itemSpeed = new int[26];
        itemVelocity = new int[26];
        itemX = new int[26];
        itemOffset = new int[26];
        for (int item = 0; item < 26; ++item) {
            itemSpeed[item] = 0;
            itemVelocity[item] = 0;
            itemX[item] = GameMidlet.screenWidth + 200;
            itemOffset[item] = 0;
        }
        frameCount = 0;
        running = true;
        // Posted last, after every array paint reads is in place.
        GameMidlet.postRunnable(this);
    }

    /**
     * Synchronized, so paint holds the monitor the run loop waits on, and handleKey changes from
     * other calls do not interleave with one frame.
     */
    public final synchronized void paint(final Graphics g) {
        GameMidlet.lastRepaintTime = System.currentTimeMillis();
        // First paint after hideNotify: restore muting from the sound setting, restart the music
        // if it should play, and wake the run loop.
        if (paused) {
            paused = false;
            GameMidlet.setSoundMuted(GameMidlet.soundSetting == 2);
            // Försök alltid starta om musiken om man borde höra den
            if (GameMidlet.soundSetting == 0) {
                GameMidlet.playSound(3);
            }
            // Re-entering the monitor paint already holds; notifyAll releases run from its wait.
            synchronized (this) {
                notifyAll();
            }
        }
        Graphics backBuffer;
        // The map lists clear to white before the map image is drawn over it; other modes draw the
        // wave background.
        if (screenMode == 1 || screenMode == 2) {
            g.setColor(0xffffff);
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        } else {
            // Wave-bakgrund (allt utom single/multi playlist)
            backBuffer = LevelMap.image.getGraphics();
            backBuffer.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            if (!LevelMap.imageDirty) {
                // Fill the background once and advance the waves by waveStep steps so the first
                // frame already shows wide fans.
                LevelMap.imageDirty = true;
                backBuffer.setColor(waveColors[0]);
                backBuffer.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                drawWaves(backBuffer, waveStep);
            }
            // Each frame adds three more steps of lines on top of what the buffer already holds.
            drawWaves(backBuffer, 3);
            g.drawImage(LevelMap.image, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        LevelEntry currentEntry = null;
        GameSlot gameMapEntry = null;
        if (screenMode == 1) {
            // SinglePlaylist → placera ut rätt MapEntry (EGEN eller HÄMTA-NER) i listan
            int selectedSinglePlaylistEntry = selectedIndex - (GameMidlet.unlockedLevel + 1);
            LevelMap mapForScrolledLevel;
            if (selectedSinglePlaylistEntry >= 0) {
                currentEntry = GameMidlet.createSingleDownload(selectedSinglePlaylistEntry);
                mapForScrolledLevel = GameMidlet.createSingleDownload(selectedSinglePlaylistEntry).loadLevelMap();
            } else {
                currentEntry = GameMidlet.singleLevels[selectedIndex];
                mapForScrolledLevel = GameMidlet.singleLevels[selectedIndex].loadLevelMap();
            }
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            // Rita map-bakgrunden
            g.drawImage(mapForScrolledLevel.getImageFor(g), 0, 0, Graphics.LEFT | Graphics.TOP);
            // Draws the preview sprites that buildLevelSprites placed for this map.
            spriteList.render(g, frameCount, frameCount, mapForScrolledLevel);
            String string = "SELECT MAP";
            // Text is centred on centerX + 64 by subtracting half its width in the alternate font.
            int anchor = GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth(string) / 2;
            GameMidlet.altFont.drawString(g, string, anchor, GameMidlet.screenHeight - 64);
            string = GameMidlet.toUpper(currentEntry.name);
            anchor = GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth(string) / 2;
            GameMidlet.altFont.drawString(g, string, anchor, 14);
            if (selectedSinglePlaylistEntry >= 0) {
                // HÄMTA-NER!
                anchor = GameMidlet.screenWidth / 2 - 5;
                // A marker sprite on download entries.
                GameMidlet.drawSprite(g, GameMidlet.spriteSheet, anchor, 25, 106, 88, 13, 12);
            }
            // recordText is set by buildLevelSprites, which runs on every change of selection in
            // this mode.
            GameMidlet.altFont.drawString(g, recordText, GameMidlet.screenWidth - 3 - GameMidlet.altFont.stringWidth(recordText), 25);
        } else if (screenMode == 2) {
            // MultiPlaylist → placera ut motsvarande map
            int selectedMultiPlaylistEntry = filteredIndices[selectedIndex] - GameMidlet.multiLevels.length;
            LevelMap multiMap;
            if (selectedMultiPlaylistEntry >= 0) {
                gameMapEntry = GameMidlet.createMultiDownload(selectedMultiPlaylistEntry);
                multiMap = GameMidlet.createMultiDownload(selectedMultiPlaylistEntry).loadLevelMap();
            } else {
                gameMapEntry = GameMidlet.multiLevels[filteredIndices[selectedIndex]];
                multiMap = GameMidlet.multiLevels[filteredIndices[selectedIndex]].loadLevelMap();
            }
            // Rita map-bakgrunden
            g.drawImage(multiMap.getImage(), 0, 0, Graphics.LEFT | Graphics.TOP);
            spriteList.render(g, frameCount, frameCount, multiMap);
            String string = "SELECT MAP";
            int anchor = GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth(string) / 2;
            GameMidlet.altFont.drawString(g, string, anchor, GameMidlet.screenHeight - 64);
            string = GameMidlet.toUpper(gameMapEntry.title);
            anchor = GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth(string) / 2;
            GameMidlet.altFont.drawString(g, string, anchor, 14);
            if (selectedMultiPlaylistEntry >= 0) {
                // HÄMTA-NER!
                anchor = GameMidlet.screenWidth / 2 - 5;
                GameMidlet.drawSprite(g, GameMidlet.spriteSheet, anchor, 25, 106, 88, 13, 12);
            }
        }
        // Snow is drawn in every mode, above the background and map.
        GameMidlet.drawSnow(g);
        int animatingItems;

        // Mode 3 shows one card per chosen player; the main menu shows six. No other mode draws
        // cards.
        if (screenMode == 3) {
            // Fusk: visa vald siffra
            if (cheatUnlocked) {
                // Top-right digit showing lastDigit once the cheat is on.
                GameMidlet.altFont.drawNumber(g, lastDigit, GameMidlet.screenWidth - 15, 5);
            }
            animatingItems = playerCount;
        } else {
            animatingItems = 6;
        }
        if (screenMode == 3 || screenMode == 0) {
            // Counting down draws lower-numbered cards last, so they appear in front.
            for (int j = 25; j >= 0; j--) {
                // A card that has just come into use while parked off screen starts at the right
                // edge moving left 5 pixels per frame.
                if (j < animatingItems && itemX[j] > GameMidlet.screenWidth) {
                    // Nya items ska springa in från högerkanten
                    itemX[j] = GameMidlet.screenWidth;
                    itemSpeed[j] = -5;
                }
                // A card that has dropped below the baseline bounces: it gets a new upward
                // velocity that grows with its index plus a random term, is reset to the baseline,
                // and gets a horizontal speed toward its slot.
                if (itemOffset[j] > 0) {
                    // Studsar
                    itemVelocity[j] = -5 - (j / 6) - GameMidlet.randomInt(0, 2);
                    itemOffset[j] = 0;
                    int oldX = itemX[j];
                    int xTarget = GameMidlet.screenWidth + 200;
                    if (j < animatingItems) {
                        // Slots are 40 / animatingItems apart around centerX + 54: with 4 players
                        // card 0 aims at centerX + 34 and card 3 at centerX + 64. Unused cards aim
                        // 200 pixels off the right edge.
                        xTarget = GameMidlet.centerX + 64 - 10 + (40 * j - 20 * animatingItems) / animatingItems;
                    }
                    xTarget -= oldX;
                    int velocityDirection = xTarget > 0 ? 1 : -1;
                    // Speed grows with the square of the distance: 200 pixels away gives 40000 /
                    // 8000 = 5 plus randomInt(1, 5). A distance of 0 counts as leftward.
                    itemSpeed[j] = velocityDirection * (xTarget * xTarget / 8000 + GameMidlet.randomInt(1, 5));
                } else {
                    // Gravitation
                    itemVelocity[j]++;
                }
                // Rita kortet
                itemX[j] += itemSpeed[j];
                itemOffset[j] += itemVelocity[j];
                // Cards still off to the right are moved but not drawn; setCardValue picks each
                // card's face from its index.
                if (itemX[j] < GameMidlet.screenWidth) {
                    cardSprite.setCardValue(j);
                    cardSprite.draw(g, frameCount, frameCount, itemX[j], GameMidlet.screenHeight - 60 + itemOffset[j]);
                }
            }
        }
        // Index the strip should centre on; in mode 3 the first box is 1 player, hence playerCount
        // - 1.
        int currentSelectedIndex = 0;
        if (screenMode == 0) {
            currentSelectedIndex = menuCursor;
        } else if (screenMode == 3) {
            currentSelectedIndex = playerCount - 1;
        } else if (screenMode == 1 || screenMode == 2) {
            currentSelectedIndex = selectedIndex;
        }
        int maxIndex = 0;
        // The player-count list stops at 1 and 26; the other lists wrap around.
        boolean isCircular = screenMode != 3;
        int scrollRange = 0;
        switch (screenMode) {
        case 0:
            maxIndex = 5;
            // scrollRange is the width of one full lap of the list, count times spacing.
            scrollRange = maxIndex * itemSpacing;
            break;

        case 1:
            maxIndex = GameMidlet.getSingleCount();
            scrollRange = maxIndex * itemSpacing;
            break;

        case 2:
            maxIndex = filteredCount;
            scrollRange = maxIndex * itemSpacing;
            break;
        case 3:
            maxIndex = 26;
            scrollRange = maxIndex * itemSpacing;
        }
        int targetPos = currentSelectedIndex * itemSpacing;
        int scrollDelta = targetPos - scrollOffset;
        // Cirkulär lista: ta kortaste vägen runt
        if (isCircular) {
            if (scrollDelta > scrollRange / 2) {
                scrollOffset += scrollRange;
                scrollDelta = targetPos - scrollOffset;
            } else if (scrollDelta < -(scrollRange / 2)) {
                scrollOffset -= scrollRange;
                scrollDelta = targetPos - scrollOffset;
            }
        }
        // Mjuk rörelse mot target
        if (scrollDelta != 0) {
            // Eases a quarter of the remaining distance per frame, with at least one pixel so the
            // strip lands exactly: delta 10 moves 2, delta 3 moves 1.
            int scrollStep = scrollDelta / 4;
            if (scrollStep == 0) {
                scrollStep = scrollDelta < 0 ? -1 : 1;
            }
            scrollOffset += scrollStep;
        }
        if (screenMode == 0) {
            // Item i sits i slots after the strip position; drawMenuItem centres a zero offset on
            // screen.
            drawMenuItem(g, "PLAY", -scrollOffset, isCircular, scrollRange, false);
            drawMenuItem(g, "DOWNLOAD", -scrollOffset + itemSpacing, isCircular, scrollRange, false);
            drawMenuItem(g, "HELP", -scrollOffset + 2 * itemSpacing, isCircular, scrollRange, false);
            drawMenuItem(g, "CREDITS", -scrollOffset + 3 * itemSpacing, isCircular, scrollRange, false);
            // Label text comes from soundLabels indexed by the setting 0..2.
            String string = "SOUND: " + GameMidlet.soundLabels[GameMidlet.soundSetting];
            drawMenuItem(g, string, -scrollOffset + 4 * itemSpacing, isCircular, scrollRange, false);
        } else if (screenMode == 3) {
            drawMenuItem(g, "1p- Practice", -scrollOffset, isCircular, scrollRange, false);
            for (int players = 2; players <= 26; players++) {
                String string2 = players + "p- Multi";
                // Multiplayer entries get an extra key icon; the 1-player entry does not.
                drawMenuItem(g, string2, -scrollOffset + (players - 1) * itemSpacing, isCircular, scrollRange, true);
            }
        } else if (screenMode == 1) {
            for (int i = 0; i < maxIndex; i++) {
                // Map entries show position and total, such as 3/12.
                String string2 = (i + 1) + "/" + maxIndex;
                drawMenuItem(g, string2, -scrollOffset + i * itemSpacing, isCircular, scrollRange, false);
            }
        } else if (screenMode == 2) {
            int total = filteredCount;
            for (int i = 0; i < total; i++) {
                String string2 = (i + 1) + "/" + total;
                drawMenuItem(g, string2, -scrollOffset + i * itemSpacing, isCircular, scrollRange, false);
            }
        }
        // Rulla navigeringspil
        int velocity = Math.min(10, Math.abs(scrollDelta/35));
        int x = GameMidlet.screenWidth / 2 - 50;
        int y = GameMidlet.screenHeight - 52 - velocity;
        // In mode 3 the left arrow is hidden at 1 player and the right arrow at 26, since that
        // list does not wrap.
        if (screenMode != 3 || playerCount > 1) {
            GameMidlet.drawSprite(g, GameMidlet.spriteSheet, x, y, 120, 0, 9, 19);
        }
        x = GameMidlet.screenWidth / 2 + 40;
        y = GameMidlet.screenHeight - 28 + velocity;
        if (screenMode != 3 || playerCount < 26) {
            GameMidlet.drawSprite(g, GameMidlet.spriteSheet, x, y, 121, 66, 9, 19);
        }
        // Labels
        if (screenMode == 0) {
            GameMidlet.drawTopLabel(g, "SELECT");
            GameMidlet.drawBottomLabel(g, "QUIT");
        } else {
            GameMidlet.drawTopLabel(g, "SELECT");
            GameMidlet.drawBottomLabel(g, "BACK");
        }
    }

    /**
     * Advances each of the ten border endpoints one pixel per step for n steps, drawing a line
     * from the fixed point (screenWidth / 2 - 40, screenHeight - 30) to every endpoint at every
     * step. Endpoints turn only when a coordinate equals the corner value exactly.
     */
    private static void drawWaves(final Graphics g2, int n) {
        for (int k = 0; k < n; k++) {
            for (int i = 0; i < waveX.length; i++) {
                g2.setColor(waveColors[i & 1]);
                g2.drawLine(GameMidlet.screenWidth / 2 - 40, GameMidlet.screenHeight - 30, waveX[i], waveY[i]);
                switch (waveDirection[i]) {
                case 0:
                    // Upp
                    waveY[i]--;
                    if (waveY[i] == 0) {
                        waveDirection[i] = 1;
                    }
                    break;

                case 1:
                    // höger
                    waveX[i]++;
                    if (waveX[i] == GameMidlet.screenWidth - 1) {
                        waveDirection[i] = 2;
                    }
                    break;

                case 2:
                    // Ner
                    waveY[i]++;
                    if (waveY[i] == GameMidlet.screenHeight - 1) {
                        waveDirection[i] = 3;
                    }
                    break;

                case 3:
                    // Vänster
                    waveX[i]--;
                    if (waveX[i] == 0) {
                        waveDirection[i] = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws one 100x21 menu box with its text, centred when offsetX is 0, at screenHeight - 40;
     * circular lists bring boxes more than a box width off the left or past the right edge back by
     * one lap.
     */
    private static void drawMenuItem(final Graphics g, final String text, int offsetX, boolean wrap, int scrollRange, boolean pressKey) {
        int y = GameMidlet.screenHeight - 40;
        int x = offsetX + GameMidlet.screenWidth / 2 - 50;
        if (wrap) {
            if (x < -100) {
                // Example with lap 540 on a 240-pixel screen: offset 432 gives x = 502, past the
                // edge, so x becomes -38 and the box shows partly at the left.
                x += scrollRange;
            }
            if (x > GameMidlet.screenWidth) {
                x -= scrollRange;
            }
        }
        // Boxes still outside after wrapping are skipped.
        if (x > GameMidlet.screenWidth || x < -100) {
            // Ej synlig
            return;
        }
        GameMidlet.drawSprite(g, GameMidlet.spriteSheet, x, y, 0, 60, 100, 21);
        if (pressKey) {
            // Key icon overlapping the right end of the box.
            GameMidlet.drawSprite(g, GameMidlet.spriteSheet, x + 65, y - 9, 100, 66, 21, 22);
        }
        GameMidlet.font.drawString(g, text, x + 4, y + 10);
    }

    /**
     * Repaint loop: blocks while paused, repaints, sleeps and advances frameCount until running is
     * cleared, then stops all sounds.
     */
    public final void run() {
        while (running) {
            // Waits on this canvas's monitor; paint clears paused and calls notifyAll. The inner
            // while guards against waking while still paused.
            if (paused) {
                synchronized (this) {
                    try {
                        while (paused) {
                            wait();
                        }
                    } catch (InterruptedException ie) {
                    }
                }
            }
            GameMidlet.repaintCanvas(this);
            // Vänta lite
            int delay = (screenMode == 0 || screenMode == 3) ? 50 : 100;
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            frameCount++;
        }
        // Runs once the loop ends, whether by quitting or by starting a game.
        GameMidlet.stopAllSounds();
    }

    /**
     * Handles Back (22), fire (20 or 21), digit keys and direction keys, in that order; direction
     * keys also feed the cheat buffer in every mode.
     */
    public final void handleKey(final int keyCode, final boolean repeated) {
        if (keyCode == 22) {
            // Back
            if (screenMode == 0) { // hemskärmen --> avsluta
                // Ends the repaint loop before the app is destroyed.
                running = false;
                GameMidlet.instance.destroyApp(true);
                GameMidlet.instance.notifyDestroyed();
                return;
            } else if (screenMode == 3) { // antal spelare --> hemskärmen
                screenMode = 0;
            } else if (screenMode == 1) { // single playlist --> antal spelare
                screenMode = 3;
            } else if (screenMode == 2) { // multiplaylist --> antal spelare
                screenMode = 3;
            }
            return;
        }
        // Records direction keys as letters; the buffer keeps only the last eight so the sequence
        // can be entered at any time.
        if (keyCode == LEFT) {
            keyBuffer += "L";
        }
        if (keyCode == RIGHT) {
            keyBuffer += "R";
        }
        if (keyCode == UP) {
            keyBuffer += "U";
        }
        if (keyCode == DOWN) {
            keyBuffer += "D";
        }
        if (keyBuffer.length() > "UUDDLRLR".length()) {
            keyBuffer = keyBuffer.substring(keyBuffer.length() - "UUDDLRLR".length());
        }
        // A match sets the static cheat flag, which stays set.
        if (keyBuffer.equals("UUDDLRLR")) {
            cheatUnlocked = true;
        }
        // Digit keys set lastDigit in any mode; only mode 3 shows it and only mode 2 uses it.
        if (keyCode == '0') {
            lastDigit = 0;
        }
        if (keyCode == '1') {
            lastDigit = 1;
        }
        if (keyCode == '3') {
            lastDigit = 2;
        }
        if (keyCode == '7') {
            lastDigit = 3;
        }
        if (keyCode == '9') {
            lastDigit = 4;
        }
        if (keyCode == '*') {
            lastDigit = 5;
        }
        if (keyCode == '#') {
            lastDigit = 6;
        }
        // Hantera fire (välj val)
        if (keyCode == 21 ||
        keyCode == 20
        ) {
            // Fire on the main menu acts on menuCursor and returns, so no scrolling code runs.
            if (screenMode == 0) { // mainmenu
                switch (menuCursor) {
                case 0: // play!
                    playerCount = 4;
                    screenMode = 3;
                    break;

                case 1: // downloads
                    // Time-stamps the shared form before each screen switch.
                    commandListener.lastActionTime = System.currentTimeMillis();
                    GameMidlet.setCurrentScreen(commandListener.downloadsList);
                    commandListener.resetStatus();
                    break;

                case 2: // Help
                    commandListener.lastActionTime = System.currentTimeMillis();
                    GameMidlet.setCurrentScreen(createHelpForm());
                    break;

                case 3: // Credits
                    commandListener.lastActionTime = System.currentTimeMillis();
                    GameMidlet.setCurrentScreen(createCreditsForm());
                    break;

                case 4: // Sound
                    // Cycles the setting 0, 1, 2, 0; returning to 0 restarts the menu music.
                    GameMidlet.setSoundSetting((GameMidlet.soundSetting + 1) % 3);
                    if (GameMidlet.soundSetting == 0) {
                        GameMidlet.playSound(3);
                        GameMidlet.setSoundVolume(3, 100);
                    }
                    break;
                }
                return;
            } else if (screenMode == 3) { // player count
                // Gå till <single> eller <multi>
                if (playerCount == 1) {
                    // Gå till single playlist
                    screenMode = 1;
                    selectedIndex = 0;
                    scrollOffset = 0;
                    try {
                        buildLevelSprites();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Gå till multiplaylist
                    screenMode = 2;
                    selectedIndex = 0;
                    scrollOffset = 0;
                    // Fyll filteredIndices med index på de maps som klarar alla spelare
                    filteredCount = 0;
                    for (int i = 0; i < GameMidlet.multiLevels.length; i++) {
                        int mapLength = GameMidlet.multiLevels[i].loadMap().startX.length;
                        if (mapLength >= playerCount) {
                            filteredIndices[filteredCount] = i;
                            filteredCount++;
                        }
                    }
                    int download = GameMidlet.getMultiCount() - GameMidlet.multiLevels.length;
                    for (int d = 0; d < download; d++) {
                        if (GameMidlet.createMultiDownload(d).loadMap().startX.length >= playerCount) {
                            filteredIndices[filteredCount] = GameMidlet.multiLevels.length + d;
                            // Indexet på den totala listan
                            filteredCount++;
                            // Antalet maps
                        }
                    }
                    buildLevelSprites();
                }
                return;
            } else if (screenMode == 1) { // spela singlemap
                // Ladda spelets map
                running = false;
                LevelEntry entry;
                int selectedSinglePlaylistEntry = selectedIndex - (GameMidlet.unlockedLevel + 1);
                if (selectedSinglePlaylistEntry >= 0) {
                    entry = GameMidlet.createSingleDownload(selectedSinglePlaylistEntry);
                } else {
                    entry = GameMidlet.singleLevels[selectedIndex];
                }
                GameMidlet.setCurrentScreen(new GameScreen2(entry));
            } else if (screenMode == 2) { // spela multimap
                running = false;
                GameSlot entry;
                int selectedMultiPlaylistEntry = filteredIndices[selectedIndex] - GameMidlet.multiLevels.length;
                if (selectedMultiPlaylistEntry >= 0) {
                    entry = GameMidlet.createMultiDownload(selectedMultiPlaylistEntry);
                } else {
                    entry = GameMidlet.multiLevels[filteredIndices[selectedIndex]];
                }
                GameScreen gs;
                // With the cheat, lastDigit of the players go in the second argument and the rest
                // in the first: 4 players and lastDigit 3 give (1, 3). A digit above playerCount
                // gives (0, playerCount).
                if (cheatUnlocked) {
                    if (lastDigit > playerCount) {
                        gs = new GameScreen(0, playerCount, entry);
                    } else {
                        gs = new GameScreen(playerCount - lastDigit, lastDigit, entry);
                    }
                } else {
                    gs = new GameScreen(playerCount, 0, entry);
                }
                GameMidlet.setCurrentScreen(gs);
            }
            return;
        }
        if (screenMode == 0) {
            switch (keyCode) {
            case UP:
            case LEFT:
                // Adding 5 before the modulo keeps the result non-negative: 0 goes to 4.
                menuCursor = (menuCursor - 1 + 5) % 5;
                break;

            case DOWN:
            case RIGHT:
                menuCursor = (menuCursor + 1) % 5;
                break;
            }
        } else if (screenMode == 3) { // valt player count
            switch (keyCode) {
            case LEFT:
            case UP:
                // Player count does not wrap; it stops at 1 and 26.
                playerCount = GameMidlet.clamp(playerCount - 1, 1, 26);
                break;

            case RIGHT:
            case DOWN:
                playerCount = GameMidlet.clamp(playerCount + 1, 1, 26);
                break;
            }
        } else if (screenMode == 1) { // user select: singlemap
            // Inget att bläddra med högst en bana
            int maxIndex = GameMidlet.getSingleCount();
            // With at most one map there is nothing to browse.
            if (maxIndex <= 1) {
                return;
            }
            switch (keyCode) {
            case UP:
            case LEFT:
                // Each move rebuilds the preview and the record text for the new map.
                selectedIndex = (selectedIndex - 1 + maxIndex) % maxIndex;
                buildLevelSprites();
                break;

            case DOWN:
            case RIGHT:
                selectedIndex = (selectedIndex + 1) % maxIndex;
                buildLevelSprites();
                return;
            }
        } else if (screenMode == 2) { // user select: multimap
            int maxIndex = filteredCount;
            // As in the single list: the modulo below needs at least one map.
            if (maxIndex <= 1) {
                return;
            }
            switch (keyCode) {
            case UP:
            case LEFT:
                selectedIndex = (selectedIndex - 1 + maxIndex) % maxIndex;
                buildLevelSprites();
                break;

            case DOWN:
            case RIGHT:
                selectedIndex = (selectedIndex + 1) % maxIndex;
                buildLevelSprites();
                return;
            }
        }
    }

    /**
     * Rebuilds spriteList as a preview of the selected map; mode 1 also refreshes recordText, and
     * other modes leave the list unchanged.
     */
    private void buildLevelSprites() {
        if (screenMode == 1) {
            MapData2 map;
            // Läs upp motsvarande map => rita ut sprite-preview!
            int selectedSinglePlaylistEntry = selectedIndex - (GameMidlet.unlockedLevel + 1);
            if (selectedSinglePlaylistEntry >= 0) {
                map = GameMidlet.createSingleDownload(selectedSinglePlaylistEntry).loadMap();
                // Download records are looked up by map name with slot 0, built-in ones by level
                // index with no name; both pass 1 << 25 as the third argument.
                recordText = GameMidlet.formatTime(GameMidlet.syncIntRecord(0,
                            GameMidlet.createSingleDownload(selectedSinglePlaylistEntry).name, 1 << 25));
            } else {
                map = GameMidlet.singleLevels[selectedIndex].loadMap();
                recordText = GameMidlet.formatTime(GameMidlet.syncIntRecord(selectedIndex, null, 1 << 25));
            }
            // Cleared first so that sprites from the previous map do not remain.
            spriteList.clear();
            // Card #1
            Tile sprite = new Card(0);
            sprite.visible = true;
            sprite.x = map.startX;
            sprite.y = map.startY;
            spriteList.add(sprite);
            // Shield
            sprite = new ShieldIcon();
            sprite.visible = true;
            sprite.x = map.goalX;
            sprite.y = map.goalY;
            spriteList.add(sprite);
            // Tiles
            for (int i = 0; i < map.enemyX.length; i++) {
                HintIcon tile = new HintIcon(true);
                tile.visible = true;
                tile.x = map.enemyX[i];
                tile.y = map.enemyY[i];
                tile.active = map.enemyActive[i];
                spriteList.add(tile);
            }
            // Obj
            for (int i = 0; i < map.moverX.length; i++) {
                HintIcon tile = new HintIcon(false);
                tile.visible = true;
                tile.x = map.moverX[i];
                tile.y = map.moverY[i];
                tile.active = false;
                tile.alternate = map.moverAlternate[i];
                spriteList.add(tile);
            }
            for (int i = 0; i < map.markerX.length; i++) {
                sprite = new MarkerWidget();
                sprite.visible = true;
                sprite.x = map.markerX[i];
                sprite.y = map.markerY[i];
                spriteList.add(sprite);
            }

            // Levers
            for (int layer = 0; layer < 3; layer++) {
                // click-kulor («lever» i TileMap-editorn)
                for (int i = 0; i < map.rotorX[layer].length; i++) {
                    Rotor pendulumSprite = new Rotor(layer);
                    pendulumSprite.visible = true;
                    pendulumSprite.x = map.rotorX[layer][i];
                    pendulumSprite.y = map.rotorY[layer][i];
                    spriteList.add(pendulumSprite);
                    // Set after adding, on the same object the list holds.
                    pendulumSprite.solid = map.rotorSolid[layer][i];
                }
                // switch-platta («exclamation» i TileMap-editorn)
                for (int i = 0; i < map.switchX[layer].length; i++) {
                    SwitchTile switchSprite = new SwitchTile(layer);
                    switchSprite.visible = true;
                    switchSprite.x = map.switchX[layer][i];
                    switchSprite.y = map.switchY[layer][i];
                    switchSprite.latching = map.switchLatching[layer][i];
                    spriteList.add(switchSprite);
                }
            }
        } else if (screenMode == 2) { // MultiPlaylist
            MapData mapData;

            int selectedMultiPlaylistEntry = filteredIndices[selectedIndex] - GameMidlet.multiLevels.length;
            if (selectedMultiPlaylistEntry >= 0) {
                mapData = GameMidlet.createMultiDownload(selectedMultiPlaylistEntry).loadMap();
            } else {
                mapData = GameMidlet.multiLevels[filteredIndices[selectedIndex]].loadMap();
            }
            spriteList.clear();
            // Cards go at the map's startX / startY slot for each player. The filter in
            // handleKey already ensures that there are enough slots.
            if (playerCount <= mapData.startX.length) {
                // Cards
                for (int j = 0; j < playerCount; j++) {
                    // Card(j) gives each player its own card.
                    Card card = new Card(j);
                    card.x = mapData.startX[j];
                    card.y = mapData.startY[j];
                    card.visible = true;
                    spriteList.add(card);
                }
                // Levers
                for (int layer = 0; layer < 3; layer++) {
                    // click-kulor («lever» i TileMap-editorn)
                    for (int i = 0; i < mapData.rotorX[layer].length; i++) {
                        Rotor pendulumSprite = new Rotor(layer);
                        pendulumSprite.visible = true;
                        pendulumSprite.x = mapData.rotorX[layer][i];
                        pendulumSprite.y = mapData.rotorY[layer][i];
                        spriteList.add(pendulumSprite);
                        pendulumSprite.solid = mapData.rotorSolid[layer][i];
                    }
                    // switch-platta («exclamation» i TileMap-editorn)
                    for (int i = 0; i < mapData.switchX[layer].length; i++) {
                        SwitchTile switchSprite = new SwitchTile(layer);
                        switchSprite.visible = true;
                        switchSprite.x = mapData.switchX[layer][i];
                        switchSprite.y = mapData.switchY[layer][i];
                        switchSprite.latching = mapData.switchLatching[layer][i];
                        spriteList.add(switchSprite);
                    }
                }
            }
        }
    }

    /**
     * Called when the canvas is hidden: sound stops and paused makes the run loop block until the
     * next paint.
     */
    public final void hideNotify() {
        // Pausa musik
        GameMidlet.stopAllSounds();
        paused = true;
    }

    /**
     * Builds the credits form with a Back command that the shared download form handles.
     */
    private Form createCreditsForm() {
        Form credits = new Form("Credits");
        credits.setCommandListener(commandListener);
        credits.addCommand(new Command("Back", Command.BACK, 1));
        credits.append(new StringItem("GAME DESIGN", "\nAlex Doe, Sam Roe\n\n"));
        credits.append(new StringItem("PROGRAMMING", "\nJamie Lee\n\n"));
        credits.append(new StringItem("GRAPHICS", "\nRobin Fox\n\n"));
        credits.append(new StringItem("SOUND & MUSIC", "\nCasey Moss\n\n"));
        credits.append(new StringItem("MAP DESIGN", "\nDana Kerr, Lee Park, Kim Ash\n\n"));
        credits.append(new StringItem("SPECIAL THANKS TO", "\nPat Wren, Jo Lake, Max Hill\n\n"));
        credits.append(new StringItem("V 1.0", "\nBuild 13592\n\n"));
        return credits;
    }

    /**
     * Builds the help form with a Back command handled the same way as on the credits form.
     */
    private Form createHelpForm() {
        Form help = new Form("Help");
        help.setCommandListener(commandListener);
        help.addCommand(new Command("Back", Command.BACK, 1));
        help.append(new StringItem("SINGLE PLAYER KODO",
            "\nSteer your Kodo by pressing any button when the arrow is in the desired direction. Tap the button repeatedly to move straight quickly. Avoid hostile kodos. Red kodos can be eaten. Avoid moving spikes. The pole marks the exit."));
        help.append(new StringItem("MULTIPLAYER KODO", "\nEat your opponents. Stay alive."));
        return help;
    }
}
