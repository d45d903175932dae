/*
 * Runs the game's title menu as a canvas whose background thread (run) requests repaints and
 * advances tick, while paint draws the screen and handleKey moves between four screen states: 0
 * main menu, 3 player-count choice, 1 single-player map choice and 2 multiplayer map choice.
 * Static wave arrays are set up once and animate lines swept around the screen border into a
 * shared offscreen image. Changing the selected map calls buildSprites, which refills the preview
 * sprites that paint draws over the map grid. Confirming a map stops the loop and hands a new
 * Board or MapBoard to MainMidlet.setScreen. hideNotify sets paused, and the next paint clears it
 * and wakes the waiting thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;

public class GameMenu extends BaseCanvas implements Runnable {
    /**
     * Preview sprites for the selected map, refilled by buildSprites and drawn only on screens 1
     * and 2.
     */
    public SpriteGroup sprites = new SpriteGroup();
    /**
     * One sprite reused to draw all 26 hopping kodos; paint sets its direction to each kodo's
     * index before drawing it.
     */
    public WalkingPiece kodoSprite = new WalkingPiece(0);

    /**
     * One twentieth of the border perimeter in pixels: the gap between the two endpoints of a wave
     * pair, and the number of passes drawn when the offscreen image is first filled.
     */
    public static int waveStep;
    public static final int[] waveColors = { 0xECA0A0, 0xFFC8C8 };
    /**
     * Wave line endpoints on the screen border; waveDirection says which way each moves: 0 up the
     * left edge, 1 right along the top, 2 down the right edge, 3 left along the bottom.
     */
    public static int[] waveX;
    public static int[] waveY;
    public static int[] waveDirection;
    /**
     * Horizontal distance in pixels between neighbouring menu items, also the unit of
     * scrollOffset.
     */
    public static int itemSpacing;
    /**
     * Combined map indices that pass the player-count filter on screen 2, built-in maps first;
     * holds up to 100 entries, of which validMapCount are in use.
     */
    public static int[] validMapIndices = new int[100];
    public static int validMapCount;

    /**
     * On screen 1 an index into the single-player list (built-in then created levels); on screen 2
     * an index into validMapIndices, not a map index itself.
     */
    public int selectedMap;
    public int selectedItem;
    /**
     * 0 main menu, 3 player-count choice, 1 single-player map choice, 2 multiplayer map choice.
     */
    public int screenState;
    /**
     * Player count chosen on screen 3, kept within 1..26 and preset to 4 when screen 3 is entered
     * from PLAY.
     */
    public int playerCount;
    public String recordText;
    /**
     * Incremented once per loop in run and passed to the sprites as their animation frame.
     */
    public int tick;
    /**
     * Per-kodo hop state for up to 26 kodos: positions holds x and velocities the horizontal speed
     * added to it each frame.
     */
    public int[] velocities;
    public int[] bounce;
    public int[] positions;
    public int[] offsets;
    public int counter;
    public CommandHandler commandListener;
    /**
     * The run loop continues while true; cleared when the app quits or a game board is started.
     */
    public boolean running;
    public boolean paused = false;
    /**
     * The last eight or fewer direction letters pressed, compared with the cheat sequence.
     */
    public String cheatBuffer = "";
    /**
     * Static, so once the sequence is entered it stays on for later menu instances too.
     */
    public static boolean cheatEnabled;
    /**
     * Value from 0 to 6 picked by certain keys; with the cheat on it splits playerCount between
     * MapBoard's two count arguments.
     */
    public int lastDigit = 0;
    /**
     * Current scroll position in pixels, eased each frame toward selectedIndex * itemSpacing.
     */
    public int scrollOffset;

    public GameMenu() {
        // The wave arrays are static, so they are laid out once; later menus reuse them and the
        // animation continues where it stopped.
        if (waveDirection == null) {
            // Worked example at width 240: 2*((240-100)/2)/3 = 46, plus 100 gives 146; min with
            // 240/3 = 80 gives 80; max with 108 gives 108. At width 400 the result is min(200,
            // 133) = 133.
            itemSpacing = Math.max(108, Math.min(100 + 2 * ((MainMidlet.screenWidth - 100) / 2) / 3, MainMidlet.screenWidth / 3));

            waveDirection = new int[10];
            waveX = new int[10];
            waveY = new int[10];

            // Number of pixels along the one-pixel border; for 240x320 it is 1116, giving spacing
            // 223 and waveStep 55.
            int totalDistance = 2 * MainMidlet.screenWidth + 2 * MainMidlet.screenHeight - 4;
            int spacing = totalDistance / 5;
            waveStep = totalDistance / 20;

            // Even-indexed endpoints advance pos by waveStep and odd ones by spacing - waveStep,
            // so each pair is waveStep apart and the five pairs start spacing apart: for 240x320
            // the positions are 0, 55, 223, 278, 446 and so on.
            int pos = 0;
            for (int i = 0; i < waveDirection.length; i++) {
                // Turns a distance along the border into a point, walking the top edge, then the
                // right, bottom and left; for 240x320, pos 278 lands on the right edge at y = 278
                // - 240 + 1 = 39.
                if (pos < MainMidlet.screenWidth - 1) {
                    waveDirection[i] = 1;
                    waveX[i] = pos;
                    waveY[i] = 0;
                } else if (pos < MainMidlet.screenWidth + MainMidlet.screenHeight - 2) {
                    waveDirection[i] = 2;
                    waveX[i] = MainMidlet.screenWidth - 1;
                    waveY[i] = pos - MainMidlet.screenWidth + 1;
                } else if (pos < 2 * MainMidlet.screenWidth + MainMidlet.screenHeight - 3) {
                    waveDirection[i] = 3;
                    waveX[i] = MainMidlet.screenWidth - 1 - (pos - MainMidlet.screenWidth - MainMidlet.screenHeight + 2);
                    waveY[i] = MainMidlet.screenHeight - 1;
                } else {
                    waveDirection[i] = 0;
                    waveX[i] = 0;
                    waveY[i] = MainMidlet.screenHeight - 1 - (pos - 2 * MainMidlet.screenWidth - MainMidlet.screenHeight + 3);
                }

                if ((i & 1) == 0)
                    pos += waveStep;
                else
                    pos += spacing - waveStep;
            }
        }

        // Only sound mode 0 starts sound 3 here; the other modes stay silent.
        if (MainMidlet.soundMode == 0) {
            MainMidlet.setSoundVolume(3, 100);
            MainMidlet.playSound(3);
        }

        kodoSprite.visible = true;

        // This listener also serves the help and credits forms built below and the screen opened
        // by the DOWNLOAD item.
        commandListener = CommandHandler.create(this);
        screenState = 0;
        selectedMap = 0;
        selectedItem = 0;
        scrollOffset = 0;

        // 26 entries, one per possible player count on screen 3.
        velocities = new int[26];
        bounce = new int[26];
        positions = new int[26];
        offsets = new int[26];

        for (int i = 0; i < 26; i++) {
            velocities[i] = 0;
            bounce[i] = 0;
            // Every kodo starts 200 pixels past the right edge, so active ones walk in from the
            // right.
            positions[i] = MainMidlet.screenWidth + 200;
            offsets[i] = 0;
        }

        counter = 0;
        tick = 0;
        running = true;

        // Passes this Runnable to MainMidlet.postTask; run is the loop that drives the repaints.
        MainMidlet.postTask(this);
    }

    /**
     * Synchronized on this, the same monitor run waits on while paused.
     */
    public synchronized void paint(Graphics g) {
        int playerCount = 0;
        MainMidlet.lastRepaintTime = System.currentTimeMillis();

        // The first paint after hideNotify restores mute and sound and wakes the run thread
        // blocked in wait; the nested synchronized block re-enters the monitor paint already
        // holds.
        if (paused) {
            paused = false;
            MainMidlet.setSoundMuted(MainMidlet.soundMode == 2);
            if (MainMidlet.soundMode == 0)
                MainMidlet.playSound(3);
            synchronized (this) {
                notifyAll();
            }
        }

        // Map choice screens use a plain white background under the map preview; the other screens
        // show the wave image.
        if ((screenState == 1) || (screenState == 2)) {
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
            g.fillRect(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
        } else {
            Graphics bufferGraphics = HeightGrid.offscreen.getGraphics();
            bufferGraphics.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);

            // The offscreen image and its ready flag live in HeightGrid and are shared.
            // Even-indexed lines use the background colour and odd ones the lighter colour, so
            // after waveStep passes each odd endpoint has painted a light wedge and its even
            // partner, trailing waveStep pixels behind, repaints the tail with background; five
            // light wedges then circle the border.
            if (!HeightGrid.offscreenReady) {
                HeightGrid.offscreenReady = true;
                bufferGraphics.setColor(waveColors[0]);
                bufferGraphics.fillRect(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);

                drawWaves(bufferGraphics, waveStep);
            }

            // The offscreen image keeps earlier frames, so three new passes per frame move every
            // wedge three pixels along the border.
            drawWaves(bufferGraphics, 3);
            g.drawImage(HeightGrid.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        String s;
        MapEntry mapConfig;
        if (screenState == 1) {
            mapConfig = null;
            HeightGrid grid = null;
            // Indexes below unlockedLevel + 1 address built-in levels; higher ones address created
            // levels. With unlockedLevel 4, selectedMap 3 shows singleLevels[3] and selectedMap 7
            // shows created level 2. handleKey and buildSprites use the same mapping.
            int mapIndex = selectedMap - (MainMidlet.unlockedLevel + 1);
            if (mapIndex >= 0) {
                mapConfig = MainMidlet.createSingleLevel(mapIndex);
                grid = MainMidlet.createSingleLevel(mapIndex).grid();
            } else {
                mapConfig = MainMidlet.singleLevels[selectedMap];
                grid = MainMidlet.singleLevels[selectedMap].grid();
            }

            g.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
            g.drawImage(grid.render(g), 0, 0, Graphics.TOP | Graphics.LEFT);
            sprites.drawAll(g, tick, tick, grid);

            s = "SELECT MAP";
            // Centres the text on offsetX + 64 by subtracting half its width.
            MainMidlet.smallFont.drawText(g, s, MainMidlet.offsetX + 64 - MainMidlet.smallFont.stringWidth(s) / 2,
                    MainMidlet.screenHeight - 64);

            s = MainMidlet.upperCase(mapConfig.name);
            MainMidlet.smallFont.drawText(g, s, MainMidlet.offsetX + 64 - MainMidlet.smallFont.stringWidth(s) / 2, 14);
            // The extra icon marks created maps only.
            if (mapIndex >= 0) {
                MainMidlet.drawSpriteClip(g, MainMidlet.iconSheet, MainMidlet.screenWidth / 2 - 5, 25, 106, 88, 13, 12);
            }
            // Right-aligned three pixels from the edge; recordText is set by buildSprites.
            MainMidlet.smallFont.drawText(g, recordText, MainMidlet.screenWidth - 3 - MainMidlet.smallFont.stringWidth(recordText), 25);
        } else if (screenState == 2) {
            DownloadedMap mapData = null;
            HeightGrid grid = null;
            // validMapIndices holds combined indices: with 6 built-in maps an entry of 8 becomes
            // created map 2, while an entry of 3 reads multiLevels[3].
            int mapIndex = validMapIndices[selectedMap] - MainMidlet.multiLevels.length;
            if (mapIndex >= 0) {
                mapData = MainMidlet.createMultiLevel(mapIndex);
                grid = MainMidlet.createMultiLevel(mapIndex).grid();
            } else {
                mapData = MainMidlet.multiLevels[validMapIndices[selectedMap]];
                grid = MainMidlet.multiLevels[validMapIndices[selectedMap]].grid();
            }
            g.drawImage(grid.render(), 0, 0, Graphics.TOP | Graphics.LEFT);
            sprites.drawAll(g, tick, tick, grid);

            s = "SELECT MAP";
            MainMidlet.smallFont.drawText(g, s, MainMidlet.offsetX + 64 - MainMidlet.smallFont.stringWidth(s) / 2,
                    MainMidlet.screenHeight - 64);

            s = MainMidlet.upperCase(mapData.name);
            MainMidlet.smallFont.drawText(g, s, MainMidlet.offsetX + 64 - MainMidlet.smallFont.stringWidth(s) / 2, 14);
            if (mapIndex >= 0) {
                MainMidlet.drawSpriteClip(g, MainMidlet.iconSheet, MainMidlet.screenWidth / 2 - 5, 25, 106, 88, 13, 12);
            }
        }
        // Stars are drawn on every screen, over the background and map.
        MainMidlet.drawStars(g);

        // Screen 3 shows as many kodos as the chosen player count; the main menu always shows six.
        if (screenState == 3) {
            if (cheatEnabled) {
                MainMidlet.smallFont.drawText(g, lastDigit, MainMidlet.screenWidth - 15, 5);
            }
            playerCount = this.playerCount;
        } else {
            playerCount = 6;
        }

        // All 26 kodos are updated each frame on screens 0 and 3, from the highest index down, so
        // lower indexes are drawn on top.
        if ((screenState == 3) || (screenState == 0)) {
            for (int j = 25; j >= 0; j--) {
                if (j < playerCount) {
                    // An active kodo still parked past the right edge is moved onto it and given
                    // speed -5 so it walks in.
                    if (positions[j] > MainMidlet.screenWidth) {
                        positions[j] = MainMidlet.screenWidth;
                        velocities[j] = -5;
                    }
                }

                // offsets holds the vertical offset and bounce its speed. A positive offset means
                // the kodo has landed, so a new hop starts.
                if (offsets[j] > 0) {
                    // The hop speed grows with the index: j = 12 with a random value of 1 gives -5
                    // - 2 - 1 = -8. Each later frame adds 1 to bounce, so the kodo rises then
                    // falls until offsets is positive again.
                    bounce[j] = -5 - j / 6 - MainMidlet.randomRange(0, 2);
                    offsets[j] = 0;
                    int targetX;
                    // Spreads active kodos 40/playerCount pixels apart around offsetX + 54: with
                    // four players and offsetX 0 the targets are 34, 44, 54 and 64. Inactive kodos
                    // head 200 pixels past the right edge.
                    if (j < playerCount)
                        targetX = MainMidlet.offsetX + 64 - 10 + (40 * j - 20 * playerCount) / playerCount;
                    else
                        targetX = MainMidlet.screenWidth + 200;

                    int dist = targetX - positions[j];
                    int sign = dist > 0 ? 1 : -1;
                    // Speed grows with the square of the distance: 100 pixels gives 10000 / 8000 =
                    // 1 plus the random part. A distance of 0 counts as leftward.
                    velocities[j] = sign * (dist * dist / 8000 + MainMidlet.randomRange(1, 5));
                } else {
                    bounce[j]++;
                }
                positions[j] += velocities[j];
                offsets[j] += bounce[j];
                // Kodos at or past the right edge are moved but not drawn.
                if (positions[j] < MainMidlet.screenWidth) {
                    kodoSprite.setDirection(j);
                    kodoSprite.draw(g, tick, tick, positions[j], MainMidlet.screenHeight - 60 + offsets[j]);
                }
            }
        }

        // Picks the item to centre: the menu item, the player count minus one, or the selected
        // map.
        int index = 0;
        if (screenState == 0) {
            index = selectedItem;
        } else if (screenState == 3) {
            index = this.playerCount - 1;
        } else if ((screenState == 1) || (screenState == 2)) {
            index = selectedMap;
        }

        int menuItemCount = 0;
        // Screens 0, 1 and 2 wrap around; the player-count list stops at both ends.
        boolean isCircular = screenState != 3;
        int scrollRange = 0;
        // scrollRange is the length of the whole item strip in pixels.
        switch (screenState) {
            case 0:
                scrollRange = 5 * itemSpacing;
                break;
            case 1:
                menuItemCount = MainMidlet.loadSingleLevelCount();
                scrollRange = menuItemCount * itemSpacing;
                break;
            case 2:
                menuItemCount = validMapCount;
                scrollRange = menuItemCount * itemSpacing;
                break;
            case 3:
                scrollRange = 26 * itemSpacing;
        }

        int targetItemPos = index * itemSpacing;
        int scrollDiff = targetItemPos - scrollOffset;

        // Takes the shorter way around a wrapping list. With 5 items at 108 pixels (range 540),
        // moving from item 4 (offset 432) to item 0 gives -432, below -270, so the offset becomes
        // -108 and the strip scrolls forward 108 pixels to the wrapped copy.
        if (isCircular) {
            if (scrollDiff > scrollRange / 2) {
                scrollOffset += scrollRange;
                scrollDiff = targetItemPos - scrollOffset;
            } else if (scrollDiff < -scrollRange / 2) {
                scrollOffset -= scrollRange;
                scrollDiff = targetItemPos - scrollOffset;
            }
        }

        // Covers a quarter of the remaining distance per frame, at least one pixel: 100 pixels
        // moves 25, then 18 of the remaining 75, and the last steps move 1.
        if (scrollDiff != 0) {
            int step = scrollDiff / 4;

            if (step == 0) {
                step = scrollDiff < 0 ? -1 : 1;
            }

            scrollOffset += step;
        }

        if (screenState == 0) {
            // Item i sits at i * itemSpacing - scrollOffset; drawMenuItem adds the screen centre
            // and wraps it.
            drawMenuItem(g, "PLAY", -scrollOffset, isCircular, scrollRange, false);
            drawMenuItem(g, "DOWNLOAD", -scrollOffset + itemSpacing, isCircular, scrollRange, false);
            drawMenuItem(g, "HELP", -scrollOffset + 2 * itemSpacing, isCircular, scrollRange, false);
            drawMenuItem(g, "CREDITS", -scrollOffset + 3 * itemSpacing, isCircular, scrollRange, false);
            drawMenuItem(g, "SOUND: " + MainMidlet.soundModeNames[MainMidlet.soundMode], -scrollOffset + 4 * itemSpacing,
                    isCircular, scrollRange, false);
        } else if (screenState == 3) {
            // 26 entries in all; entries 2 to 26 also get the highlight icon.
            drawMenuItem(g, "1p- Practice", -scrollOffset, isCircular, scrollRange, false);

            for (int j = 2; j <= 26; j++) {
                drawMenuItem(g, j + "p- Multi", -scrollOffset + (j - 1) * itemSpacing, isCircular, scrollRange,true);
            }
        } else if (screenState == 1) {
            // Labels read position/count, counting from 1.
            for (int j = 0; j < menuItemCount; j++) {
                drawMenuItem(g, (j + 1) + "/" + menuItemCount, -scrollOffset + j * itemSpacing, isCircular,
                        scrollRange, false);
            }
        } else if (screenState == 2) {
            int mapCount = validMapCount;
            for (int j = 0; j < mapCount; j++) {
                drawMenuItem(g, (j + 1) + "/" + mapCount, -scrollOffset + j * itemSpacing, isCircular,scrollRange, false);
            }
        }

        // Arrows spread apart while the strip is scrolling: a remaining distance of 108 gives 3
        // pixels, capped at 10.
        int arrowScrollWobble = Math.min(10, Math.abs(scrollDiff / 35));

        int x = MainMidlet.screenWidth / 2 - 50;
        int y = MainMidlet.screenHeight - 52 - arrowScrollWobble;

        // The non-wrapping player-count list hides the previous arrow at 1 and the next arrow at
        // 26.
        if ((screenState != 3) || (this.playerCount > 1)) {
        	// Previous-item arrow
            MainMidlet.drawSpriteClip(g, MainMidlet.iconSheet, x, y, 120, 0, 9, 19);
        }

        x = MainMidlet.screenWidth / 2 + 40;
        y = MainMidlet.screenHeight - 28 + arrowScrollWobble;

        if ((screenState != 3) || (this.playerCount < 26)) {
        	// Next-item arrow
            MainMidlet.drawSpriteClip(g, MainMidlet.iconSheet, x, y, 121, 66, 9, 19);
        }

        if (screenState == 0) {
            MainMidlet.drawBottomLeftLabel(g, "SELECT");
            MainMidlet.drawBottomRightLabel(g, "QUIT");
        } else {
            MainMidlet.drawBottomLeftLabel(g, "SELECT");
            MainMidlet.drawBottomRightLabel(g, "BACK");
        }
        MainMidlet.drawBorder(g);
    }

    /**
     * Loops until running is cleared: blocks while paused, requests a throttled repaint, sleeps 50
     * ms on screens 0 and 3 or 100 ms on the map screens, then advances tick. Sounds are paused
     * once the loop ends.
     */
    public void run() {
        while (running) {
            if (paused) {
                synchronized (this) {
                    try {
                        // Rechecks paused after each wake-up; paint clears it and calls notifyAll.
                        // An InterruptedException ends the wait early.
                        while (paused)
                            wait();
                    } catch (InterruptedException exc) {
                    }
                }
            }

            MainMidlet.repaintThrottled(this);

            int waitDelay = 50;
            if ((screenState == 0) || (screenState == 3)) {
                waitDelay = 50;
            } else {
                waitDelay = 100;
            }
            try {
                Thread.sleep(waitDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            tick++;
        }
        MainMidlet.pauseSounds();
    }

    /**
     * Keys -7, -6/-5 and the direction keys are the ones acted on; others only feed the cheat and
     * digit checks below.
     */
    public void handleKey(int keyCode, boolean repeated) {
        // Goes back one screen: 3 to 0, 1 and 2 to 3; on the main menu it stops the loop and
        // closes the app.
        if (keyCode == -7) {
            if (screenState == 0) {
                running = false;
                MainMidlet.instance.destroyApp(true);
                MainMidlet.instance.notifyDestroyed();
            } else if (screenState == 3) {
                screenState = 0;
            } else if (screenState == 1) {
                screenState = 3;
            } else if (screenState == 2) {
                screenState = 3;
            }
            return;
        }
        // Direction keys also feed the cheat buffer before their normal handling below.
        if (keyCode == -3)
            cheatBuffer += "L";
        if (keyCode == -4)
            cheatBuffer += "R";
        if (keyCode == -1)
            cheatBuffer += "U";
        if (keyCode == -2)
            cheatBuffer += "D";

        // Keeps only the last eight letters so the sequence can match after any earlier presses.
        if (cheatBuffer.length() > "UUDDLRLR".length()) {
            cheatBuffer = cheatBuffer.substring(cheatBuffer.length() - "UUDDLRLR".length());
        }

        if (cheatBuffer.equals("UUDDLRLR")) {
            cheatEnabled = true;
        }

        // The keys map to 0 to 6 by their order, not their face value: KEY_NUM3 gives 2 and
        // KEY_POUND gives 6.
        if (keyCode == Canvas.KEY_NUM0)
            lastDigit = 0;
        if (keyCode == Canvas.KEY_NUM1)
            lastDigit = 1;
        if (keyCode == Canvas.KEY_NUM3)
            lastDigit = 2;
        if (keyCode == Canvas.KEY_NUM7)
            lastDigit = 3;
        if (keyCode == Canvas.KEY_NUM9)
            lastDigit = 4;
        if (keyCode == Canvas.KEY_STAR)
            lastDigit = 5;
        if (keyCode == Canvas.KEY_POUND)
            lastDigit = 6;
        // Confirm key. On the main menu items 1 to 3 record the press time on the listener and
        // open another screen, item 4 cycles the sound mode 0, 1, 2, 0, and item 0 opens the
        // player-count screen.
        if ((keyCode == -6) || (keyCode == -5)) {
            if (screenState == 0) {
                switch (selectedItem) {
                case 1:
                    commandListener.lastPressTime = System.currentTimeMillis();
                    MainMidlet.setScreen(commandListener.screen);
                    commandListener.execute();
                    break;
                case 2:
                    commandListener.lastPressTime = System.currentTimeMillis();
                    MainMidlet.setScreen(createHelpForm());
                    break;
                case 3:
                    commandListener.lastPressTime = System.currentTimeMillis();
                    MainMidlet.setScreen(createCreditsForm());
                    break;
                case 4:
                    MainMidlet.setSoundMode((MainMidlet.soundMode + 1) % 3);
                    if (MainMidlet.soundMode == 0) {
                        MainMidlet.playSound(3);
                        MainMidlet.setSoundVolume(3, 100);
                    }
                    break;
                case 0:
                    screenState = 3;
                    playerCount = 4;
                }
            } else if (screenState == 3) {
                // One player goes to the single-player map list; more players go to the
                // multiplayer list filtered by count.
                if (this.playerCount == 1) {
                    screenState = 1;
                    selectedMap = 0;
                    scrollOffset = 0;
                    try {
                        buildSprites();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                } else {
                    screenState = 2;
                    selectedMap = 0;
                    scrollOffset = 0;

                    // Only maps with at least playerCount entries in startX are listed,
                    // since buildSprites reads one start position per player from them. Built-in
                    // maps come first, then created maps offset by multiLevels.length: with 6
                    // built-in maps, created map 2 becomes 8.
                    validMapCount = 0;
                    System.out.println("checking maps");
                    for (int i = 0; i < MainMidlet.multiLevels.length; i++) {
                        System.out.println(i);
                        if (MainMidlet.multiLevels[i].data().startX.length >= playerCount) {
                            validMapIndices[validMapCount] = i;
                            validMapCount++;
                        }
                    }
                    
                    // Created maps are the total count minus the built-in ones, each read through
                    // createMultiLevel.
                    int downloadedMapCount = MainMidlet.loadMultiLevelCount() - MainMidlet.multiLevels.length;
                    System.out.println("checking downloaded maps: " + downloadedMapCount);
                    for (int i = 0; i < downloadedMapCount; i++) {
                        System.out.println(i);
                        if (MainMidlet.createMultiLevel(i).data().startX.length >= playerCount) {
                            System.out.println("valid");
                            validMapIndices[validMapCount] = MainMidlet.multiLevels.length + i;
                            validMapCount++;
                        }
                    }

                    buildSprites();
                }
            } else if (screenState == 1) {
                // The loop is stopped before the menu is replaced by the game board.
                running = false;
                MapEntry level = null;
                int mapIndex = selectedMap - (MainMidlet.unlockedLevel + 1);
                if (mapIndex >= 0) {
                    level = MainMidlet.createSingleLevel(mapIndex);
                } else {
                    level = MainMidlet.singleLevels[selectedMap];
                }
                MainMidlet.setScreen(new Board(level));
            } else if (screenState == 2) {
                running = false;
                DownloadedMap mapEntry = null;
                int mapIndex = validMapIndices[selectedMap] - MainMidlet.multiLevels.length;
                if (mapIndex >= 0) {
                    mapEntry = MainMidlet.createMultiLevel(mapIndex);
                } else {
                    mapEntry = MainMidlet.multiLevels[validMapIndices[selectedMap]];
                }
                MapBoard board;

                // With the cheat on, lastDigit takes that many places from playerCount: 4 players
                // and lastDigit 3 give MapBoard(1, 3, ...), while lastDigit 6 exceeds 4 and gives
                // MapBoard(0, 4, ...). Without it all players go in the first argument.
                if (cheatEnabled) {
                    if (lastDigit > playerCount) {
                        board = new MapBoard(0, playerCount, mapEntry);
                    } else {
                        board = new MapBoard(playerCount - lastDigit, lastDigit, mapEntry);
                    }
                } else {
                    board = new MapBoard(playerCount, 0, mapEntry);
                }

                MainMidlet.setScreen(board);
            }
        } else if ((keyCode == -4) || (keyCode == -2)) {
            if (screenState == 0) {
                int menuItemCount = 5;
                selectedItem = (selectedItem + 1) % menuItemCount;
            } else if (screenState == 3) {
                playerCount = MainMidlet.clamp(playerCount + 1, 1, 26);
            } else if (screenState == 1) {
                int mapCount = MainMidlet.loadSingleLevelCount();
                // With zero or one map nothing changes, so the preview is not rebuilt.
                if (mapCount <= 1)
                    return;
                selectedMap = (selectedMap + 1) % mapCount;
                buildSprites();
            } else if (screenState == 2) {
                int mapCount = validMapCount;
                // As on screen 1: the modulo needs at least one map.
                if (mapCount <= 1)
                    return;
                selectedMap = (selectedMap + 1) % mapCount;
                buildSprites();
            }
        } else if ((keyCode == -3) || (keyCode == -1)) {
            if (screenState == 0) {
                int menuItemCount = 5;
                selectedItem = (selectedItem - 1 + menuItemCount) % menuItemCount;
            } else if (screenState == 3) {
                playerCount = MainMidlet.clamp(playerCount - 1, 1, 26);
            } else if (screenState == 1) {
                int mapCount = MainMidlet.loadSingleLevelCount();
                if (mapCount <= 1)
                    return;
                selectedMap = (selectedMap - 1 + mapCount) % mapCount;
                buildSprites();
            } else if (screenState == 2) {
                int mapCount = validMapCount;
                if (mapCount <= 1)
                    return;
                selectedMap = (selectedMap - 1 + mapCount) % mapCount;
                buildSprites();
            }
        }
    }

    /**
     * Rebuilds the preview sprites for selectedMap on the current screen. On screen 1 it also sets
     * recordText to the formatted record time of that map.
     */
    private void buildSprites() {
        if (screenState == 1) {
            int loadLevel = selectedMap - (MainMidlet.unlockedLevel + 1);
            MapData2 v;
            if (loadLevel >= 0) {
                v = MainMidlet.createSingleLevel(loadLevel).data();
                // Created levels look up their record by level name; built-in ones by index.
                recordText = MainMidlet.formatTime(MainMidlet.syncRecordTime(0, MainMidlet.createSingleLevel(loadLevel).name, 0x2000000));
            } else {
                v = MainMidlet.singleLevels[selectedMap].data();
                System.out.println("GOC 3 sps " + v);
                recordText = MainMidlet.formatTime(MainMidlet.syncRecordTime(selectedMap, null, 0x2000000));
            }

            // Clears the old preview, then adds the start piece, goal token, enemies, movers,
            // markers and the three groups of rotors and switches.
            sprites.clear();

            Tile sp = new WalkingPiece(0);
            sp.visible = true;
            sp.x = v.startX;
            sp.y = v.startY;
            sprites.add(sp);

            sp = new TokenTile();
            sp.visible = true;
            sp.x = v.goalX;
            sp.y = v.goalY;
            sprites.add(sp);

            for (int i = 0; i < v.enemyX.length; i++) {
                EnemySprite enemy = new EnemySprite(true);
                enemy.visible = true;
                enemy.x = v.enemyX[i];
                enemy.y = v.enemyY[i];
                // The enemy's flipped flag comes from enemyActive.
                enemy.flipped = v.enemyActive[i];
                sprites.add(enemy);
            }

            for (int i = 0; i < v.moverX.length; i++) {
                EnemySprite enemy = new EnemySprite(false);
                enemy.visible = true;
                enemy.x = v.moverX[i];
                enemy.y = v.moverY[i];
                enemy.flipped = false;
                enemy.moving = v.moverAlternate[i];
                sprites.add(enemy);
            }

            for (int i = 0; i < v.markerX.length; i++) {
                sp = new BadgeSprite();
                sp.visible = true;
                sp.x = v.markerX[i];
                sp.y = v.markerY[i];
                sprites.add(sp);
            }

            // Rotors and switches come in three groups; the group index is passed to each
            // constructor.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < v.rotorX[i].length; j++) {
                    ArrowSprite tile = new ArrowSprite(i);
                    tile.visible = true;
                    tile.x = v.rotorX[i][j];
                    tile.y = v.rotorY[i][j];
                    sprites.add(tile);
                    tile.direction = v.rotorSolid[i][j];
                }

                for (int j = 0; j < v.switchX[i].length; j++) {
                    ToggleTile tile = new ToggleTile(i);
                    tile.visible = true;
                    tile.x = v.switchX[i][j];
                    tile.y = v.switchY[i][j];
                    tile.lit = v.switchLatching[i][j];
                    sprites.add(tile);
                }
            }
        } else if (screenState == 2) {
            int mapIndex = validMapIndices[selectedMap] - MainMidlet.multiLevels.length;
            MapData v;
            if (mapIndex >= 0)
                v = MainMidlet.createMultiLevel(mapIndex).data();
            else
                v = MainMidlet.multiLevels[validMapIndices[selectedMap]].data();

            sprites.clear();

            // Player i starts at (startX[i], startY[i]). The filtering in handleKey
            // normally guarantees enough entries.
            if (playerCount <= v.startX.length) {
                for (int i = 0; i < playerCount; i++) {
                    // Each player gets its own WalkingPiece index, matching its start position
                    // index.
                    Tile sprite = new WalkingPiece(i);
                    sprite.x = v.startX[i];
                    sprite.y = v.startY[i];
                    sprite.visible = true;
                    sprites.add(sprite);
                }

                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < v.rotorX[i].length; j++) {
                        ArrowSprite arrow = new ArrowSprite(i);
                        arrow.visible = true;
                        arrow.x = v.rotorX[i][j];
                        arrow.y = v.rotorY[i][j];
                        sprites.add(arrow);
                        arrow.direction = v.rotorSolid[i][j];
                    }

                    for (int j = 0; j < v.switchX[i].length; j++) {
                        ToggleTile toggle = new ToggleTile(i);
                        toggle.visible = true;
                        toggle.x = v.switchX[i][j];
                        toggle.y = v.switchY[i][j];
                        toggle.lit = v.switchLatching[i][j];
                        sprites.add(toggle);
                    }
                }
            }
        }
    }

    /**
     * Each of the n passes draws every line from the fixed point (width/2 - 40, height - 30) to
     * its endpoint, then moves each endpoint one pixel clockwise along the border. The turn checks
     * compare for equality, so they rely on endpoints starting on the border and moving one pixel
     * at a time.
     */
    public void drawWaves(Graphics g, int n) {
        for (int pass = 0; pass < n; pass++) {
            for (int i = 0; i < waveX.length; i++) {
                g.setColor(waveColors[i & 1]);
                g.drawLine(MainMidlet.screenWidth / 2 - 40, MainMidlet.screenHeight - 30, waveX[i], waveY[i]);

                switch (waveDirection[i]) {
                    case 0 :
                        waveY[i]--;
                        if (waveY[i] == 0)
                            waveDirection[i] = 1;
                        break;
                    case 1 :
                        waveX[i]++;
                        if (waveX[i] == MainMidlet.screenWidth - 1)
                            waveDirection[i] = 2;
                        break;
                    case 2 :
                        waveY[i]++;
                        if (waveY[i] == MainMidlet.screenHeight - 1)
                            waveDirection[i] = 3;
                        break;
                    case 3 :
                        waveX[i]--;
                        if (waveX[i] == 0)
                            waveDirection[i] = 0;
                }
            }
        }
    }

    /**
     * Pauses sounds and sets paused; run then waits at the top of its next loop until paint clears
     * the flag.
     */
    public void hideNotify() {
        System.out.println("---HideNotify!---");
        MainMidlet.pauseSounds();
        paused = true;
    }

    /**
     * Builds the credits form from label and text pairs, adding one StringItem per pair; its Back
     * command goes to commandListener.
     */
    public Form createCreditsForm() {
        Form helpForm = new Form("Credits");
        helpForm.setCommandListener(commandListener);
        helpForm.addCommand(new Command("Back", Command.BACK, 1));
        String[] credits = {"GAME DESIGN","\nAnn Example, Ben Sample\n\n",
        					"PROGRAMMING","\nCarl Demo\n\n",
        					"GRAPHICS","\nDora Mock\n\n",
        					"SOUND & MUSIC","\nErik Stub\n\n",
        					"MAP DESIGN","\nFrida Fake, Gus Dummy, Hilda Test\n\n",
        					"SPECIAL THANKS TO","\nIvan Proxy, Jane Filler, Karl Blank\n\n",
        					"V 1.0","\nBuild 13592\n\n"};
        for (int i = 0; i < credits.length; i = i + 2)
        	helpForm.append(new StringItem(credits[i], credits[i+1]));
        return helpForm;
    }

    /**
     * Builds the help form with one text item per game mode; its Back command goes to
     * commandListener.
     */
    public Form createHelpForm() {
        Form helpForm = new Form("Help");
        helpForm.setCommandListener(commandListener);
        helpForm.addCommand(new Command("Back", Command.BACK, 1));
        helpForm.append(
        		new StringItem(
        				"SINGLE PLAYER KODO",
        		"\nSteer your Kodo by pressing any button when the arrow is " +
        		"in the desired direction. Tap the button repeatedly to move " +
        		"straight quickly. Avoid hostile kodos. Red kodos can be eaten. " +
        		"Avoid moving spikes. The pole marks the exit."));
        helpForm.append(
        		new StringItem(
        				"MULTIPLAYER KODO",
        		"\nEat your opponents. Stay alive."));
        return helpForm;
    }

    /**
     * Key releases are ignored on this menu.
     */
    public void handleKeyRelease(int keyCode) {
    }

	/**
	 * Draws one 100x21 menu box with its centre offset xPos from the screen centre. With wrap on
	 * it moves the box by one scrollRange when it falls past either end: at width 240 with range
	 * 540, xPos -432 gives -362, which becomes 178 and is drawn.
	 */
	public static void drawMenuItem(Graphics g, String title, int xPos, boolean wrap, int scrollRange, boolean highlight)
	{
		// Setup some vars
		int itemY = MainMidlet.screenHeight - 40;
		// Subtracting 50, half the box width, centres an item whose xPos is 0.
		int xx = xPos+MainMidlet.screenWidth/2-50;
		if (wrap) {
			// Wrap items around both ends of the list
			if (xx < -100) {
				xx += scrollRange;
			}
			if (xx > MainMidlet.screenWidth) {
				xx -= scrollRange;
			}
		}

		// Do not bother drawing if not needed
		if (xx>MainMidlet.screenWidth || xx<-100)
			return;
		
		// Draw menu item background
		MainMidlet.drawSpriteClip(g, MainMidlet.iconSheet, xx, itemY, 0, 60, 100, 21);
		
		// If highlighted, draw an icon next to it
		if (highlight) {
			// The highlight icon sits near the right end of the box, rising 9 pixels above it.
			MainMidlet.drawSpriteClip(g, MainMidlet.iconSheet, xx + 65, itemY - 9, 100, 66, 21, 22);
		}
		// Draw menu item text
		MainMidlet.font.drawText(g, title, xx+4, itemY + 10);
	}
	
}
