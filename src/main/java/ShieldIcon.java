/*
 * A tile of kind 3 that, only while visible, draws one fixed 8x15 cut from the shared sprite
 * sheet, shifted from the given position.
 */
import javax.microedition.lcdui.Graphics;

public final class ShieldIcon extends Tile {
	public ShieldIcon() {
		kind = 3;
	}

	public final void draw(Graphics g, int animFrame, int tick, int tx, int ty) {
		if (!visible) {
			return;
		}
		tx += 6;
		ty -= 10;
		GameMidlet.drawSprite(g, GameMidlet.spriteSheet, tx, ty, 32, 42, 8, 15);
	}
}
