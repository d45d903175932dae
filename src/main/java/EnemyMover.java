// Background mover for one piece of a GameScreen: steps the piece in its facing direction,
// more often when another piece lies that way
public final class EnemyMover implements Runnable {

   /**
    * Slot of this piece in level.pieces; the same value is put into level.pending and compared
    * with level.hitIndex.
    */
   public int index;
   public GameScreen level;
   /**
    * Taken once from level.pieces[index] in the constructor and used for every position and facing
    * check in run().
    */
   public Card enemy;

   public EnemyMover (int index,GameScreen level){
        this.index = index;
        this.level = level;
        enemy = level.pieces[index];
        // Handed to GameMidlet.postRunnable only after all fields that run() reads are set.
        GameMidlet.postRunnable(this);
    }
    
    public final void run(){
        try {
            // An interrupt during any sleep or wait ends this loop, and run() then returns.
            while (level.running) {

                // Checks paused without the lock first, then waits on the level's monitor in a
                // loop until another thread clears paused and notifies.
                if (level.paused) {
                    synchronized (level) {
                        while (level.paused) {
                            level.wait();
                        }
                    }
                }
                if (level.pieces[index].visible) {

                    // Acts only when level.placed equals level.startCount and either winner is
                    // negative or no more than 3 ticks have passed since endTick; otherwise it
                    // polls every 100 to 200 ms.
                    if (level.placed == level.startCount && (level.winner < 0 || level.tick - level.endTick <= 3)) {
                        // Moves start only with no winner and at least 6 ticks after startTick:
                        // startTick 10 allows moves from tick 16.
                        if (level.winner < 0 && level.tick - level.startTick >= 6) {

                            // The low two bits of the cursor's icon type give the facing 0 to 3,
                            // so iconType 6 gives 2.
                            int direction = enemy.cursor.iconType & 3;

                            if (enemy.canStepTo(direction, level.map)) {
                                boolean found = false;

                                // Looks for the first other visible piece lying in the facing: for
                                // 0 it has a smaller x than this piece, for 2 a larger x, for 1 a
                                // larger y, for 3 a smaller y. The break stops at the first match.
                                int i = 0;
                                while (i < level.pieces.length) {
                                    if (i != index) {
                                        Tile other;
                                        if ((other = level.pieces[i]).visible) {
                                            if (direction == 0 && enemy.x > other.x) {
                                                found = true;
                                            } else if (direction == 2 && enemy.x < other.x) {
                                                found = true;
                                            } else if (direction == 1 && enemy.y < other.y) {
                                                found = true;
                                            } else {
                                                if (direction != 3 || enemy.y <= other.y) {
                                                    ++i;
                                                    continue;
                                                }
                                                found = true;
                                            }
                                            break;
                                        }
                                    }
                                    ++i;
                                }

                                // A found piece needs a roll under 75 to move, and no found piece
                                // needs a roll of 75 or more, so a piece steps far more often
                                // toward others.
                                int roll = GameMidlet.randomInt(0, 100);
                                if (found && roll < 75 || !found && roll >= 75) {
                                    // Moving also needs more than roamerDelay ticks since
                                    // lastHitTick, unless this piece is level.hitIndex.
                                    if (level.tick - level.lastHitTick > level.roamerDelay || level.hitIndex == index) {
                                        // At most one direct move per tick. A second chance in the
                                        // same tick appends index to level.pending once, with
                                        // moveQueued blocking duplicates and the level lock
                                        // guarding the shared pendingCount increment.
                                        if (enemy.lastMoveTick != level.tick) {
                                            level.movePiece(index);
                                        } else if (!enemy.moveQueued) {
                                            synchronized (level) {
                                                level.pending[level.pendingCount++] = index;
                                            }
                                            enemy.moveQueued = true;
                                        }
                                    }
                                }
                            }

                            // A slower 200 to 400 ms pace applies while moves are allowed.
                            Thread.sleep(GameMidlet.randomInt(200, 400));
                            continue;
                        }

                        Thread.sleep(GameMidlet.randomInt(100, 200));
                        continue;
                    }

                    Thread.sleep(GameMidlet.randomInt(100, 200));
                    continue;
                } else {
                    Thread.sleep(GameMidlet.randomInt(100, 200));
                }
            }
        } catch (InterruptedException ie) {

        }

    }
}
