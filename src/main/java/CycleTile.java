/*
 * Tile of kind 10 that, when visible, draws a 12x10 sprite frame chosen by the game cycle.
 */
import javax.microedition.lcdui.Graphics;

public class CycleTile extends Tile {
   public CycleTile() {
      this.kind = 10;
   }

   public void draw(Graphics g, int gameCycle, int tick, int x, int y) {
      if (!this.visible) return;
      x += 3;
      y -= 3;
      // Cycles 0–5 give frames 0, 1, 2, 3, 4, 4, so frame 4 shows twice.
      int c = gameCycle % 6;
      if (c == 5) c = 4;
      GameMidlet.drawSprite(g, GameMidlet.spriteSheet, x, y, c * 12 + 0, 98, 12, 10);
   }
}
