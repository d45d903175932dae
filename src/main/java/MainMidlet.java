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

/*
 * Main MIDlet class. Provides the entry point and global settings,
 * resources and services. This class uses no canvas of
 * its own, only initializing and switching between the sub-canvases.
 */
public class MainMidlet extends MIDlet implements Runnable {
    // The sprite sheet used for UI elements
    public static Image uiSheet;
    
    // The sprite sheet used for small images and icons
    public static Image iconSheet;
    
    // Initialization flags
    public boolean started;
    public boolean running;
    
    // static reference to the MIDlet
    public static MainMidlet instance;
    
    // File names for the sound effects and background music
    public final static String[] soundFiles = new String[]  { "0.amr", "1.amr", "2.amr", "k.mid" };
        
    // Sound effects and background music
    public static SoundPlayer[] sounds = new SoundPlayer[soundFiles.length];
    // Sound state
    public static boolean soundMuted = false;

    // Screen resolution
    public static int screenWidth;
    public static int screenHeight;
    
    // Screen offset for centering elements
    public static int offsetX;
    public static int offsetY;

    // Piece image
    public static Image pieceImage;
    
    // Game fonts
    public static BitmapFont font, smallFont;
    
    // Local level lists for single player and multi player
    public static MapEntry[] singleLevels;
    public static DownloadedMap[] multiLevels;
    
    // The furthest unlocked level in single player
    public static int unlockedLevel;
    
    // Offsets for the four directions in the game
    public final static int dirX[] = { -1, 0, 1, 0 };
    /**
     * Index d and (d + 2) % 4 are opposite directions. The index is the same one used by dirX.
     */
    public final static int dirY[] = { 0, 1, 0, -1 };
    
    // "READY", "SET", "GO"
    public static String[] countdownWords = { "READY", "SET", "GO" };
    
    // RNG for game use
    public static Random random = new Random();
    
    // Cached count of the single player levels downloaded record store
    public static int singleCount = -1;
    
    // Cache of level titles for single player downloaded levels
    public static String[] singleNames;
    
    // Cached count of the multi player levels downloaded record store
    public static int multiCount = -1;
    
    // Cache of level titles for multi player downloaded levels
    public static String[] multiNames;
    
    // Last system time when serviceRepaints was forced by repaintThrottled()
    public static long lastRepaintTime = 0;
    
    // Sound effect setting names
    public static String[] soundModeNames = { "ON", "ONLY FX", "OFF" };
    // Current setting
    public static int soundMode = 0;
    
    // Snow flake positions and speeds
    public static int[] starX, starY, starSpeed;  // Star animation
    public static int starDrift;  // Star drift for the natural snow drift look
    
    public static boolean winterMode = false;

    // Worker thread related fields
    public static boolean exiting;
    public static Vector pendingTasks = new Vector();
    
    // The three background images plus their base colors. The same index is used
    // to retrieve the color and pick the correct image.
    public static int[] bgColors = { 0xFAD9D1, 0xF3E5DF, 0xD7DAD5 };
    public static Image[] bgImages = new Image[bgColors.length];

