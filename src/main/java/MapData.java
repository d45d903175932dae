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
   public int[] startX;
   public int[] startY;
   public int[][] rotorX;
   public int[][] rotorY;
   public boolean[][] rotorSolid;
   public int[][] switchX;
   public int[][] switchY;
   public boolean[][] switchLatching;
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
               in = new ByteArrayInputStream(rs.getRecord( recordId));
            } catch (RecordStoreException e) {
               e.printStackTrace();
            }
         } else {
            in = GameMidlet.instance.getClass().getResourceAsStream("/maps/" + name + ".mul");
         }

         int packed;
         int group;
         int count;
         int total;
         int entry;
         // Format: one count byte, then that many bytes, each split into a high nibble (x) and a
         // low nibble (y).
         int size = in.read();
         this.startX = new int[size];
         this.startY = new int[size];
         for(int i = 0; i < size; ++i) {
            packed = in.read();
            this.startX[i] = packed >> 4;
            this.startY[i] = packed & 15;
         }

         this.rotorX = new int[3][];
         this.rotorY = new int[3][];
         this.rotorSolid = new boolean[3][];
         // Each of the three rotor groups starts with two counts a and b, followed by a+b entry
         // bytes split into nibbles. Only the first a entries are solid; for example, counts
         // 2,1 give three entries with the first two solid.
         for(group = 0; group < 3; ++group) {
            count = in.read();
            total = count + in.read();
            this.rotorX[group] = new int[total];
            this.rotorY[group] = new int[total];
            this.rotorSolid[group] = new boolean[total];

            for(entry = 0; entry < total; ++entry) {
               packed = in.read();
               this.rotorX[group][entry] = packed >> 4;
               this.rotorY[group][entry] = packed & 15;
               this.rotorSolid[group][entry] = entry < count;
            }
         }

         this.switchX = new int[3][];
         this.switchY = new int[3][];
         this.switchLatching = new boolean[3][];

         for(group = 0; group < 3; ++group) {
            count = in.read();
            total = count + in.read();
            this.switchX[group] = new int[total];
            this.switchY[group] = new int[total];
            this.switchLatching[group] = new boolean[total];

            for(entry = 0; entry < total; ++entry) {
               packed = in.read();
               this.switchX[group][entry] = packed >> 4;
               this.switchY[group][entry] = packed & 15;
               // In switch groups the rule is reversed: entries from index a onward are latching.
               this.switchLatching[group][entry] = entry >= count;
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
