import javax.microedition.lcdui.Graphics;

/** Widget to draw a single arrow. */
public final class IconWidget extends Tile {

	/** The type of arrow to draw depends on this field.*/
	public int iconType;

	final public void draw(Graphics g, int animFrame, int tick, int x, int y) {
		// iconType must be 0..3, or nothing is drawn.
		GameMidlet.drawArrow(g, x, y, iconType);
	}
}
