import javax.microedition.lcdui.Graphics;

// Tile of one of three kinds; a solid one stands on the board, otherwise it lies under it
public final class Rotor extends Tile {
   public int variant;
   public boolean solid;

   public Rotor(int variant) {
      this.variant = variant;
      this.kind = 0;
   }

   /**
    * Draws a 14x14 cell from the sprite sheet: column 32 for solid, 46 otherwise; the row is 14 *
    * variant.
    */
   public final void draw(Graphics g, int frame, int tick, int px, int py) {
      if (this.visible) {
         px += 3;
         py -= 4;
         int column = this.solid ? 0 : 14;
         GameMidlet.drawSprite(g, GameMidlet.spriteSheet, px, py, 32 + column, 0 + 14 * this.variant, 14, 14);
      }
   }
}
