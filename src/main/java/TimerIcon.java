import javax.microedition.lcdui.Graphics;

public final class TimerIcon extends Tile {
	public TimerIcon() {
		kind = 10;
	}

	public final void draw(Graphics g, int animFrame, int tick, int tx, int ty) {
		if (!this.visible) {
			return;
		}
		tx += 3;
		ty -= 3;
		// Frames run 0, 1, 2, 3, 4, 4 across every 6 ticks; each frame is 12 px wide.
		int glyph = tick % 6;
		if (glyph == 5) {
			glyph = 4;
		}
		GameMidlet.drawSprite(g, GameMidlet.spriteSheet, tx, ty, 0 + glyph * 12, 98, 12, 10);
	}
}
