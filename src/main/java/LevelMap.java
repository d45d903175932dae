/*
 * Loads a 16x16 height map and draws it as stacked isometric blocks. load keeps the last map and
 * returns it again for the same name and source, where the static fromStore flag chooses a record
 * store or a bundled resource for both the constructor and the renderers. Heights come from record
 * 1 or the .map resource, and per-cell solid flags come from record 2 or the .sh resource each
 * time the picture is drawn. The picture lives in the static image shared by every instance and is
 * redrawn when imageDirty is set or when no render has finished since load last built a map.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LevelMap {
	public String name;
	public int[][] cells;
	/**
	 * Shared surface that both render methods paint into and both getters return.
	 */
	public static Image image;
	public static boolean imageDirty;
	public static boolean imageReady;
	public static LevelMap cached;
	public static boolean fromStore;

	public static LevelMap load(String name, boolean fromStore) {
		// A cache hit needs both the same name and the same source.
		if (cached != null && name.equals(cached.name) && LevelMap.fromStore == fromStore) {
			return cached;
		} else {
			LevelMap.fromStore = fromStore;
			imageReady = false;

			try {
				// The constructor reports any read failure as NullPointerException, which becomes
				// a null result here.
				cached = new LevelMap(name);
			} catch (NullPointerException error) {
				cached = null;
			}

			return cached;
		}
	}

	/**
	 * Same as getImage except that a redraw goes through renderMapWithGc; the graphics argument is
	 * unused.
	 */
	public final Image getImageFor(Graphics graphics) {
		if (imageDirty || !imageReady) {
			renderMapWithGc();
			imageDirty = false;
		}

		return image;
	}

	public final Image getImage() {
		if (imageDirty || !imageReady) {
			renderMap();
			imageDirty = false;
		}

		return image;
	}

	public final void drawItemOffset(Graphics g, Tile item, int animFrame, int tick, int offsetX, int offsetY) {
		// offsetX and offsetY are pixel offsets on screen. An item at (2,3) on height 2 draws at
		// centerX+64, centerY+6.
		item.draw(g, animFrame, tick, GameMidlet.centerX + 54 + 10 * item.y - 10 * item.x + offsetX,
				GameMidlet.centerY - 16 + 5 * item.y + 5 * item.x - 3 * (cells[item.x][item.y] - 1) + offsetY);
	}

	public final void drawItem(Graphics g, Tile item, int animFrame, int tick) {
		drawItemOffset(g, item, animFrame, tick, 0, 0);
	}

	private void renderMap() {
		Graphics graphics = image.getGraphics();
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		GameMidlet.drawBackground(graphics, name.hashCode());

		boolean[][] solid = new boolean[16][16];

		try {
			InputStream stream = null;
			RecordStore store = null;
			int tileFlags;
			if (fromStore) {
				// Solid flags are read only when the store holds exactly three records; otherwise
				// every cell stays non-solid.
				if ((store = RecordStore.openRecordStore(name, false)).getNumRecords() == 3) {
					byte[] record = store.getRecord(2);
					stream = new ByteArrayInputStream(record);
				}
			} else {
				stream = GameMidlet.instance.getClass().getResourceAsStream("/maps/" + name + ".sh");
			}

			// two bytes per row, one bit per cell
			if (stream != null) {
				for(int row = 0; row < 16; ++row) {
					for(int half = 0; half < 2; ++half) {
						tileFlags = stream.read();

						for(int bit = 0; bit < 8; ++bit) {
							// Least significant bit first: a byte of 5 marks columns 0 and 2, or 8
							// and 10 for a row's second byte; a short stream reads -1, which sets
							// all eight flags.
							solid[row][8 * half + bit] = (tileFlags >> bit & 1) == 1;
						}
					}
				}
				stream.close();
			}

			if (fromStore) {
				store.closeRecordStore();
			}
		} catch (IOException error) {
		} catch (RecordStoreException error) {
		}

		// Levels go bottom-up and cells in increasing row and column, so later blocks overlap
		// earlier ones; a cell of height 3 gets three blocks, each 3 px above the last.
		for(int level = 1; level < 16; ++level) {
			for(int row = 0; row < 16; ++row) {
				for(int col = 0; col < 16; ++col) {
					if (cells[row][col] >= level) {
						int drawX = GameMidlet.centerX + 54 + 10 * col - 10 * row;
						int drawY = GameMidlet.centerY - 16 + 5 * col + 5 * row - 3 * (level - 1);
						if (solid[row][col]) {
							GameMidlet.drawSprite(graphics, GameMidlet.spriteSheet, drawX, drawY, 86, 88, 20, 13);
						} else {
							GameMidlet.drawSprite(graphics, GameMidlet.spriteSheet, drawX, drawY, 60, 95, 20, 13);
						}
					}
				}
			}
		}

		imageReady = true;
	}

	/**
	 * Identical to renderMap apart from the System.gc call after clearing.
	 */
	private void renderMapWithGc() {
		Graphics graphics = image.getGraphics();
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		System.gc();
		GameMidlet.drawBackground(graphics, name.hashCode());
		boolean[][] solid = new boolean[16][16];

		try {
			InputStream stream = null;
			RecordStore store = null;
			int tileFlags;
			if (fromStore) {
				if ((store = RecordStore.openRecordStore(name, false)).getNumRecords() == 3) {
					byte[] record = store.getRecord(2);
					stream = new ByteArrayInputStream(record);
				}
			} else {
				stream = GameMidlet.instance.getClass().getResourceAsStream("/maps/" + name + ".sh");
			}

			// two bytes per row, one bit per cell
			if (stream != null) {
				for(int row = 0; row < 16; ++row) {
					for(int half = 0; half < 2; ++half) {
						tileFlags = stream.read();

						for(int bit = 0; bit < 8; ++bit) {
							solid[row][8 * half + bit] = (tileFlags >> bit & 1) == 1;
						}
					}
				}
				stream.close();
			}

			if (fromStore) {
				store.closeRecordStore();
			}
		} catch (IOException error) {
		} catch (RecordStoreException error) {
		}

		for(int level = 1; level < 16; ++level) {
			for(int row = 0; row < 16; ++row) {
				for(int col = 0; col < 16; ++col) {
					if (cells[row][col] >= level) {
						int drawX = GameMidlet.centerX + 54 + 10 * col - 10 * row;
						int drawY = GameMidlet.centerY - 16 + 5 * col + 5 * row - 3 * (level - 1);
						if (solid[row][col]) {
							GameMidlet.drawSprite(graphics, GameMidlet.spriteSheet, drawX, drawY, 86, 88, 20, 13);
						} else {
							GameMidlet.drawSprite(graphics, GameMidlet.spriteSheet, drawX, drawY, 60, 95, 20, 13);
						}
					}
				}
			}
		}

		imageReady = true;
	}

	/**
	 * Reads the static fromStore, which load sets before calling.
	 */
	private LevelMap(String name) throws NullPointerException {
		this.name = name;
		RecordStore store = null;

		try {
			InputStream stream = null;
			if (fromStore) {
				byte[] record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
				stream = new ByteArrayInputStream(record);
			} else {
				// A missing resource gives a null stream, whose read throws NullPointerException
				// straight out to load.
				stream = GameMidlet.instance.getClass().getResourceAsStream("/maps/" + name + ".map");
			}

			cells = new int[16][16];

			// each byte packs the heights of two cells, four bits each
			for (int row = 0; row < 16; row++) {
				for (int half = 0; half < 8; half++) {
					int tileFlags;
					// High nibble first: a byte of 50 gives heights 3 and 2 to columns 2*half and
					// 2*half+1; end of stream reads -1 and gives 15 to both.
					tileFlags = stream.read();
					cells[row][2 * half] = tileFlags >> 4 & 15;
					cells[row][2 * half + 1] = tileFlags & 15;
				}
			}
			stream.close();
		} catch (RecordStoreException storeError) {
			// A store error is printed and, like a missing resource, makes load return null.
			storeError.printStackTrace();
			throw new NullPointerException();
		} catch (IOException ioError) {
			throw new NullPointerException();
		} finally {
			// Runs whether or not reading failed, so an opened store is closed on every path.
			if (fromStore) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException storeError) {
					storeError.printStackTrace();
				}
			}
		}
	}
}
