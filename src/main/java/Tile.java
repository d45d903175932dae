import javax.microedition.lcdui.Graphics;

public abstract class Tile {
   public int x, y;
   public int weight;
   public boolean visible;
   public int lastSeen = -1;

   public abstract void draw(Graphics g, int gameCycle, int lastClickDir, int x, int y);

   /**
    * A move needs a target inside the 16x16 grid with nonzero height, rising by at most 1. Drops
    * of any size pass; from height 3, targets 4 and 1 are allowed but 5 is not.
    */
   public boolean canMoveTo(int dir, HeightGrid grid) {
      int height = grid.heights[this.x][this.y];
      int newX = x + MainMidlet.dirX[dir];
      int newY = y + MainMidlet.dirY[dir];
      return newX >= 0 && newY >= 0 && newX <= 15 && newY <= 15
              && ((grid.heights[newX][newY] != 0)
              && grid.heights[newX][newY] - height < 2);
   }
}
