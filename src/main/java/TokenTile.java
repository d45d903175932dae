/*
 * Tile of kind 3 that, when visible, draws one fixed 8x15 sprite shifted 6 right and 10 up.
 */
import javax.microedition.lcdui.Graphics;

public class TokenTile extends Tile {
   public TokenTile() {
      kind = 3;
   }

   public void draw(Graphics g, int gameCycle, int tick, int x, int y) {
      if (!visible) return;
      x += 6;
      y -= 10;
      GameMidlet.drawSprite(g, GameMidlet.spriteSheet, x, y, 32, 42, 8, 15);
   }
}
