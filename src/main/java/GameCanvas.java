import javax.microedition.lcdui.Canvas;

// Fixed-size game canvas: always reports 176x204 regardless of the device's real screen.
public abstract class GameCanvas extends Canvas {
	public GameCanvas() {
		this.setFullScreenMode(true);
	}

	public final int getWidth() {
		// Fixed size, whatever the real display reports.
		return 176;
	}

	public final int getHeight() {
		return 204;
	}

	// Passes key presses and key-holds to the subclass as plain key codes; key releases are ignored.
	public final void keyPressed(int keyCode) {
		// Negative key codes are folded to positive, so -5 and 5 reach handleKey as the same key.
		handleKey(Math.abs(keyCode), false);
	}

	public final void keyRepeated(int keyCode) {
		handleKey(Math.abs(keyCode), true);
	}

	public abstract void handleKey(int keyCode, boolean repeat);

	/**
	 * Empty override, so key releases never reach handleKey.
	 */
	public final void keyReleased(int keyCode) {
	}
}