    static{
        // A failure stops the loop and leaves that slot and all later ones null.
        try{
            for(int i = 0; i < bgColors.length; i++){
                bgImages[i] = Image.createImage("/bg" + (i + 1) + ".png");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    } 

    
    /*
     * Lifecycle methods
     */
    
    public void startApp() throws MIDletStateChangeException {
        // Only a resume reaches this branch, and it restores the mute of the sound mode.
        if (started) {
            setSoundMuted(soundMode == 2);
        } else {
            // Activate winter mode (falling snow) from late November to January
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            int month = c.get(Calendar.MONTH);
            // Calendar.MONTH is zero-based, so the named constants are used. The snow period runs
            // from the 21st of November through the end of January.
            if((month == Calendar.NOVEMBER && c.get(Calendar.DAY_OF_MONTH) > 20)
            || month == Calendar.DECEMBER || month == Calendar.JANUARY){
                winterMode = true;
            }
            if (!started) {
                started = true;
                instance = this;
                // The rest of the start-up runs on a worker thread so startApp returns at once.
                postTask(this);
            }
        }
    }

    // Main initialization thread
    public void run() {
        running = true;
        SplashCanvas splashCanvas = new SplashCanvas();
        setScreen(splashCanvas);
        // Forces the splash to paint before the slow level loading starts.
        splashCanvas.serviceRepaints();
        postTask(splashCanvas);

        loadLevels();
        
        // Wait for the splash screen to finish loading
        synchronized(splashCanvas.lock){
            // Blocks until the splash canvas notifies its lock. loadLevels has already finished by
            // then.
            try { splashCanvas.lock.wait(); } catch (InterruptedException e) { }
        }
        
        running = false;
        
        // Allow splash screen graphics to be garbage collected
        splashCanvas.splashImage = null;
        // Clears the splash images so they can be garbage collected.
        splashCanvas.gameOverImage = null;
        
        splashCanvas = null;
        
        // Image.createImage needs positive sizes, so the screen size must be set before this
        // point.
        HeightGrid.buffer = Image.createImage(screenWidth, screenHeight);
        setScreen(new GameMenu());
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        System.out.println("DESTROY");
        // Sounds are stopped before the workers are asked to end.
        releaseSounds();
        stopTasks();
    }
    
    
    /*
     * Sound effect
     */
    
    /*
     * Loads all sounds into memory.
     */
    public static void loadSounds() {
        for (int i = 0; i < soundFiles.length; i++) {
            try {
                // A missing resource leaves its slot null. Every sound method skips null slots.
                InputStream t = new Object().getClass().getResourceAsStream("/" + soundFiles[i]);
                if (t != null) {
                    System.out.println("Loading " + i);
                    // MIDI files are given an explicit content type. The other files use the
                    // two-argument constructor.
                    if (soundFiles[i].endsWith(".mid")) {
                        sounds[i] = new SoundPlayer(t, 0L, "audio/midi");
                    } else {
                        sounds[i] = new SoundPlayer(t, 0L);
                    }
                }
            } catch (Exception e) {
                System.out.println("ERROR - Could not load sound: " + soundFiles[i]);
                e.printStackTrace();
            }
        }
    }

    /*
     * Frees sound related resources.
     */
    public static void releaseSounds() {
        pauseSounds();
        SoundPlayer.clearPending();
    }

    /*
     * Plays the specified sound.
     * @param idx The sound index according to the soundFiles array.
     */
    public static void playSound(int idx) {
        if (soundMuted) {
            return;
        }

        if (sounds[idx] == null) {
            return;
        }

        try {
            sounds[idx].play();
        } catch (Exception e) {
        }
    }
    
    /*
     * Passes the volume to the specified sound, if it is loaded.
     */
    public static boolean setSoundVolume(int idx, int vol){
        if (sounds[idx] != null) {
            return sounds[idx].setVolume(vol);
        }
        return false;
    }
    
    public static void setSoundMuted(boolean muted) {
        soundMuted = muted;
        if (soundMuted) {
            pauseSounds();
        }
    }

    /*
     * Stops sound effect without destroying the player, for temporary use
     */
    public static void pauseSounds() {
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                // Each player gets its own try, so one failing player does not stop the others
                // from being stopped.
                try {
                    sounds[i].stop();
                } catch (Exception e) {
                    System.out.println("Sound Exception!!!");
                    e.printStackTrace();
                }
            }
        }
    }

    
    /*
     * Graphics functions
     */
    
    /*
     * Draws a piece of an image. The position is where the specified clipping
     * rectangle will end up on the Graphics object.
     */
    public static void drawSpriteClip(Graphics graphics, Image image, int x, int y, int clipx, int clipy, int clipw, int cliph) {
        // The clip is left set after drawing. Anything drawn later must set its own clip, as
        // drawBackground does.
        graphics.setClip(x, y, clipw, cliph);
        // The image is shifted so the source pixel (clipx, clipy) lands on (x, y). For example,
        // clipx 108 puts the image at x - 108.
        graphics.drawImage(image, x - clipx, y - clipy, Graphics.TOP | Graphics.LEFT);
    }

    /*
     * Map management
     */

