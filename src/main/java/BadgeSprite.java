import javax.microedition.lcdui.Graphics;

/*
 * Overlay sprite drawn with a small offset on top of a tile while visible.
 */
public class BadgeSprite extends Tile{
    public BadgeSprite() {
        kind = 5;
    }
    
    public void draw(Graphics g, int animFrame, int tick, int x, int y) {
        // Draws nothing when hidden.
        if (!visible) {
            return;
        }
        
        // Shifted up and to the right of the tile's position.
        x += 3;
        y -= 3;
          
        GameMidlet.drawSprite(g, GameMidlet.spriteSheet,  x, y, 119, 88, 12, 12);
    }
}
