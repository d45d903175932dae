import javax.microedition.lcdui.Graphics;

/*
 * Tile sprite that draws a direction arrow chosen by its value.
 */
public class ValueSprite extends Tile{
    // Arrow type passed to drawDirectionArrow
    public int value;
    
    public void draw(Graphics g, int animFrame, int tick, int x, int y) {
        // value must be 0 to 3, or nothing is drawn.
        GameMidlet.drawArrow(g, x, y, value);
    }
}
