import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * BitmapFont supports bitmap fonts which allow any kind of image to be used as
 * a provider of the glyphs/font characters.
 * 
 */
public final class BitmapFont
{
    public static Hashtable cache = new Hashtable();

    /**
     * The spacing between characters in pixels. The default is 0.
     * */
    public int charSpacing = 0;

    public char firstRangeStart;
    public char firstRangeEnd;
    public char firstRangeCount;

    public char secondRangeStart = 0;
    public char secondRangeEnd = 0;
    public char secondRangeCount = 0;

    public String extraChars;
    public int charHeight;
    public int spaceWidth = 0;

    public short[] charOffsetX;
    public short[] charOffsetY;

    public short[] charWidths;

    public Image image;

    /**
     * Loads a bitmap font from the filename provided.
     *
     * @param filename the filename of the bitmap font. Note that only the name
     *                 of the bitmap font needs to be specified. The file
     *                 filename.bfn, which also contains the glyph image,
     *                 gets loaded.
     *
     * @return The loaded bitmap font.
     *
     * @throws IOException If there was a problem loading the bitmap font.
     * */
    public static final BitmapFont getFont(String filename) throws IOException
    {
        // Fonts are shared per name in the static cache, so later calls return the same instance.
        BitmapFont b = (BitmapFont) cache.get(filename);
        if (b == null)
        {
            // The leading "/" resolves the resource from the root of the classpath.
            b = new BitmapFont(cache.getClass().getResourceAsStream
                    ("/"+filename+".bfn"));
            cache.put(filename,b);
        }
        return b;
    }

    private BitmapFont(InputStream fntFile) throws IOException
    {
        DataInputStream dataStream = new DataInputStream(fntFile);

        try
        {
            // read in character height
            this.charHeight = dataStream.readUnsignedByte();

            // read in sprite sheet width.
            int spriteSheetWidth = dataStream.readUnsignedByte();

            // read in number of glyph characters included
            int numChars = dataStream.readUnsignedByte();

            this.spaceWidth = dataStream.read();

            this.charOffsetX = new short[numChars];
            this.charOffsetY = new short[numChars];
            this.charWidths = new short[numChars];
            short lastXPos = 0;
            short lastYPos = 0;

            for (int i = 0; i < numChars; i++)
            {
                short width = (short) dataStream.readUnsignedByte();
                // A glyph that would cross the sheet's right edge starts a new row one charHeight
                // lower. For example, with a sheet width of 100, lastXPos at 90 and width 12, the
                // glyph is placed at x 0.
                if (lastXPos + width > spriteSheetWidth)
                {
                    lastXPos = 0;
                    lastYPos += this.charHeight;
                }

                this.charOffsetX[i] = lastXPos;
                this.charOffsetY[i] = lastYPos;
                this.charWidths[i] = width;

                lastXPos += width;
            }

            String range1 = dataStream.readUTF();
            String range2 = dataStream.readUTF();

            // Each range string holds its first and last char as its first two characters.
            this.firstRangeStart = range1.charAt(0);
            this.firstRangeEnd = range1.charAt(1);
            // Both bounds are inclusive, so 'A'..'Z' gives a count of 26.
            this.firstRangeCount = (char) (this.firstRangeEnd - firstRangeStart + 1);

            // An empty second string means there is no second range, and its fields keep their
            // zero defaults.
            if (range2 != null && !range2.equals(""))
            {
                this.secondRangeStart = range2.charAt(0);
                this.secondRangeEnd = range2.charAt(1);
                this.secondRangeCount = (char) (this.secondRangeEnd - this.secondRangeStart + 1);
            }
            this.extraChars = dataStream.readUTF();

            this.image = loadImage(dataStream);

        }
        catch (EOFException e)
        {
            e.printStackTrace();
        } finally
        {
            dataStream.close();
            System.gc();
        }
    }

    /**
     * Reads a PNG image embedded in the font stream and copies it into a
     * separate byte array.
     * First the 8 bytes of the PNG header are copied.
     * Then for each chunk:
     * 4 bytes for data length
     * 4 bytes for type
     * Then data.length bytes of data
     * then 4 bytes for the CRC
     * We continue all of that until we hit the IEND chunk (which is the last
     * chunk in a PNG data stream).
     *
     * The rebuilt byte array holds the PNG header followed by all chunks up
     * to and including the IEND chunk.
     */
    private static Image loadImage(InputStream inputStream) throws IOException
    {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteStream);

        // The 8-byte PNG signature is copied unchanged.
        for (int i = 0; i < 8; i++)
        {
            dataOutputStream.write(dataInputStream.read());
        }

        int length;
        int type;

        do
        {
            length = dataInputStream.readInt();
            type = dataInputStream.readInt();

            dataOutputStream.writeInt(length);
            dataOutputStream.writeInt(type);

            for (int i = 0; i < length; i++)
            {
                dataOutputStream.write(dataInputStream.read());
            }

            // The CRC is copied through without being checked.
            dataOutputStream.writeInt(dataInputStream.readInt());


            // IEND chunk type 0x49454E44 --> 1229278788
        } while (type != 1229278788);


