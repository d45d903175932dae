/*
 * Tile of kind 5 whose direction code picks a sprite row and a mirror flag. draw shows a walking
 * frame chosen from the game cycle plus a random phase. It also updates a ValueSprite with a
 * direction value and this piece's grid position.
 */
import javax.microedition.lcdui.Graphics;

public class WalkingPiece extends Tile {
   public int step;
   public int phase;
   public int row;
   public boolean mirrored;
   public int speed;
   public int direction, lastMoveTick;
   public boolean idle = false;
   public ValueSprite sprite;


   public void setDirection( int dir) {
      // Codes 0–12 select rows without mirroring, and codes 13–25 select the same rows mirrored;
      // for example, 15 gives row 2 mirrored.
      this.row = dir % 13;
      this.mirrored = dir >= 13;
   }

   public WalkingPiece( int dir) {
      setDirection( dir);
      // Offsets this piece's walk cycle from the others.
      this.phase = GameMidlet.randomInt( 0, 3);
      super.kind = 5;
      this.step = 0;
      this.sprite = new ValueSprite();
   }

   public void draw( Graphics g, int gameCycle, int tick, int x, int y) {
      int w = 20, h = 15;
      x += 2;
      y -= 8;
      // The clip limits drawing to one 20x15 frame of the larger piece image.
      g.setClip( x, y, w, h);
      if ( !visible) {
         // A hidden piece still shows its standing frame for 3 cycles after lastHitTime.
         if ( lastHitTime != -1 && gameCycle - lastHitTime < 3)
            g.drawImage( GameMidlet.pieceImage, x - 60, y - ( row * h), Graphics.TOP | Graphics.LEFT);
         return;
      }

      // walk sprite
      int step = ( gameCycle + phase) & 3;
      // Steps run 0, 1, 2, 1 over four cycles, so frame 3 is never shown.
      if ( step == 3) step = 1;
      g.drawImage( GameMidlet.pieceImage, x - ( step * w), y - ( row * h), Graphics.TOP | Graphics.LEFT);
      if ( mirrored) {
         x += 5;
         GameMidlet.drawSprite( g, GameMidlet.spriteSheet, x, y - ( 2 + step), 117, 100, 9, 8);
      }

      int dir;
      // On the tick of the last move the stored direction is used unchanged.
      if ( tick == lastMoveTick) dir = direction;
      else {
         // Result is masked to 0–3. For example, tick 2, lastMoveTick 1 and direction 0 give 0.
         dir = ( tick - lastMoveTick + direction - 1) & 3;
      }
      sprite.value = dir;
      sprite.x = this.x;
      sprite.y = this.y;
   }
}
