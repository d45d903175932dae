import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds one parsed map. Most bytes pack two 4-bit fields, high nibble first, so 0x35 gives 3 and
 * 5.
 */
public final class MapData2 {
	public String mapName;
	public int tileWidthBits;
	public int tileHeightBits;
	public int layerWidthBits;
	public int layerHeightBits;
	public int[] tileIndexes;
	public int[] tileVariants;
	public boolean[] tileSolid;
	public int[] objectIndexes;
	public int[] objectVariants;
	public boolean[] objectSolid;
	public int[][] objectFrames;
	public int[] groundIds;
	public int[] groundVariants;
	public int[][] layerA;
	public int[][] layerB;
	public boolean[][] layerAFlags;
	public int[][] zoneA;
	public int[][] zoneB;
	public boolean[][] zoneFlags;
	public static MapData2 cached;
	public static boolean cachedReadOnly;

	/**
	 * Keeps one map cached, keyed by name and readOnly. Returns null if the map cannot be built.
	 */
	public static MapData2 load(String name, boolean readOnly) {
		if (cached != null && name.equals(cached.mapName) && cachedReadOnly == readOnly) {
			return cached;
		}
		// Cleared before building, so a failed build leaves null and the next call tries again.
		cached = null;
		cachedReadOnly = readOnly;
		try {
			cached = new MapData2(name, readOnly);
		} catch (NullPointerException nullPointerException) {
			// a missing or unreadable map leaves the cache empty
		}
		return cached;
	}

	/**
	 * Every failure surfaces as NullPointerException, which load catches.
	 */
	private MapData2(String name, boolean readOnly) throws NullPointerException {
		InputStream inputStream;
		RecordStore recordStore = null;
		if (readOnly) {
			try {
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
			if (readOnly) {
				try {
					// Reads record 3 when the store holds exactly three records, otherwise record
					// 2.
					byte[] recordData = recordStore.getRecord(recordStore.getNumRecords() == 3 ? 3 : 2);
					inputStream = new ByteArrayInputStream(recordData);
				}
				catch (RecordStoreException recordStoreException) {
					recordStoreException.printStackTrace();
				}
			} else {
				inputStream = GameMidlet.instance.getClass().getResourceAsStream("/maps/" + name + ".sin");
			}
			packed = inputStream.read();
			this.tileWidthBits = packed >> 4;
			this.tileHeightBits = packed & 0xF;
			packed = inputStream.read();
			this.layerWidthBits = packed >> 4;
			this.layerHeightBits = packed & 0xF;
			// The first count entries are solid and the following value entries are not.
			int count = inputStream.read();
			value = inputStream.read();
			this.tileIndexes = new int[count + value];
			this.tileVariants = new int[count + value];
			this.tileSolid = new boolean[count + value];
			for (index = 0; index < count + value; ++index) {
				int packedTile = inputStream.read();
				this.tileIndexes[index] = packedTile >> 4;
				this.tileVariants[index] = packedTile & 0xF;
				this.tileSolid[index] = index < count;
			}
			count = inputStream.read();
			value = inputStream.read();
			this.objectIndexes = new int[count + value];
			this.objectVariants = new int[count + value];
			this.objectSolid = new boolean[count + value];
			this.objectFrames = new int[count + value][];
			for (index = 0; index < count + value; ++index) {
				packed = inputStream.read();
				this.objectIndexes[index] = packed >> 4;
				this.objectVariants[index] = packed & 0xF;
				this.objectSolid[index] = index < count;
				int frameCount = inputStream.read();
				// four 2-bit frames are packed into each byte
				int byteCount = (frameCount + 3) / 4;
				this.objectFrames[index] = new int[frameCount];
				for (int i = 0; i < byteCount; ++i) {
					int packedFrames = inputStream.read();
					try {
						// Writes past frameCount in the last byte throw, and the catch drops them.
						this.objectFrames[index][4 * i + 0] = packedFrames >> 0 & 3;
						this.objectFrames[index][4 * i + 1] = packedFrames >> 2 & 3;
						this.objectFrames[index][4 * i + 2] = packedFrames >> 4 & 3;
						this.objectFrames[index][4 * i + 3] = packedFrames >> 6 & 3;
					}
					catch (ArrayIndexOutOfBoundsException ignored) {
					}
				}
			}
			packed = inputStream.read();
			this.groundIds = new int[packed];
			this.groundVariants = new int[packed];
			for (int i = 0; i < this.groundIds.length; ++i) {
				value = inputStream.read();
				this.groundIds[i] = value >> 4;
				this.groundVariants[i] = value & 0xF;
			}
			this.layerA = new int[3][];
			this.layerB = new int[3][];
			this.layerAFlags = new boolean[3][];
			for (int i = 0; i < 3; ++i) {
				count = inputStream.read();
				int extra = inputStream.read();
				int total = count + extra;
				this.layerA[i] = new int[total];
				this.layerB[i] = new int[total];
				this.layerAFlags[i] = new boolean[total];
				for (int j = 0; j < total; ++j) {
					value = inputStream.read();
					this.layerA[i][j] = value >> 4;
					this.layerB[i][j] = value & 0xF;
					this.layerAFlags[i][j] = j < count;
				}
			}
			this.zoneA = new int[3][];
			this.zoneB = new int[3][];
			this.zoneFlags = new boolean[3][];
			for (int i = 0; i < 3; ++i) {
				count = inputStream.read();
				int extra = inputStream.read();
				int total = count + extra;
				this.zoneA[i] = new int[total];
				this.zoneB[i] = new int[total];
				this.zoneFlags[i] = new boolean[total];
				for (int j = 0; j < total; ++j) {
					value = inputStream.read();
					this.zoneA[i][j] = value >> 4;
					this.zoneB[i][j] = value & 0xF;
					// Unlike layerAFlags, this marks the entries after the first count.
					this.zoneFlags[i][j] = j >= count;
				}
			}
			inputStream.close();
		}
		catch (IOException iOException) {
			// Turned into NullPointerException so load handles read errors like a missing map.
			throw new NullPointerException();
		}
		finally {
			if (readOnly) {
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
