/*
 * Base for board objects with a grid position, a kind code, visibility and the cycle of the last
 * hit; canStepTo checks moves on a 16x16 height grid.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Tile {
   public int x, y;
   public int kind;
   public boolean visible;
   public int lastHitTime = -1;

   public abstract void draw(Graphics g, int gameCycle, int tick, int x, int y);

   public boolean canStepTo(int dir, LevelMap grid) {
      int height = grid.cells[this.x][this.y];
      int newX = x + GameMidlet.dirX[dir];
      int newY = y + GameMidlet.dirY[dir];
      // The target must be inside 0–15, non-zero, and at most one level higher; a rise from 2 to 3
      // passes, a rise from 2 to 4 fails, and any drop passes.
      return newX >= 0 && newY >= 0 && newX <= 15 && newY <= 15
              && ((grid.cells[newX][newY] != 0)
              && grid.cells[newX][newY] - height < 2);
   }
}
