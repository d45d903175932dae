/*
 * Parses a packed binary map into coordinate arrays and keeps the last result cached; the map
 * comes either from a bundled /maps/<name>.sin resource or from a record in a named record store.
 * Most positions take one byte, with x in the high nibble and y in the low, so each lies in 0 to
 * 15. load checks the cache and then runs the private constructor, which reads in a fixed order:
 * start, goal, enemies, movers with their step lists, markers, three rotor groups and three switch
 * groups.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MapData2 {
	public String mapName;
	public int startX;
	public int startY;
	public int goalX;
	public int goalY;
	public int[] enemyX;
	public int[] enemyY;
	public boolean[] enemyActive;
	public int[] moverX;
	public int[] moverY;
	public boolean[] moverAlternate;
	public int[][] moverSteps;
	public int[] markerX;
	public int[] markerY;
	public int[][] rotorX;
	public int[][] rotorY;
	public boolean[][] rotorSolid;
	public int[][] switchX;
	public int[][] switchY;
	public boolean[][] switchLatching;
	public static MapData2 cached;
	public static boolean cachedFromStore;

	/**
	 * Keeps one map cached, keyed by name and fromStore. Returns null if the map cannot be built.
	 */
	public static MapData2 load(String name, boolean fromStore) {
		// A hit needs both the same name and the same source, so a stored map and a bundled map
		// with one name are never confused.
		if (cached != null && name.equals(cached.mapName) && cachedFromStore == fromStore) {
			return cached;
		}
		// Clearing first means a failed build returns null instead of the previously cached map.
		cached = null;
		cachedFromStore = fromStore;
		try {
			cached = new MapData2(name, fromStore);
		} catch (NullPointerException nullPointerException) {
			// a missing or unreadable map leaves the cache empty
		}
		return cached;
	}

	private MapData2(String name, boolean fromStore) throws NullPointerException {
		InputStream inputStream;
		RecordStore recordStore = null;
		if (fromStore) {
			try {
				// With false, a missing store is not created; recordStore then stays null and the
				// getRecord call below throws NullPointerException, which load catches.
				recordStore = RecordStore.openRecordStore(name, false);
			}
			catch (RecordStoreException recordStoreException) {
				recordStoreException.printStackTrace();
			}
		}
		try {
			int index;
			int value;
			int packed;
			inputStream = null;
			if (fromStore) {
				try {
					// A store holding exactly three records is read from record 3; any other count
					// reads record 2.
					byte[] recordData = recordStore.getRecord(recordStore.getNumRecords() == 3 ? 3 : 2);
					inputStream = new ByteArrayInputStream(recordData);
				}
				catch (RecordStoreException recordStoreException) {
					recordStoreException.printStackTrace();
				}
			} else {
				// A missing resource yields null, so the first read throws NullPointerException
				// and load returns null.
				inputStream = GameMidlet.instance.getClass().getResourceAsStream("/maps/" + name + ".sin");
			}
			packed = inputStream.read();
			// For example, byte 0x53 gives startX 5 and startY 3.
			this.startX = packed >> 4;
			this.startY = packed & 0xF;
			packed = inputStream.read();
			this.goalX = packed >> 4;
			this.goalY = packed & 0xF;
			// The first count entries are active and the following value entries are not.
			int count = inputStream.read();
			value = inputStream.read();
			// For example, count 2 and value 1 give three enemies, the first two active.
			this.enemyX = new int[count + value];
			this.enemyY = new int[count + value];
			this.enemyActive = new boolean[count + value];
			for (index = 0; index < count + value; ++index) {
				int packedTile = inputStream.read();
				this.enemyX[index] = packedTile >> 4;
				this.enemyY[index] = packedTile & 0xF;
				this.enemyActive[index] = index < count;
			}
			count = inputStream.read();
			value = inputStream.read();
			this.moverX = new int[count + value];
			this.moverY = new int[count + value];
			this.moverAlternate = new boolean[count + value];
			this.moverSteps = new int[count + value][];
			for (index = 0; index < count + value; ++index) {
				packed = inputStream.read();
				this.moverX[index] = packed >> 4;
				this.moverY[index] = packed & 0xF;
				this.moverAlternate[index] = index < count;
				int frameCount = inputStream.read();
				// four 2-bit frames are packed into each byte
				int byteCount = (frameCount + 3) / 4;
				this.moverSteps[index] = new int[frameCount];
				for (int i = 0; i < byteCount; ++i) {
					int packedFrames = inputStream.read();
					try {
						this.moverSteps[index][4 * i + 0] = packedFrames >> 0 & 3;
						this.moverSteps[index][4 * i + 1] = packedFrames >> 2 & 3;
						this.moverSteps[index][4 * i + 2] = packedFrames >> 4 & 3;
						this.moverSteps[index][4 * i + 3] = packedFrames >> 6 & 3;
					}
					catch (ArrayIndexOutOfBoundsException ignored) {
					}
				}
			}
			packed = inputStream.read();
			this.markerX = new int[packed];
			this.markerY = new int[packed];
			for (int i = 0; i < this.markerX.length; ++i) {
				value = inputStream.read();
				this.markerX[i] = value >> 4;
				this.markerY[i] = value & 0xF;
			}
			// Exactly three rotor groups follow, each with its own count and extra header.
			this.rotorX = new int[3][];
			this.rotorY = new int[3][];
			this.rotorSolid = new boolean[3][];
			for (int i = 0; i < 3; ++i) {
				count = inputStream.read();
				int extra = inputStream.read();
				int total = count + extra;
				this.rotorX[i] = new int[total];
				this.rotorY[i] = new int[total];
				this.rotorSolid[i] = new boolean[total];
				for (int j = 0; j < total; ++j) {
					value = inputStream.read();
					this.rotorX[i][j] = value >> 4;
					this.rotorY[i][j] = value & 0xF;
					this.rotorSolid[i][j] = j < count;
				}
			}
			this.switchX = new int[3][];
			this.switchY = new int[3][];
			this.switchLatching = new boolean[3][];
			for (int i = 0; i < 3; ++i) {
				count = inputStream.read();
				int extra = inputStream.read();
				int total = count + extra;
				this.switchX[i] = new int[total];
				this.switchY[i] = new int[total];
				this.switchLatching[i] = new boolean[total];
				for (int j = 0; j < total; ++j) {
					value = inputStream.read();
					this.switchX[i][j] = value >> 4;
					this.switchY[i][j] = value & 0xF;
					// Unlike rotorSolid, this marks the entries after the first count.
					this.switchLatching[i][j] = j >= count;
				}
			}
			inputStream.close();
		}
		catch (IOException iOException) {
			// Turning IOException into NullPointerException lets load's single catch handle read
			// failures too.
			throw new NullPointerException();
		}
		finally {
			if (fromStore) {
				try {
					recordStore.closeRecordStore();
				}
				catch (RecordStoreException recordStoreException) {
					recordStoreException.printStackTrace();
				}
			}
		}
	}

}