    /*
     * Loads the maps for single player and multi player from file. Each map
     * takes two lines in the file: its title and its map data.
     */
    public static void loadLevels(){
        try{
            pieceImage = Image.createImage("/a.png");
        
            try{
                // The resource is buffered whole so the same bytes can be read twice, once to
                // count the entries and once to build them.
                DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/maps/single.txt"));
                ByteArrayOutputStream bis;
                // Read the whole resource into memory
                {
                    int c = 0;
                    bis = new ByteArrayOutputStream(500);
                    do {
                        byte[] buf = new byte[200];
                        c = dis.read(buf, 0, buf.length);
                        if (c > 0) {
                            bis.write(buf, 0, c);
                        }
                    } while (c > 0);
                    dis.close();
                }

                // Read the number of levels from the file
                ByteArrayInputStream bis2 = new ByteArrayInputStream(bis.toByteArray());
                int entries = 0;
                // Levels come in title/map line pairs. A trailing title with no map line is not
                // counted and is never parsed.
                while(readLine(bis2) != null && readLine(bis2) != null){
                    entries++;
                }
                bis2.close();

                // Load the levels into the array
                singleLevels = new MapEntry[entries];
                bis2 = new ByteArrayInputStream(bis.toByteArray());
                for(int i = 0; i < singleLevels.length; i++){
                    // Read the level info
                    String title = readLine(bis2);
                    String map = readLine(bis2);
                    // Pass it to the constructor to decode the map, etc
                    singleLevels[i] = new MapEntry(i, title, map);
                }
                bis2.close();
            }catch(IOException e){
                // Without the single player levels the game cannot go on, so the MIDlet ends. A
                // failure in the multi player file below is only logged.
                instance.notifyDestroyed();
            }


            try{
                DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/maps/multi.txt"));
                ByteArrayOutputStream bis;
                // Read the whole resource into memory
                {
                    int c = 0;
                    bis = new ByteArrayOutputStream(500);
                    do {
                        byte[] buf = new byte[200];
                        c = dis.read(buf, 0, buf.length);
                        if (c > 0) {
                            bis.write(buf, 0, c);
                        }
                    } while (c > 0);
                    dis.close();
                }

                // Read the number of levels from the file
                ByteArrayInputStream bis2 = new ByteArrayInputStream(bis.toByteArray());
                int entries = 0;
                while(readLine(bis2) != null && readLine(bis2) != null){
                    entries++;
                }
                bis2.close();

                // Load the levels into the array
                multiLevels = new DownloadedMap[entries];
                bis2 = new ByteArrayInputStream(bis.toByteArray());
                for(int i = 0; i < multiLevels.length; i++){
                    // Read the level info and pass it to the constructor to
                    // decode the map, etc.
                    multiLevels[i] = new DownloadedMap(readLine(bis2), readLine(bis2), false);
                }
                bis2.close();
            }catch(IOException e){
                e.printStackTrace();
            }


            // Is this the first time the game is played, or the data wiped? Then
            // unlock the first level in single player
            unlockedLevel = 0;
            try{
                RecordStore recordStore = RecordStore.openRecordStore("unlocked", true);
                if(recordStore.getNumRecords() > 0){
                    byte[] unlockedArr = recordStore.getRecord(1);
                    unlockedLevel = unlockedArr[0];
                    // singleLevels must already be loaded here. The stored value is capped to the
                    // last packaged level index.
                    if(unlockedLevel + 1 > singleLevels.length){
                        unlockedLevel = singleLevels.length - 1;
                    }
                }
                recordStore.closeRecordStore();
            }catch (RecordStoreException e) {
                e.printStackTrace();
            }

            try{
                RecordStore recordStore = RecordStore.openRecordStore("sound", true);
                if(recordStore.getNumRecords() > 0){
                    byte[] soundArr = recordStore.getRecord(1);
                    soundMode = soundArr[0];
                }
                recordStore.closeRecordStore();

                // Re-applies the loaded mode to the mute state and writes it back. A fresh store
                // ends up with mode 0.
                setSoundMode(soundMode);
            }catch (RecordStoreException e) {
                e.printStackTrace();
            }
        
        }catch(IOException e){
            e.printStackTrace();
        }
    }
    
    /*
     * Screen resolution initialization.
     */
    public static void setScreenSize(int width, int height){
        screenWidth = width;
        screenHeight = height;
        // Centers a 128-pixel area. For a 240x320 screen this gives offsetX 56 and offsetY 96.
        offsetX = screenWidth / 2 - 64;
        offsetY = screenHeight / 2 - 64;
    }
    
