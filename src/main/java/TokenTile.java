import javax.microedition.lcdui.Graphics;

public class TokenTile extends Tile {
   public TokenTile() {
      weight = 3;
   }

   /**
    * Nothing is drawn while hidden. The 6 and -10 offsets place the 8x15 icon on its cell.
    */
   public void draw(Graphics g, int gameCycle, int lastClickDir, int x, int y) {
      if (!visible) return;
      x += 6;
      y -= 10;
      MainMidlet.drawSpriteClip(g, MainMidlet.iconSheet, x, y, 32, 42, 8, 15);
   }
}
