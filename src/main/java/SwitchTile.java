/*
 * A floor switch that draws as a small on/off marker and, when applied, toggles every rotor of its
 * variant between blocking and passable.
 */
import javax.microedition.lcdui.Graphics;

public final class SwitchTile extends Tile {
	/**
	 * Latching switches flip on each press; otherwise GameScreen.setSwitch keeps on only while a
	 * piece stands there.
	 */
	public boolean latching;
	public boolean on;
	public int variant;

	public SwitchTile(int variant) {
		super.kind = 2;
		this.variant = variant;
	}

	public final void draw(Graphics graphics, int animFrame, int tick, int drawX, int drawY) {
		if (visible) {
			drawX += 6;
			drawY--;
			if (on) {
				// On and off sprites sit side by side; each variant uses its own 8 px row.
				GameMidlet.drawSprite(graphics, GameMidlet.spriteSheet, drawX, drawY, 111, 0 + 8 * variant, 9, 8);
			} else {
				GameMidlet.drawSprite(graphics, GameMidlet.spriteSheet, drawX, drawY, 102, 0 + 8 * variant, 9, 8);
			}
		}
	}
	
	/**
	 * Same toggle as applyToGame, on GameScreen2's board and underBoard grids.
	 */
	public final void applyToBoard(GameScreen2 board) {
		MapData2 levelData = board.levelData;
		Tile[][] grid = board.board;
		Tile[][] wallGrid = board.underBoard;
		int length = levelData.rotorX[variant].length;

		for(int i = 0; i < length; ++i) {
			int x = levelData.rotorX[variant][i];
			int y = levelData.rotorY[variant][i];
			if (grid[x][y] instanceof Rotor) {
				Rotor rotor = (Rotor)grid[x][y];
				wallGrid[x][y] = rotor;
				grid[x][y] = null;
				rotor.solid = false;
			} else if (wallGrid[x][y] instanceof Rotor) {
				Rotor rotor = (Rotor)wallGrid[x][y];
				board.removeSprite(grid[x][y]);
				grid[x][y] = rotor;
				wallGrid[x][y] = null;
				rotor.solid = true;
			}
		}

	}
	
	public final void applyToGame(GameScreen game) {
		MapData layout = game.layout;
		Tile[][] grid = game.grid;
		Tile[][] fixedGrid = game.fixedGrid;
		int length = layout.rotorX[variant].length;

		// A blocking rotor moves to fixedGrid and stops blocking; a passable one moves back into
		// grid, first hiding whatever occupies that cell through removeItem.
		for(int i = 0; i < length; ++i) {
			int x = layout.rotorX[variant][i];
			int y = layout.rotorY[variant][i];
			if (grid[x][y] instanceof Rotor) {
				Rotor rotor = (Rotor)grid[x][y];
				fixedGrid[x][y] = rotor;
				grid[x][y] = null;
				rotor.solid = false;
			} else if (fixedGrid[x][y] instanceof Rotor) {
				Rotor rotor = (Rotor)fixedGrid[x][y];
				game.removeItem(grid[x][y]);
				grid[x][y] = rotor;
				fixedGrid[x][y] = null;
				rotor.solid = true;
			}
		}

	}
}
