import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Map layout read from /maps/<name>.mul or from a record store. Results are cached per name and
 * source.
 */
public class MapData {
   public String name;
   public int[] primaryTypes;
   public int[] secondaryTypes;
   public int[][] lowerIds;
   public int[][] lowerSubIds;
   public boolean[][] lowerPassable;
   public int[][] upperIds;
   public int[][] upperSubIds;
   public boolean[][] upperPassable;
   public static Hashtable cache;
   public static MapData current;
   public static boolean recordMode;

   public static MapData load(String name, boolean record) {
      // The same name from the same source reuses the current map without a lookup.
      if(current != null && name.equals(current.name) && recordMode == record) {
         return current;
      } else {
         recordMode = record;
         if(cache == null) cache = new Hashtable();
         // The "d" prefix marks record-store maps and "b" marks resource maps, so the same name
         // from both sources is cached separately.
         current = (MapData) cache.get((record ? "d" : "b") + name);
         if(current != null) return current;
         try {
            current = new MapData( name);
         } catch (NullPointerException e) {
            // A failed load is not cached: Hashtable takes no null value.
            current = null;
            return null;
         }

         cache.put((record ? "d" : "b") + name, current);
         return current;
      }
   }

   /**
    * Read failures surface as NullPointerException. So does a missing resource or record store,
    * through the null stream or store.
    */
   private MapData(String name) throws NullPointerException {
      RecordStore rs = null;
      if(recordMode) {
         try {
            rs = RecordStore.openRecordStore( name, false);
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }
      }

      try {
         InputStream in = null;
         if(recordMode) {
            try {
               // Reads record 3 when the store holds exactly three records, otherwise record 2.
               int recordId = rs.getNumRecords() == 3?3:2;
               byte[] outer = rs.getRecord( recordId);
               ByteArrayInputStream inner = new ByteArrayInputStream(outer);
               in = inner;
            } catch (RecordStoreException e) {
               e.printStackTrace();
            }
         } else {
            in = GameMidlet.instance.getClass().getResourceAsStream("/maps/" + name + ".mul");
         }

         int pIdx;
         int sIdx;
         int w;
         // Format: one count byte, then that many bytes, each split into a high nibble (primary)
         // and a low nibble (secondary).
         int size = in.read();
         this.primaryTypes = new int[size];
         this.secondaryTypes = new int[size];
         for(int i = 0; i < size; ++i) {
            pIdx = in.read();
            sIdx = pIdx >> 4;
            w = pIdx & 15;
            this.primaryTypes[i] = sIdx;
            this.secondaryTypes[i] = w;
         }

         this.lowerIds = new int[3][];
         this.lowerSubIds = new int[3][];
         this.lowerPassable = new boolean[3][];
         int orIdx;
         int row;
         int x;
         int combined;
         // Each of the three lower groups starts with two counts a and b, followed by a+b entry
         // bytes split into nibbles. Only the first a entries are passable; for example, counts
         // 2,1 give three entries with the first two passable.
         for(pIdx = 0; pIdx < 3; ++pIdx) {
            sIdx = in.read();
            orIdx = sIdx + in.read();
            this.lowerIds[pIdx] = new int[orIdx];
            this.lowerSubIds[pIdx] = new int[orIdx];
            this.lowerPassable[pIdx] = new boolean[orIdx];

            for(row = 0; row < orIdx; ++row) {
               x = in.read();
               combined = x >> 4;
               int subId = x & 15;
               this.lowerIds[pIdx][row] = combined;
               this.lowerSubIds[pIdx][row] = subId;
               this.lowerPassable[pIdx][row] = row < sIdx;
            }
         }

         this.upperIds = new int[3][];
         this.upperSubIds = new int[3][];
         this.upperPassable = new boolean[3][];

         for(pIdx = 0; pIdx < 3; ++pIdx) {
            sIdx = in.read();
            orIdx = sIdx + in.read();
            this.upperIds[pIdx] = new int[orIdx];
            this.upperSubIds[pIdx] = new int[orIdx];
            this.upperPassable[pIdx] = new boolean[orIdx];

            for(row = 0; row < orIdx; ++row) {
               x = in.read();
               combined = x >> 4;
               int subId = x & 15;
               this.upperIds[pIdx][row] = combined;
               this.upperSubIds[pIdx][row] = subId;
               // In upper groups the rule is reversed: entries from index a onward are passable.
               this.upperPassable[pIdx][row] = row >= sIdx;
            }
         }
         in.close();
      } catch (IOException e) {
         throw new NullPointerException();
      } finally {
         // The record store is closed whether or not reading succeeded.
         if(recordMode) {
            try {
               rs.closeRecordStore();
            } catch (RecordStoreException e) {
               e.printStackTrace();
            }
         }
      }

   }
}
