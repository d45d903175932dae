/*
 * Tiles are collected and then drawn through LevelMap.drawItem in back-to-front order. add appends
 * to an array that grows as needed and marks the queue dirty. render sorts only when the queue is
 * dirty; it first checks neighbouring pairs, so a list already in order costs one linear pass, and
 * then it draws the first count items. clear only resets count and leaves dirty unchanged.
 */
import javax.microedition.lcdui.Graphics;

public final class RenderQueue {

  /**
   * Only the first count slots are live; slots past count may still hold old tiles.
   */
  public Tile[] items;
  public int count;
  public boolean dirty;

  public RenderQueue() {
    items = new Tile[16];
    count = 0;
    dirty = true;
  } // constructor

  public final void clear() {
    count = 0;
  } // clear

  public final void add(Tile item) {
    ensureCapacity(count + 1);
    items[count] = item;
    count++;
    dirty = true;
  } // add

  public final void render(Graphics g, int animFrame, int tick, LevelMap map) {
    int auxCount = count;
    if (dirty) {
      // order by x + y, then y, then kind, so nearer items are drawn later
      boolean sorted = true;
      for (int i = 0; i < auxCount - 1; i++) {
        Tile curr = items[i];
        Tile next = items[i + 1];
        int currSum = curr.x + curr.y;
        int nextSum = next.x + next.y;
        int diff = currSum - nextSum;
        if (diff > 0 || (diff == 0 && curr.y > next.y)
            || (diff == 0 && curr.y == next.y && curr.kind > next.kind)) {
          sorted = false;
          break;
        }
      }
      if (!sorted) {
        for (int i = 0; i < auxCount - 1; i++) {
          // This exchange sort leaves the smallest remaining tile at position i after each outer
          // pass; for example, a tile at (2,1) with sum 3 is swapped behind a tile at (0,2) with
          // sum 2.
          for (int j = i + 1; j < auxCount; j++) {
            Tile curr = items[i];
            Tile next = items[j];
            int currSum = curr.x + curr.y;
            int nextSum = next.x + next.y;
            int diff = currSum - nextSum;
            if (diff > 0 || (diff == 0 && curr.y > next.y)
                || (diff == 0 && curr.y == next.y && curr.kind > next.kind)) {
              items[i] = next;
              items[j] = curr;
            }
          } // j
        } // i
      }
      dirty = false;
    }
    for (int i = 0; i < count; i++) {
      map.drawItem(g, items[i], animFrame, tick);
    } // i
  } // render

  private void ensureCapacity(int capacity) {
    int oldCapacity = items.length;
    if (oldCapacity >= capacity) {
      return;
    }
    // The capacity doubles until it is large enough; for example, 16 slots needing 17 become 32.
    int newCapacity = oldCapacity * 2;
    while (newCapacity < capacity) {
      newCapacity *= 2;
    }
    Tile[] oldArray = items;
    items = new Tile[newCapacity];
    // Only the first count entries are copied, which are the live ones.
    System.arraycopy(oldArray, 0, items, 0, count);
  } // ensureCapacity

} // class RenderQueue
