import javax.microedition.lcdui.Graphics;

// A card piece: values below 13 are plain, 13 and above are red; the rank picks
// the row in the card sheet and an animation frame picks the column.
public final class Card extends Tile {
	public int wins;
	public int phase;
	public int rank;
	public boolean red;
	public int key;
	public int direction;
	public int lastMoveTick;
	public boolean moveQueued = false;
	public IconWidget cursor;

	public final void setCardValue(int cardValue) {
		// Values 0 to 12 are plain and 13 to 25 are red with the same ranks, e.g. 15 gives rank 2,
		// red.
		rank = cardValue % 13;
		red = cardValue >= 13;
	}

	public Card(int cardValue) {
		setCardValue(cardValue);
		// random phase, so cards don't turn in sync
		phase = GameMidlet.randomInt(0, 3);

		kind = 5;
		wins = 0;
		cursor = new IconWidget();
	}

	public final void draw(Graphics g, int animFrame, int tick, int tx, int ty) {
		tx += 2;
		ty -= 8;
		// The 20x15 clip makes the shifted image below show a single cell.
		g.setClip(tx, ty, 20, 15);

		if (!visible) {
			// Shortly after a hit, a hidden card still shows its fourth frame.
			if ((lastHitTime != -1) && (animFrame - lastHitTime < 3)) {
				int glyph = 3;
				// Shifting the image left by column x 20 and up by rank x 15 puts that cell inside
				// the clip.
				int gx = tx - glyph * 20;
				int gy = ty - 15 * rank;
				g.drawImage(GameMidlet.pieceImage, gx, gy, Graphics.LEFT | Graphics.TOP);
			}
			return;
		}
		// Animation frame cycles 0, 1, 2, 1.
		int frame = animFrame + phase & 3;
		if (frame == 3) {
			frame = 1;
		}
		int gx = tx - frame * 20;
		int gy = ty - 15 * rank;
		g.drawImage(GameMidlet.pieceImage, gx, gy, Graphics.LEFT | Graphics.TOP);
		// Extra mark on top of red cards.
		if (red) {
			GameMidlet.drawSprite(g, GameMidlet.spriteSheet, tx + 5, ty - frame - 2, 117, 100, 9, 8);
		}
		int cursorType;
		if (tick == lastMoveTick) {
			cursorType = direction;
		} else {
			// & 3 keeps the result in 0 to 3 even when tick is below lastMoveTick, e.g. tick -
			// lastMoveTick = -1 with direction 1 gives 3.
			cursorType = (((tick - lastMoveTick) + direction) - 1) & 3;
		}
		cursor.iconType = cursorType;
		cursor.x = this.x;
		cursor.y = this.y;
	}

}