        byte[] image = byteStream.toByteArray();
        System.gc();
        return Image.createImage(image, 0, image.length);
    }


    private int drawChar(Graphics g, char leChar, int x, int y)
    {
        if (leChar == ' ')
        {
            // A space has no glyph and only advances by spaceWidth plus spacing.
            return this.spaceWidth + charSpacing;
        }
        else
        {
            int charIndex;
            if ((charIndex = getGlyphIndex(leChar)) < 0)
            {
                return 0;
            }

            int width = this.charWidths[charIndex];
            g.setClip(x, y, width, this.charHeight);

            int offsetX = this.charOffsetX[charIndex];
            int offsetY = this.charOffsetY[charIndex];
            // The whole sheet is drawn, shifted so that this glyph's cell lands at (x, y). The
            // clip set above hides every other glyph.
            g.drawImage(this.image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
            return width + charSpacing;
        }
    }

    private int getGlyphIndex(char leChar)
    {
        int charIndex;

        if (leChar >= this.firstRangeStart && leChar <= this.firstRangeEnd)
        {
            charIndex = (leChar - this.firstRangeStart);
        }
        else if (leChar >= this.secondRangeStart && leChar <= this.secondRangeEnd)
        {
            // Glyph indices run through the first range, then the second range, then extraChars.
            // For example, with 'A'..'Z' (count 26) and '0'..'9', the char '3' maps to index 29.
            charIndex = this.firstRangeCount + (leChar - this.secondRangeStart);
        }
        else if ((charIndex = this.extraChars.indexOf(leChar)) != -1)
        {
            // Extra chars follow both ranges. With no second range its count stays 0, so they
            // follow the first range directly.
            charIndex = this.firstRangeCount + this.secondRangeCount + charIndex;
        }
        else
        {
            charIndex = -1;
        }
        return charIndex;
    }

    /**
     * This is used to draw a string to graphics context g at position (x,y).
     *
     * @param g     the graphics context to draw to.
     * @param leStr the string to draw.
     * @param x     the x-coordinate to draw the string at.
     * @param y     the y-coordinate to draw the string at.
     */
    public final void drawString(Graphics g, String leStr, int x, int y)
    {
        // The caller's clip is saved because drawChar narrows it to each glyph.
        int tempRegionX = g.getClipX();
        int tempRegionY = g.getClipY();
        int tempRegionW = g.getClipWidth();
        int tempRegionH = g.getClipHeight();

        for (int i = 0; i < leStr.length(); i++)
        {
            // Characters with no glyph return 0, so they take no space.
            x += drawChar(g, leStr.charAt(i), x, y);
        }

        g.setClip(tempRegionX, tempRegionY, tempRegionW, tempRegionH);
    }

    /**
     * This is used to draw a number to graphics context g at position (x,y).
     *
     * @param g      the graphics context to draw to.
     * @param number the actual number to draw.
     * @param x      the x-coordinate to draw the number at.
     * @param y      the y-coordinate to draw the number at.
     */
    public final void drawNumber(Graphics g, int number, int x, int y)
    {
        int tempRegionX = g.getClipX();
        int tempRegionY = g.getClipY();
        int tempRegionW = g.getClipWidth();
        int tempRegionH = g.getClipHeight();


        int denominator = 1;

        int positionToGet;
        int charsInNumber = 0;
        int originalNumber = number;

        //Never draw negative numbers if the glyph for it isn't available.
        if ((number < 0) && (getGlyphIndex('-') != -1))
        {
            charsInNumber++;
        }


        // The do-while counts one digit for 0. For example, -305 with a '-' glyph gives 4
        // characters and a denominator of 1000.
        do
        {
            charsInNumber += 1;
        } while ((number /= 10) != 0);


        for (int i = 0; i < (charsInNumber - 1); i++)
        {
            denominator *= 10;
        }

        if (originalNumber < 0)
        {
            // Digits are taken from the magnitude, because % on a negative value yields negative
            // digits.
            originalNumber *= -1;

            if (getGlyphIndex('-') != -1)
            {
                // The sign slot is dropped from the denominator, so -305 continues with 100 and
                // draws 3, 0, 5. Without a '-' glyph, the magnitude is drawn with no sign.
                denominator /= 10;
                x += drawChar(g, '-', x, y);
                charsInNumber--;
            }
        }

        for (int i = 0; i < charsInNumber; i++)
        {
            positionToGet = (originalNumber / (denominator)) % 10;
            denominator /= 10;
            x += drawChar(g, (char) (positionToGet + '0'), x, y);
        }

        g.setClip(tempRegionX, tempRegionY, tempRegionW, tempRegionH);
    }

    /**
     * This is used to get the width of the string for a font.
     *
     * @param leStr the string to get the width of.
     *
     * @return The width of the string in pixels.
     */
    public final int stringWidth(String leStr)
    {
        return measureString(leStr, 0, leStr.length());
    }

    private int measureString(String text, int offset, int length)
    {
        int totalWidth = 0;

        // An empty length or an offset past the end measures 0. A negative offset is treated as 0,
        // and the length is cut at the end of the text.
        if (length <= 0 || offset >= text.length())
        {
            return 0;
        }

        if (offset < 0)
        {
            offset = 0;
        }

        if (offset + length > text.length())
        {
            length = text.length() - offset;
        }

        int endIndex = offset + length;
        for (int i = offset; i < endIndex; i++)
        {
            totalWidth += getCharWidth(text.charAt(i));
        }

        if (length > 0)
        {
            // Spacing is counted between characters only. For example, widths 5 and 6 with
            // charSpacing 1 measure as 12.
            totalWidth += (length - 1) * charSpacing;
        }

        return totalWidth;
    }

    private int getCharWidth(char character)
    {
        if (character == ' ')
        {
            return this.spaceWidth;
        }
        else
        {
            int index = getGlyphIndex(character);
            // This guards against a header whose ranges name more chars than there are stored
            // widths.
            if (index < 0 || index >= this.charWidths.length)
            {
                // the character doesn't exist
                return 0;
            }
            return this.charWidths[index];
        }
    }
}
