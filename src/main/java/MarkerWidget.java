import javax.microedition.lcdui.Graphics;

/**
 * A tile sized widget drawing a marker sprite while it is visible.
 */
public final class MarkerWidget extends Tile {

	/** New widget with marker image.*/
	public MarkerWidget() {
		// Kind 5 identifies this widget.
		kind = 5;
	}

	final public void draw(Graphics g, int animFrame, int tick, int x, int y) {
		if (!visible) {
			return;
		}
		// Draws a 12x12 marker 3 pixels right of and 3 pixels above the tile position.
		x += 3;
		y -= 3;
		GameMidlet.drawSprite(g, GameMidlet.spriteSheet, x, y, 119, 88, 12, 12);
	}
}