    /*
     * Saves the highest reached single player level to record storage
     */
    public static void saveUnlockedLevel(){
        try{
            RecordStore recordStore = RecordStore.openRecordStore("unlocked", true);
            byte[] unlockedArr = new byte[1];
            unlockedArr[0] = (byte)unlockedLevel;
            if(recordStore.getNumRecords() == 0){
                recordStore.addRecord(unlockedArr, 0, unlockedArr.length);
            }else{
                recordStore.setRecord(1, unlockedArr, 0, unlockedArr.length);
            }
            recordStore.closeRecordStore();
        }catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
    
    
    /*
     * Utility methods
     */

    public static int randomRange(int min, int max){
        // Both bounds are inclusive. For example, randomRange(2, 4) takes the value modulo 3 and
        // gives 2, 3 or 4.
        return min + Math.abs(random.nextInt()) % (1 + max - min);
    }
    
    // Reads a single line from a ByteArrayInputStream, ignoring empty lines
    public static String readLine(ByteArrayInputStream bis) {
        // Read a line, trim linefeeds
        StringBuffer str = new StringBuffer();
        // Leading CR and LF bytes are skipped, so blank lines never come back as lines. null is
        // returned only when nothing but line ends remains.
        int c;
        do {
            c = bis.read();
            if (c == -1) {
                return null;
            }
        } while (c == '\n' || c == '\r');

        // Read the rest of the line
        do {
            // The last line is returned even without a trailing line end. Each byte becomes one
            // char, with no charset decoding.
            str.append((char) c);
            c = bis.read();
        } while (c != -1 && c != '\r' && c != '\n');
        
        return str.toString();
    }

    /*
     * Draws one of four direction arrows, offset from the given position.
     * @param cmdId The arrow type to draw (0 to 3).
     */
    public static void drawDirectionArrow(Graphics graphics, int x, int y, int cmdId){
        // Any cmdId outside 0 to 3 draws nothing.
        switch(cmdId){
            case 0: drawSpriteClip(graphics, iconSheet, x + 15, y - 5, 108, 101, 9, 7); break;
            case 1: drawSpriteClip(graphics, iconSheet, x + 12, y + 4, 89, 101, 10, 7); break;
            case 2: drawSpriteClip(graphics, iconSheet, x - 0, y + 3, 80, 101, 9, 7); break;
            case 3: drawSpriteClip(graphics, iconSheet, x - 0, y - 4, 99, 101, 9, 7); break;
        }
    }
    
    /*
     * Converts a string to upper case.
     */
    public static String upperCase(String str){
        return str.toUpperCase();
    }
    
    /*
     * The length bar, used in several places on the screen. The x,y coordinates
     * refer to its top left corner.
     * @param lengthbarlength The number of center tile repetitions. The total
     * length of the bar will thus be prefix+center+suffix.
     */
    public static void drawLengthBar(Graphics graphics, int x, int y, int lengthbarlength){
        // Prefix
        drawSpriteClip(graphics, MainMidlet.iconSheet, x, y, 59, 81, 16, 14);
        // The prefix is 16 pixels wide but the position advances only 15, so the next piece
        // overlaps it by one pixel. The whole bar is 30 + 11 * n pixels, or 63 for n = 3.
        x += 15;
        // Middle part repetitions
        for(int i = 0; i < lengthbarlength; i++){
            drawSpriteClip(graphics, MainMidlet.iconSheet, x, y, 75, 81, 11, 14);
            x += 11;
        }
        
        // Suffix tile
        drawSpriteClip(graphics, MainMidlet.iconSheet, x, y, 40, 42, 15, 14);
    }
    
    /*
     * Borders are drawn on most screens in the game, using several prefabricated
     * sprite tiles from a sprite sheet. The corner line pieces are 52 pixels
     * long; the space between them is filled with 42 pixel tiles.
     */
    public static void drawBorder(Graphics graphics){
        // How much do we have to fill between the corner pieces?
        int horizontalFillLength = screenHeight - 52 * 2;
        int verticalFillLength = screenWidth - 52 * 2;

        int tileLength = 42;
        // Rounds up so the gap is fully covered. For example, a height of 320 gives a fill of 216
        // and 6 tiles at y = 42, 84 and so on. Tiles running past the gap are covered by the
        // corner pieces drawn afterwards.
        int lengthA = (horizontalFillLength + tileLength - 1) / tileLength;
        int lengthB = (verticalFillLength + tileLength - 1) / tileLength;

        // Draw the left and right panels
        for(int i = 0; i < lengthA; i++){
            int y = (i + 1) * tileLength;
            // left
            drawSpriteClip(graphics, uiSheet, 0, y, 15, 0, 3, 42);
            // right
            int x = screenWidth - 3;
            drawSpriteClip(graphics, uiSheet, x, y, 12, 0, 3, 42);
        }
        
        // Draw the top and bottom panels    
        for(int i = 0; i < lengthB; i++){
            int x = (i + 1) * tileLength;
            // top
            drawSpriteClip(graphics, uiSheet, x, 0, 18, 8, 42, 3);
            // bottom
            int y = screenHeight - 3;
            drawSpriteClip(graphics, uiSheet, x, y, 18, 5, 42, 3);
        }

        // Draw the corners
        // top left
        drawSpriteClip(graphics, uiSheet, 0, 0, 23, 0, 5, 5);
        // top right
        int x = screenWidth - 5;
        drawSpriteClip(graphics, uiSheet, x, 0, 28, 0, 5, 5);
        // bottom left
        int y = screenHeight - 5;
        drawSpriteClip(graphics, uiSheet, 0, y, 18, 0, 5, 5);
        // bottom right
        x = screenWidth - 5;
        y = screenHeight - 5;
        drawSpriteClip(graphics, uiSheet, x, y, 33, 0, 5, 5);

        // Thin horizontal lines
        drawSpriteClip(graphics, uiSheet, 5, 0, 12, 45, 52, 3);
        x = screenWidth - 3 - 52;
        drawSpriteClip(graphics, uiSheet, x, 0, 12, 51, 52, 3);
        y = screenHeight - 3;
        drawSpriteClip(graphics, uiSheet, 5, y, 12, 42, 52, 3);
        x = screenWidth - 5 - 52;
        y = screenHeight - 3;
        drawSpriteClip(graphics, uiSheet, x, y, 12, 48, 52, 3);

        // Thin vertical lines
        drawSpriteClip(graphics, uiSheet, 0, 5, 3, 0, 3, 52);
        // left (bottom)
        x = 0;
        y = screenHeight - 52 - 5;
        drawSpriteClip(graphics, uiSheet, x, y, 9, 0, 3, 52);
        // right (top)
        x = screenWidth - 3;
        drawSpriteClip(graphics, uiSheet, x, 5, 0, 0, 3, 52);
        // right (bottom)
        x = screenWidth - 3;
        y = screenHeight - 52 - 5;
        drawSpriteClip(graphics, uiSheet, x, y, 6, 0, 3, 52);
    }
    
    /*
     * Draws a text label in the bottom left corner of the screen.
     * @param label The string to display.
     */
    public static void drawBottomLeftLabel(Graphics graphics, String label){
        int size = font.textWidth(label);
        // For example, a 50-pixel label gives 3 middle tiles, width 64 and text x 8. Labels
        // narrower than 15 pixels still get the minimum bar.
        int lengthbarlength = (size - 15) / 11;
        if(lengthbarlength < 0){lengthbarlength = 0;}
        // 31 = absolute minimum size
        int width = 31 + lengthbarlength * 11;
        drawLengthBar(graphics, 1, screenHeight - 15, lengthbarlength);

        int x = 1 + (width - size) / 2;
        font.drawText(graphics, label, x, screenHeight - 15 + 3);
    }
    
    /*
     * Draws a text label in the bottom right corner of the screen.
     * @param label The string to display.
     */
    public static void drawBottomRightLabel(Graphics graphics, String label){
        int size = MainMidlet.font.textWidth(label);
        int lengthbarlength = (size - 15) / 11;
        if(lengthbarlength < 0){lengthbarlength = 0;}
        // 31 = absolute minimum size
        int width = 31 + lengthbarlength * 11;
        drawLengthBar(graphics, screenWidth - width, screenHeight - 15, lengthbarlength);

        int x = screenWidth - width + (width - size) / 2;
        font.drawText(graphics, label, x, screenHeight - 15 + 3);
    }
    
    /**
     * max is checked first, so when min > max the result is max.
     */
    public static int clamp(int i, int min, int max){
        if (i >= max) {
            return max;
        } else if (i <= min) {
            return min;
        } else {
            return i;
        }
    }
    
    
    /*
     * Cached count of the single player levels downloaded record store
     * @return The amount of single player levels that are unlocked (and thus
     * selectable)
     */
    public static int loadSingleLevelCount(){
        // Load the list of maps in the download store for single player
        if(singleCount == -1){
            try{
                // The list is cleared from the end so the indices still to delete stay valid. This
                // whole block runs only while the cache is marked invalid with -1.
                for(int i=CommandHandler.singleMapList.size()-1;i>=0;i--) CommandHandler.singleMapList.delete(i);
                
                RecordStore recordStore = RecordStore.openRecordStore("dl_single", true);
                singleCount = recordStore.getNumRecords();
                singleNames = new String[singleCount];
                RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
                int i = 0;
                while (e.hasNextElement()) {
                    int id = e.nextRecordId();
                    // The names array order follows the enumeration order. The idx given to
                    // createSingleLevel refers to this order, not to record ids.
                    singleNames[i] = new String(recordStore.getRecord(id));
                    CommandHandler.singleMapList.append(singleNames[i], null);
                    i++;
                }
                recordStore.closeRecordStore();
            }catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }

        // Packaged levels up to and including unlockedLevel come first, then the downloads. For
        // example, unlockedLevel 2 with 3 downloads gives 6.
        return MainMidlet.unlockedLevel + 1 + singleCount;
    }
    
    /*
     * Cached count of the multi player levels downloaded record store
     * @return The amount of multi player levels that are available (and thus
     * selectable)
     */
    public static int loadMultiLevelCount(){
        // Load the list of maps in the download store for multi player
        if(multiCount == -1){
            try{
                for (int i=CommandHandler.multiMapList.size()-1;i >= 0; i--) CommandHandler.multiMapList.delete(i);
                RecordStore recordStore = RecordStore.openRecordStore("dl_multi", true);
                multiCount = recordStore.getNumRecords();
                multiNames = new String[multiCount];
                RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
                int i = 0;
                while (e.hasNextElement()) {
                    int id = e.nextRecordId();
                    multiNames[i] = new String(recordStore.getRecord(id));
                    CommandHandler.multiMapList.append(multiNames[i], null);
                    i++;
                }
                recordStore.closeRecordStore();
            }catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
            
        // Every packaged multi player map is always available, and downloads are counted after
        // them.
        return MainMidlet.multiLevels.length + multiCount;
    }
    
    /*
     * Loads a downloaded single player level into a MapEntry object based 
     * on the locally cached level titles. The caching takes place at
     * level count loading. There is thus no caching of the downloaded levels
     * in memory, only indices to record names.
     * @param idx The location of the downloaded level data in the cached lists
     * of map names in the loadSingleLevelCount() method.
     */
    public static MapEntry createSingleLevel(int idx){
        // The record store name is the title with a prefix
        return new MapEntry(-1, singleNames[idx], "s" + singleNames[idx]);
    }
    
    /*
     * Loads a downloaded multi player level into a DownloadedMap object 
     * based on the locally cached level titles. The caching takes place
     * at level count loading. There is thus no caching of the downloaded levels
     * in memory, only indices to record names.
     * @param idx The location of the downloaded level data in the cached lists
     * of map names in the loadMultiLevelCount() method.
     */
    public static DownloadedMap createMultiLevel(int idx){
        // The record store name is the title with a prefix
        return new DownloadedMap(multiNames[idx], "m" + multiNames[idx], true);
    }
    
    
    /*
     * Deletes a downloaded level and its related record stores.
     */
    public static void deleteSavedLevel(String recordStoreName, String deleteTitle) {
        String prefix;
        // Updated cached map counters
        if(recordStoreName == "dl_single"){
            // Marks the cache invalid so the next count call rereads the store and rebuilds the
            // selection list.
            singleCount = -1;
            prefix = "s";
        }else{
            multiCount = -1;
            prefix = "m";
        }
        
        try{
            // Find the map entry by its title
            RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
            RecordEnumeration e = recordStore.enumerateRecords(null, null, false);

            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                String readTitle = new String(recordStore.getRecord(id));
                if (readTitle.equals(deleteTitle)) {
                    // Delete the map info
                    recordStore.deleteRecord(id);

                    // Delete the actual map data
                    RecordStore.deleteRecordStore(prefix + deleteTitle);

                    // Delete the related record time store, if any
                    try {
                        // This store may not exist, so a missing one is ignored instead of
                        // aborting the delete.
                        RecordStore.deleteRecordStore("rs" + deleteTitle);
                    } catch (RecordStoreNotFoundException ex) {
                    }

                    // Only the first entry with a matching title is removed.
                    break;
                }
            }

            recordStore.closeRecordStore();
        }catch(RecordStoreException e){
            e.printStackTrace();
        }
    }
    
    /*
     * Changes the current screen on the display.
     */
    public static void setScreen(Displayable scr) {
        Display d = Display.getDisplay(instance);
        d.setCurrent(scr);
    }
    
    /*
     * Updates a single player record time for a level. If the level in question
     * is a downloaded level, its name must be provided in the levelName parameter
     * to distinguish it from a level with the same index but packaged in the JAR.
     * @param levelIdx The index of the single player level
     * @param levelName The name of the downloaded level, or null if a local level
     * @param newTime The completion time that the current game ended with
     * @return The fastest time. This can be either the new time set, or the
     * previous record in the case of a slower time.
     */
    public static int syncRecordTime(int levelIdx, String levelName, int newTime) {
        String name;
        if (levelName != null) {
            // Downloaded level
            name = "rs" + levelName;
        } else {
            // Packaged level
            name = "rb" + levelIdx;
        }

        try {
            System.out.println("newtime: " + newTime);
            byte[] newtimearr = new byte[4];

            // Little-endian encoding
            newtimearr[0] = (byte) (newTime & 255);
            // Little-endian, lowest byte first. For example, 83456 (0x14600) is stored as 0x00,
            // 0x46, 0x01, 0x00.
            newtimearr[1] = (byte) (newTime >> 8 & 255);
            newtimearr[2] = (byte) (newTime >> 16 & 255);
            newtimearr[3] = (byte) (newTime >> 24 & 255);

            System.out.println("newtime bytes: " + newtimearr[0] + "." + newtimearr[1] + "." + newtimearr[2] + "." + newtimearr[3]);
            
            RecordStore recordStore = RecordStore.openRecordStore(name, true);
            // A new store gives its first record id 1, which is the id that getRecord(1) and
            // setRecord(1, ...) rely on below.
            if (recordStore.getNumRecords() == 0) {
                System.out.println("brand new");
                recordStore.addRecord(newtimearr, 0, newtimearr.length);
                recordStore.closeRecordStore();
                return newTime;

            } else {
                // Get the stored record time for this level
                byte[] oldtimearr = recordStore.getRecord(1);
                System.out.println("old record bytes: " + oldtimearr[0] + "." + oldtimearr[1] + "." + oldtimearr[2] + "." + oldtimearr[3]);

                // Each byte goes through unsignedByte first, so a byte of 0x80 or more cannot
                // sign-extend and wipe the higher bits when OR-ed together.
                int hightime = (unsignedByte(oldtimearr[0]))
                        | (unsignedByte(oldtimearr[1]) << 8)
                        | (unsignedByte(oldtimearr[2]) << 16)
                        | (unsignedByte(oldtimearr[3]) << 24);
                System.out.println("old record: " + hightime);

                // Lower is better. A slower time leaves the stored record alone and returns the
                // old one.
                if (newTime < hightime) {
                    // The time must be lowered
                    recordStore.setRecord(1, newtimearr, 0, newtimearr.length);
                    hightime = newTime;
                }
                recordStore.closeRecordStore();

                return hightime;
            }

        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }

        // Reached only when the record store fails. The caller then gets 0 instead of a time.
        return 0;
    }
    
    /*
     * Formats a time in milliseconds as m:ss:cc. The value 33554432 gives an
     * empty string.
     */
    public static String formatTime(int time){
        if(time == 33554432){return "";}

        // Worked example: 83456 ms gives csecs 45, secs 23 and mins 1, which formats as "1:23:45".
        // Minutes are not wrapped at 60.
        int csecs = time / 10 % 100;
        int secs = time / 1000 % 60;
        int mins = time / 60000;
        String str = "";
        str += mins + ":";
        if(secs < 10){str += "0";}
        str += secs + ":";
        if(csecs < 10){str += "0";}
        str+= csecs;
        return str;
    }
    
    /*
     * Converts a signed byte into its unsigned int value.
     */
    public static int unsignedByte(byte a){
        if(a < 0){
            return a + 256;
        }else{
            return a;
        }
    }

    /*
     * Repaints the canvas, forcing serviceRepaints() at most once per second.
     */
    public static void repaintThrottled(Canvas canvas){
        long currentTime = System.currentTimeMillis();
        canvas.repaint();
        // serviceRepaints() blocks until the paint is done, so it runs at most once per 1000 ms.
        // The timestamp is shared by every canvas. repaint() is still queued on every call.
        if(currentTime - MainMidlet.lastRepaintTime > 1000){
            MainMidlet.lastRepaintTime = currentTime;
            canvas.serviceRepaints();
        }
    }
    
    /*
     * Sets the sound mode (On, Only effects, Off) and saves it to record storage
     */
    public static void setSoundMode(int mode){
        soundMode = mode;
        
        if(soundMode == 0){
            MainMidlet.setSoundMuted(false);
        }else if(soundMode == 1){
            // Mode 1 stays unmuted but stops whatever is playing. Values outside 0 to 2 leave the
            // mute state as it is and are still saved.
            MainMidlet.setSoundMuted(false);
            pauseSounds();
        }else if(soundMode == 2){
            MainMidlet.setSoundMuted(true);
        }

        try{
            RecordStore recordStore = RecordStore.openRecordStore("sound", true);
            byte[] arr = new byte[1];
            arr[0] = (byte)soundMode;
            if(recordStore.getNumRecords() == 0){
                recordStore.addRecord(arr, 0, arr.length);
            }else{
                recordStore.setRecord(1, arr, 0, arr.length);
            }
            recordStore.closeRecordStore();
        }catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
    
    /*
     * Snow mode animation
     */
    public final static int MAX_STARS = 400;
    public static void drawStars(Graphics graphics){
        if(MainMidlet.winterMode){
            int i;
            // The arrays are created on the first winter frame only, after the screen size is
            // known.
            if(starX == null){
                starX = new int[MAX_STARS];
                starY = new int[MAX_STARS];
                starSpeed = new int[MAX_STARS];
                for(int n = 0; n < MAX_STARS; n++){
                    // Flakes spawn up to 100 pixels past either side, so drift can carry them onto
                    // the screen.
                    starX[n] = randomRange(0 - 100,(screenWidth + 100) - 2);
                    // The first flakes start up to 100 pixels above the top so they enter
                    // staggered. Respawned ones start just above it.
                    starY[n] = -randomRange(2,100);
                    starSpeed[n] = randomRange(2,4);
                }
                starDrift = 0;
            }
            // The shared drift takes a bounded random walk between -2 and 2, and each flake adds
            // its own jitter of up to 2 pixels.
            starDrift += randomRange(-1,1);
            if(starDrift > 2){starDrift = 2;}
            if(starDrift < -2){starDrift = -2;}

            for(i = 0; i < MAX_STARS; i++){
                starX[i] += randomRange(-2,2) + starDrift;
                starY[i] += starSpeed[i];

                if(starY[i] > screenHeight){
                    starX[i] = randomRange(0 - 100,(screenWidth + 100) - 2);
                    starY[i] = -randomRange(2,10);
                    starSpeed[i] = randomRange(2,4);
                }

                graphics.setColor(0xffffff);
                // The clip is left around the last flake drawn.
                graphics.setClip(starX[i],starY[i],2,2);
                graphics.fillRect(starX[i],starY[i],2,2);
            }
        }
    }

    /*
     * Adds the http:// prefix to a URL if it does not already have one.
     */
    public static final String withHttpPrefix(String str){
        // A string that already has either scheme is returned as it is.
        if(!str.startsWith("http://") && !str.startsWith("https://")){
            return "http://" + str;
        }else{
            return str;
        }
    }
    
    /*
     * Draws one of the backgrounds, chosen by a seed: a base colour filling the
     * screen and a centered background image.
     */
    public static void drawBackground(Graphics g, int seed) {
        // The same seed always picks the same background. For example, seed 7 picks index 1.
        int bgIdx = Math.abs(seed) % MainMidlet.bgColors.length;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(MainMidlet.bgColors[bgIdx]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(MainMidlet.bgImages[bgIdx], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);        
    }
    

    /*
     * Worker thread related methods
     */

    // Hands the task to an idle worker thread, or starts a new one
    public static void postTask(Runnable runnable) {
        // Tasks posted after stopTasks has begun are dropped.
        if(exiting) {return;}
        synchronized (pendingTasks) {
            // Existing workers are tried newest first. A new thread is made only when every worker
            // refuses the task.
            for (int i = pendingTasks.size() - 1; i >= 0; i--) {
                WorkerThread w = (WorkerThread) pendingTasks.elementAt(i);
                if (w.submit(runnable)) {
                    return;
                }
            }
            pendingTasks.addElement(new WorkerThread(runnable));
        }
    }

    // Wakes all worker threads and waits up to a second for them to finish
    public static void stopTasks() {
        // Set first so that no new tasks are started while the workers are shutting down.
        exiting = true;
        long start = System.currentTimeMillis();

        while (System.currentTimeMillis() - start < 1000) {
            synchronized (pendingTasks) {
                int n = pendingTasks.size();
                boolean allStopped = true;
                for (int i = n - 1; i >= 0; i--) {
                    WorkerThread w = (WorkerThread) pendingTasks.elementAt(i);
                    // notify() needs the worker's monitor, or it throws
                    // IllegalMonitorStateException.
                    synchronized (w){
                        w.notify();
                    }
                    if(!w.done)
                        allStopped = false;
                }
                if (allStopped)
                    return;
            }
            try {
                Thread.yield();
                // Polls every 100 ms and gives up after about a second, even if some workers have
                // not finished.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }
}
