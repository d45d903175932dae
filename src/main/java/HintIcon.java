/*
 * Draws one 20 by 15 pixel cell of GameMidlet.pieceImage as a kind-5 tile, picking the sprite row
 * from flipped with active or alternate, and the column from a four-step animation shifted by a
 * random phase.
 */
import javax.microedition.lcdui.Graphics;

public final class HintIcon
extends Tile {
	public boolean flipped;
	public boolean active;
	public boolean alternate;
	public int frame;
	public int phase;

	public HintIcon(boolean flipped) {
		this.phase = GameMidlet.randomInt(0, 3);
		this.flipped = flipped;
		super.kind = 5;
	}

	@Override
	public final void draw(Graphics graphics, int animFrame, int tick, int x, int y) {
		x += 2;
		y -= 8;
		int frameOffset = 0;
		if (this.flipped) {
			frameOffset = this.active ? 1 : 12;
		} else {
			frameOffset = this.alternate ? 11 : 5;
		}
		graphics.setClip(x, y, 20, 15);
		if (!super.visible) {
			// When hidden, column 3 shows only during the three frames after lastHitTime; -1 means
			// no hit was recorded.
			if (super.lastHitTime != -1 && animFrame - super.lastHitTime < 3) {
				graphics.drawImage(GameMidlet.pieceImage, x - 60, y - 15 * frameOffset, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		// Cycles 0,1,2,1. For example, animFrame 6 and phase 1 gives 7&3 = 3, drawn as 1.
		int column;
		if ((column = animFrame + this.phase & 3) == 3) {
			column = 1;
		}
		graphics.drawImage(GameMidlet.pieceImage, x - column * 20, y - 15 * frameOffset, Graphics.TOP | Graphics.LEFT);
	}
}
