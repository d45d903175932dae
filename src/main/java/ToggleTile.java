/*
 * Tile of kind 2 that draws one of two sprite columns, chosen by hot, in a row chosen by variant.
 * Its two move methods flip the arrow sprites at the variant's listed cells between a board's
 * tiles grid and its overlayTiles grid.
 */
import javax.microedition.lcdui.Graphics;

public class ToggleTile extends Tile {
   public boolean lit;
   public boolean hot;
   /**
    * Selects both the 8-pixel sprite row and which list of cell positions the move methods use.
    */
   public int variant;

   public ToggleTile(int variant) {
      this.variant = variant;
      super.kind = 2;
   }

   public void draw(Graphics g, int gameCycle, int tick, int x, int y) {
      if (!visible) return;
      x += 6;
      y--;
      // hot draws from sheet column 111 and otherwise from column 102.
      if (hot)
         MainMidlet.drawSpriteClip(g, MainMidlet.iconSheet, x, y, 111, 8 * variant + 0, 9, 8);
      else
         MainMidlet.drawSpriteClip(g, MainMidlet.iconSheet, x, y, 102, 8 * variant + 0, 9, 8);
   }

   /**
    * Each listed cell flips: an arrow in tiles moves to the overlay and is deactivated, and an
    * arrow in the overlay returns to tiles and is reactivated. Cells holding neither are left as
    * they are. Calling this twice puts the arrows back, but any tile recycled on the way is not
    * restored.
    */
   public void moveTilesIn( Board board) {
      LevelData data = board.mapData;
      Tile[][] tiles = board.tiles;
      Tile[][] overlay = board.overlayTiles;
      int length = data.rows[this.variant].length;

      for(int i = 0; i < length; ++i) {
         int row = data.rows[this.variant][i];
         int col = data.cols[this.variant][i];
         if(tiles[row][col] instanceof ArrowSprite) {
            ArrowSprite arrow = (ArrowSprite)tiles[row][col];
            overlay[row][col] = arrow;
            tiles[row][col] = null;
            arrow.active = false;
         } else if(overlay[row][col] instanceof ArrowSprite) {
            ArrowSprite arrow = (ArrowSprite)overlay[row][col];
            // Whatever occupies the cell is passed to recycle before the arrow replaces it; it is
            // null when the cell is empty.
            board.recycle(tiles[row][col]);
            tiles[row][col] = arrow;
            overlay[row][col] = null;
            arrow.active = true;
         }
      }

   }

   /**
    * Same toggle for a MapBoard, reading this variant's rotorX as rows and rotorY as
    * columns.
    */
   public void moveTilesInMap(MapBoard board) {
      MapData data = board.mapData;
      Tile[][] tiles = board.tiles;
      Tile[][] overlay = board.overlayTiles;
      int length = data.rotorX[this.variant].length;

      for(int i = 0; i < length; ++i) {
         int row = data.rotorX[this.variant][i];
         int col = data.rotorY[this.variant][i];
         // Each flip works as in moveTilesIn.
         if(tiles[row][col] instanceof ArrowSprite) {
            ArrowSprite arrow = (ArrowSprite)tiles[row][col];
            overlay[row][col] = arrow;
            tiles[row][col] = null;
            arrow.active = false;
         } else if(overlay[row][col] instanceof ArrowSprite) {
            ArrowSprite arrow = (ArrowSprite)overlay[row][col];
            board.recycle(tiles[row][col]);
            tiles[row][col] = arrow;
            overlay[row][col] = null;
            arrow.active = true;
         }
      }

   }
}
