/*
 * Runs one attempt at a level on a 16 by 16 grid. reset() fills board with the pieces that occupy
 * cells, underBoard with switches and non-solid rotors, and drawSlots with everything drawn.
 * handleKey pushes one token per press into inputQueue, and run() drains it between repaints, so
 * player moves go through movePlayer, followed each tick by enemy and mover steps. removeSprite
 * and placeSprite keep board and drawSlots in step, while setSwitch updates switches under moved
 * pieces. tick, startTick and endTick set the phase: a 6-tick countdown, play while endTick is -1,
 * then a win or loss screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Represents a running game session: loads a level's map, places pieces,
// handles player input (queued), runs enemy/object movement ticks, and draws the board.
public final class GameScreen2 extends GameCanvas implements Runnable {
   /**
    * Counts game ticks; run() adds one per loop pass and reset() sets it to 0.
    */
   public int tick;
   /**
    * Advances twice per tick; it drives sprite animation and is stamped into lastHitTime by
    * removeSprite.
    */
   public int animFrame;
   public LevelMap map;
   /**
    * Indexed [x][y] and holds the single piece occupying each cell, null when empty; enemies and
    * movers may only enter a null cell or a Card.
    */
   public Tile[][] board;
   /**
    * Indexed like board; holds switches and non-solid rotors, which pieces pass over without being
    * blocked.
    */
   public Tile[][] underBoard;
   /**
    * Each press is a 0 token; processInput only counts tokens and ignores their value.
    */
   public IntQueue inputQueue;
   public String levelLabel;
   public RenderQueue drawSlots;
   /**
    * Loop condition for run(); it is cleared when leaving this screen so the loop stops.
    */
   public boolean running;
   public Card player;
   public HintIcon[] enemies;
   public HintIcon[] movers;
   public MapData2 levelData;
   /**
    * Stays 0 until the first accepted press of an attempt, so time before that press is not
    * counted.
    */
   public long sessionStartMs;
   public long sessionDurationMs;
   public String durationText;
   /**
    * reset() sets this to 0 together with tick, so tick - startTick counts ticks of the current
    * attempt, and values under 6 are the countdown.
    */
   public int startTick;
   /**
    * Is -1 while the attempt is in play and is set to the tick of winning or losing; the end
    * screens appear once tick - endTick exceeds 3.
    */
   public int endTick;
   /**
    * Counts reset() calls, including the constructor's, so it is 1 on the first attempt; paint and
    * handleKey offer a skip once it exceeds 4.
    */
   public int resetCount;
   public String recordText;
   /**
    * A value of -1 marks a level outside singleLevels: there is no unlocking and no next level,
    * and finishLevel passes the label to syncIntRecord.
    */
   public int levelIndex;
   /**
    * Set by hideNotify; the next paint clears it and wakes run().
    */
   public boolean paused = false;

   public GameScreen2(LevelEntry entry) {
      this.levelIndex = entry.levelIndex;
      this.levelData = entry.loadMap();
      this.map = entry.loadLevelMap();
      this.levelLabel = entry.name;
      this.map.getImage();
      this.inputQueue = new IntQueue();
      this.drawSlots = new RenderQueue();
      this.player = new Card(0);
      this.running = true;
      this.resetCount = 0;
      // reset() needs levelData, drawSlots and player already set.
      this.reset();
      // Handed to GameMidlet.postRunnable only after the first reset() has built the board.
      GameMidlet.postRunnable(this);
   }

   private final void reset() {
      // Counted before anything else, so the constructor's call leaves it at 1.
      ++this.resetCount;
      this.sessionStartMs = 0L;
      this.startTick = this.tick = 0;
      this.animFrame = 0;
      // Fresh grids drop all pieces from the previous attempt; only the player object is reused
      // and placed again.
      this.board = new Tile[16][16];
      this.underBoard = new Tile[16][16];
      this.drawSlots.clear();
      this.endTick = -1;
      int col = this.levelData.startX;
      int row = this.levelData.startY;
      this.player.x = col;
      this.player.y = row;
      this.player.visible = true;
      this.player.direction = 0;
      // With lastMoveTick 0 and direction 0, a first move at tick 6 faces (6 - 0 + 0 - 1) & 3 = 1.
      this.player.lastMoveTick = 0;
      this.player.moveQueued = false;
      this.board[col][row] = this.player;
      this.drawSlots.add(this.player);
      // enemyX, enemyY and enemyActive are parallel arrays of equal length, one entry per enemy.
      this.enemies = new HintIcon[this.levelData.enemyX.length];

      int i;
      for (i = 0; i < this.enemies.length; ++i) {
         this.enemies[i] = new HintIcon(true);
         // enemyActive decides whether the player can step onto this piece and survive (see
         // movePlayer).
         this.enemies[i].active = this.levelData.enemyActive[i];
         col = this.levelData.enemyX[i];
         row = this.levelData.enemyY[i];
         this.enemies[i].x = col;
         this.enemies[i].y = row;
         this.enemies[i].visible = true;
         this.board[col][row] = this.enemies[i];
         this.drawSlots.add(this.enemies[i]);
      }

      // moverX, moverY, moverAlternate and moverSteps are parallel per mover; frame indexes into
      // that mover's step list.
      this.movers = new HintIcon[this.levelData.moverX.length];

      for (i = 0; i < this.movers.length; ++i) {
         this.movers[i] = new HintIcon(false);
         this.movers[i].active = false;
         this.movers[i].alternate = this.levelData.moverAlternate[i];
         this.movers[i].frame = 0;
         col = this.levelData.moverX[i];
         row = this.levelData.moverY[i];
         this.movers[i].x = col;
         this.movers[i].y = row;
         this.movers[i].visible = true;
         this.board[col][row] = this.movers[i];
         this.drawSlots.add(this.movers[i]);
      }

      // The goal is only drawn and never put on board, so it blocks nothing; movePlayer compares
      // coordinates with goalX and goalY instead.
      Tile goal = new ShieldIcon();
      goal.x = this.levelData.goalX;
      goal.y = this.levelData.goalY;
      goal.visible = true;
      this.drawSlots.add(goal);

      // Markers go on board, so they block enemies and movers, and movePlayer can push them or
      // swap with them.
      for (i = 0; i < this.levelData.markerX.length; ++i) {
         Tile marker = new MarkerWidget();
         marker.visible = true;
         marker.x = this.levelData.markerX[i];
         marker.y = this.levelData.markerY[i];
         this.drawSlots.add(marker);
         this.board[marker.x][marker.y] = marker;
      }

      // There are three kinds, 0 to 2, so rotorX, rotorY, rotorSolid, switchX, switchY and
      // switchLatching each need three rows.
      for (i = 0; i < 3; ++i) {
         int k;
         for (k = 0; k < this.levelData.rotorX[i].length; ++k) {
            Rotor rotor = new Rotor(i);
            rotor.visible = true;
            rotor.x = this.levelData.rotorX[i][k];
            rotor.y = this.levelData.rotorY[i][k];
            this.drawSlots.add(rotor);
            rotor.solid = this.levelData.rotorSolid[i][k];
            // A solid rotor occupies its board cell and blocks movement; any other rotor lies in
            // underBoard and is passed over.
            if (rotor.solid) {
               this.board[rotor.x][rotor.y] = rotor;
            } else {
               this.underBoard[rotor.x][rotor.y] = rotor;
            }
         }

         for (k = 0; k < this.levelData.switchX[i].length; ++k) {
            SwitchTile switchTile = new SwitchTile(i);
            switchTile.visible = true;
            switchTile.x = this.levelData.switchX[i][k];
            switchTile.y = this.levelData.switchY[i][k];
            switchTile.latching = this.levelData.switchLatching[i][k];
            this.drawSlots.add(switchTile);
            this.underBoard[switchTile.x][switchTile.y] = switchTile;
         }
      }

   }

   /**
    * Synchronized on this, the monitor run() waits on, so the notifyAll below runs while holding
    * it; the inner synchronized block re-enters the same monitor.
    */
   public final synchronized void paint(Graphics g) {
      GameMidlet.lastRepaintTime = System.currentTimeMillis();
      // The first paint after hideNotify ends the pause: it clears paused, mutes sound when
      // soundSetting is 2, and wakes run().
      if (this.paused) {
         this.paused = false;
         GameMidlet.setSoundMuted(GameMidlet.soundSetting == 2);
         synchronized(this) {
            this.notifyAll();
         }
      }

      g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
      g.drawImage(this.map.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
      // The map image is drawn first, then all pieces on top of it.
      this.drawSlots.render(g, this.animFrame, this.tick, this.map);
      int elapsed;
      if (this.player.visible && this.endTick != -1) {
         for(int k = 0; k < 6; ++k) {
            // Draws six copies of the player sprite 20 px apart, each bobbing with its own phase:
            // with animFrame 4 and k 0, px = centerX + 5 and py = centerY + 32.
            int px = 4 + k * 20 + (this.animFrame + k) % 3 + GameMidlet.centerX;
            int py = 20 + 3 * ((this.animFrame + k) % 6) + GameMidlet.centerY;
            this.player.draw(g, this.animFrame, this.tick, px, py);
         }

         // Texts are centred on centerX + 64, the middle of the 128 px wide board area.
         GameMidlet.altFont.drawString(g, "LEVEL CLEARED", GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth("LEVEL CLEARED") / 2, 30);
         // The record goes at row 3 and this attempt's time at row 14, both right-aligned 3 px
         // from the screen edge.
         GameMidlet.altFont.drawString(g, this.recordText, GameMidlet.screenWidth - 3 - GameMidlet.altFont.stringWidth(this.recordText), 3);
         GameMidlet.altFont.drawString(g, this.durationText, GameMidlet.screenWidth - 3 - GameMidlet.altFont.stringWidth(this.durationText), 14);
      }

      String label;
      if (!this.player.visible) {
         GameMidlet.altFont.drawString(g, "OH NO", GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth("OH NO") / 2, 30);
      }

      // The countdown shows during the first 6 ticks; elapsed / 2 picks countdownWords entry 0 to
      // 2 for two ticks each, so tick 5 shows entry 2.
      if ((elapsed = this.tick - this.startTick) >= 0 && elapsed < 6) {
         label = GameMidlet.toUpper(this.levelLabel);
         GameMidlet.altFont.drawString(g, label, GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth(label) / 2, 3);
         elapsed /= 2;
         // Clips to the 128 by 128 board so the sliding word stays inside it; the clip stays set
         // for all drawing after this block.
         g.setClip(GameMidlet.centerX, GameMidlet.centerY, 128, 128);
         // The word's y is 30 + (2 * animFrame) % (screenHeight - 50), so it slides down and
         // wraps; with screenHeight 160 and animFrame 60 it is 30 + 10 = 40.
         GameMidlet.altFont.drawString(g, GameMidlet.countdownWords[elapsed], GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth(GameMidlet.countdownWords[elapsed]) / 2, 30 + 2 * this.animFrame % (GameMidlet.screenHeight - 50));
      }

      // The player's cursor shows only during play after the countdown.
      if (this.player.visible && this.endTick == -1 && this.tick - this.startTick >= 6) {
         this.map.drawItem(g, this.player.cursor, this.animFrame, this.tick);
      }

      
      // These label conditions match the key 21 branches in handleKey, so changing one side means
      // changing the other.
      if(this.player.visible && this.endTick == -1 && this.tick - this.startTick >= 6){
          GameMidlet.drawTopLabel(g,"RESTART");
      }
      else 
        if(this.player.visible && this.endTick != -1 && this.tick - this.endTick > 3){
            GameMidlet.drawTopLabel(g,"PLAY AGAIN");
            // After a win, a level with a next entry invites any key to go on, the last entry
            // shows the closing message, and levelIndex -1 shows neither.
            if (this.levelIndex != -1) {
               if (this.levelIndex + 1 < GameMidlet.singleLevels.length) {
                  GameMidlet.altFont.drawString(g, "PRESS ANY KEY TO", GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth("PRESS ANY KEY TO") / 2, GameMidlet.screenHeight - 37);
                  GameMidlet.altFont.drawString(g, "PLAY NEXT LEVEL", GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth("PLAY NEXT LEVEL") / 2, GameMidlet.screenHeight - 26);
               } else {
                  GameMidlet.altFont.drawString(g, "YOU ARE NOW", GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth("YOU ARE NOW") / 2, GameMidlet.screenHeight - 37);
                  GameMidlet.altFont.drawString(g, "A KODO MASTER", GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth("A KODO MASTER") / 2, GameMidlet.screenHeight - 26);
               }
            }
       }
            else if (!this.player.visible && this.endTick != -1 && this.tick - this.endTick > 3) {
               GameMidlet.altFont.drawString(g, "PRESS ANY KEY TO", GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth("PRESS ANY KEY TO") / 2, GameMidlet.screenHeight - 37);
               GameMidlet.altFont.drawString(g, "RETRY", GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth("RETRY") / 2, GameMidlet.screenHeight - 26);
               // Skipping is offered from the fifth failed attempt on, and only when a next level
               // exists.
               if (this.resetCount > 4 && this.levelIndex != -1 && this.levelIndex + 1 < GameMidlet.singleLevels.length) {
                  GameMidlet.drawTopLabel(g, "SKIP LEVEL");
               }
            }
            
        // BACK is drawn in every state, matching key 22 in handleKey.
        GameMidlet.drawBottomLabel(g,"BACK");
   }

   /**
    * One tick is three input polls, two repaints and about 400 ms of sleep, so animFrame
    * advances twice per tick.
    */
   public final void run() {
      while(this.running) {
         // Waits on this until paint clears paused and calls notifyAll; checking outside the lock
         // first avoids locking on normal passes.
         if (paused) {
            synchronized (this) {
               try {
                  while (paused) {
                     wait();
                  }
               } catch (InterruptedException e) {
               }
            }
         }
         // Input is polled three times per tick, so a press takes effect within one 200 ms sleep.
         this.processInput();
         GameMidlet.repaintCanvas(this);
         ++this.animFrame;

         try {
            Thread.sleep(200L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         this.processInput();
         GameMidlet.repaintCanvas(this);
         ++this.animFrame;

         try {
            Thread.sleep(200L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         this.processInput();
         ++this.tick;
         int i;
         // A press that came too soon in the previous tick was held in moveQueued and is carried out
         // now, before the enemies move.
         if (this.player.moveQueued && this.player.visible) {
            this.player.moveQueued = false;
            this.movePlayer();
         }

         // Enemies and movers stay still during the countdown and after the attempt ends.
         if (this.tick - this.startTick >= 6 && this.endTick == -1) {
            // Enemies move in array order, and each move updates board at once, so a later enemy
            // sees where earlier ones went this tick.
            for(i = 0; i < this.enemies.length; ++i) {
               Tile enemy;
               if ((enemy = this.enemies[i]).visible) {
                  int direction = -1;
                  int nx = 0;
                  int ny = 0;
                  Tile target = null;
                  // Each enemy closes the vertical gap first, then the horizontal one, taking the
                  // first direction the map allows whose cell is empty or holds a Card: for a
                  // player with smaller y and larger x, it tries 3 and then 2.
                  if (this.player.y < enemy.y && enemy.canStepTo(3, this.map)) {
                     nx = enemy.x + GameMidlet.dirX[3];
                     ny = enemy.y + GameMidlet.dirY[3];
                     if ((target = this.board[nx][ny]) == null || target instanceof Card) {
                        direction = 3;
                     }
                  }

                  if (direction == -1 && this.player.y > enemy.y && enemy.canStepTo(1, this.map)) {
                     nx = enemy.x + GameMidlet.dirX[1];
                     ny = enemy.y + GameMidlet.dirY[1];
                     if ((target = this.board[nx][ny]) == null || target instanceof Card) {
                        direction = 1;
                     }
                  }

                  if (direction == -1 && this.player.x < enemy.x && enemy.canStepTo(0, this.map)) {
                     nx = enemy.x + GameMidlet.dirX[0];
                     ny = enemy.y + GameMidlet.dirY[0];
                     if ((target = this.board[nx][ny]) == null || target instanceof Card) {
                        direction = 0;
                     }
                  }

                  if (direction == -1 && this.player.x > enemy.x && enemy.canStepTo(2, this.map)) {
                     nx = enemy.x + GameMidlet.dirX[2];
                     ny = enemy.y + GameMidlet.dirY[2];
                     if ((target = this.board[nx][ny]) == null || target instanceof Card) {
                        direction = 2;
                     }
                  }

                  if (direction != -1) {
                     // removeSprite(target) clears board at nx, ny, so placing the enemy must come
                     // after it or the enemy's new cell would be emptied.
                     this.removeSprite(enemy);
                     this.setSwitch(enemy.x, enemy.y, false);
                     this.setSwitch(nx, ny, true);
                     // target is null for an empty cell, which removeSprite ignores; a Card here
                     // is removed, so catching the player hides it and ends the attempt below.
                     this.removeSprite(target);
                     this.placeSprite(enemy, nx, ny);
                     if (target == this.player) {
                        GameMidlet.playSound(0);
                     }
                  }
               }
            }

            for(i = 0; i < this.movers.length; ++i) {
               HintIcon mover;
               if ((mover = this.movers[i]).visible) {
                  // Alternate movers try one step per tick and keep their frame when blocked,
                  // waiting on that step; the others try up to their whole list, skipping each
                  // blocked step. With steps {0, 1, 2} at frame 0 and step 0 blocked, a
                  // non-alternate mover moves by step 1 and ends at frame 2.
                  int attempts = mover.alternate ? 1 : this.levelData.moverSteps[i].length;

                 for(int k = 0; k < attempts; ++k) {
                    int step = this.levelData.moverSteps[i][mover.frame];
                     if (mover.canStepTo(step, this.map)) {
                        int nx = mover.x + GameMidlet.dirX[step];
                        int ny = mover.y + GameMidlet.dirY[step];
                        Tile target;
                        if ((target = this.board[nx][ny]) == null || target instanceof Card) {
                           if (target == this.player) {
                              GameMidlet.playSound(0);
                           }

                           this.removeSprite(mover);
                           this.setSwitch(mover.x, mover.y, false);
                           this.setSwitch(nx, ny, true);
                           this.removeSprite(target);
                           this.placeSprite(mover, nx, ny);
                           // A successful step advances the frame once and stops further tries
                           // this tick.
                           mover.frame = (mover.frame + 1) % this.levelData.moverSteps[i].length;
                           break;
                        }
                     }

                     if (!mover.alternate) {
                        mover.frame = (mover.frame + 1) % this.levelData.moverSteps[i].length;
                     }
                  }
               }
            }
         }

         // A player removed by an enemy, by a mover, or by its own step into an inactive piece
         // ends the attempt at this tick.
         if (!this.player.visible && this.endTick == -1) {
            this.endTick = this.tick;
         }
      }

   }

   private void processInput() {
      while(this.inputQueue.hasPending()) {
         // The token value is unused; each pending entry is one press.
         this.inputQueue.pop();
         // Presses after the attempt ends or while the player is gone are dropped.
         if (this.player.visible && this.endTick == -1) {
            if (this.sessionStartMs == 0L) {
               this.sessionStartMs = System.currentTimeMillis();
            }

            // Only one move happens per tick: an extra press in the same tick sets moveQueued, and
            // any further presses that tick merge into that one queued move.
            if (this.player.lastMoveTick != this.tick) {
               this.movePlayer();
               continue;
            }

            this.player.moveQueued = true;
         }
      }

   }

   private void finishLevel() {
      // Time counts from the first accepted press to reaching the goal.
      this.sessionDurationMs = System.currentTimeMillis() - this.sessionStartMs;
      // syncIntRecord gets the level index, the label only for levelIndex -1, and this time; its
      // result is shown as the record text.
      int record = GameMidlet.syncIntRecord(this.levelIndex, this.levelIndex == -1 ? this.levelLabel : null, (int)this.sessionDurationMs);
      this.durationText = GameMidlet.formatTime((int)this.sessionDurationMs);
      this.recordText = GameMidlet.formatTime(record);
      // Setting endTick stops enemies and movers and switches paint to the cleared screen.
      this.endTick = this.tick;
      if (this.levelIndex != -1) {
         this.unlockNext();
      }

   }

   private void unlockNext() {
      // Raises unlockedLevel only to an existing next index and never lowers it; with levelIndex 2
      // and unlockedLevel 5 nothing changes.
      if (this.levelIndex + 1 < GameMidlet.singleLevels.length && this.levelIndex + 1 > GameMidlet.unlockedLevel) {
         GameMidlet.unlockedLevel = this.levelIndex + 1;
         GameMidlet.saveUnlockedLevel();
      }
   }

   /**
    * Clears board at the sprite's current x and y, so callers must call this before changing those
    * coordinates; null targets are ignored.
    */
   public final void removeSprite(Tile sprite) {
      if (sprite != null) {
         sprite.visible = false;
         sprite.lastHitTime = this.animFrame;
         this.board[sprite.x][sprite.y] = null;
         this.drawSlots.dirty = true;
      }

   }

   /**
    * Writes the sprite into board without checking the cell, so callers remove or check any
    * occupant first.
    */
   private void placeSprite(Tile sprite, int x, int y) {
      sprite.visible = true;
      sprite.lastHitTime = -1;
      sprite.x = x;
      sprite.y = y;
      this.board[sprite.x][sprite.y] = sprite;
      this.drawSlots.dirty = true;
   }

   private void movePlayer() {
      Card current = this.player;
      // the facing turns with the number of ticks passed since the last move
      int direction = (this.tick - current.lastMoveTick + current.direction - 1) & 3;
      // Example: facing 1 after a move at tick 6, a move at tick 7 gives (1 + 1 - 1) & 3 = 1 and
      // keeps the facing, while one at tick 9 gives 3. The facing and lastMoveTick change even
      // when the step is blocked.
      current.lastMoveTick = this.tick;
      current.direction = direction;
      if (current.canStepTo(direction, this.map)) {
         int nx = current.x + GameMidlet.dirX[direction];
         int ny = current.y + GameMidlet.dirY[direction];
         Tile target;
         // Stepping into an enemy or mover always hides the player and moves its coordinates. Only
         // an active piece is removed so the player can take its cell; an inactive one leaves the
         // player hidden, which run() turns into a loss.
         if ((target = this.board[nx][ny]) instanceof HintIcon) {
            GameMidlet.playSound(0);
            this.removeSprite(current);
            this.setSwitch(current.x, current.y, false);
            current.x = nx;
            current.y = ny;
            if (((HintIcon)target).active) {
               this.removeSprite(target);
               this.setSwitch(nx, ny, true);
               // The player is placed only if the cell is still empty after the switch update.
               if (this.board[nx][ny] == null) {
                  this.placeSprite(current, nx, ny);
               }
            }

            GameMidlet.repaintCanvas(this);
         } else if (target instanceof MarkerWidget) {
            // This is the cell beyond the marker: moving from (4, 5) into a marker at (5, 5) gives
            // a push cell of (6, 5).
            int pushX = 2 * nx - current.x;
            int pushY = 2 * ny - current.y;
            // A push needs that cell inside the grid, with the same map value as the marker's
            // cell, and empty on board.
            if (pushX >= 0 && pushY >= 0 && pushX < 16 && pushY < 16 && this.map.cells[pushX][pushY] == this.map.cells[nx][ny] && this.board[pushX][pushY] == null) {
               this.removeSprite(current);
               this.removeSprite(target);
               this.setSwitch(current.x, current.y, false);
               this.setSwitch(target.x, target.y, false);
               this.setSwitch(nx, ny, true);
               this.setSwitch(pushX, pushY, true);
               current.x = nx;
               current.y = ny;
               if (this.board[nx][ny] == null) {
                  this.placeSprite(current, nx, ny);
               }

               if (this.board[pushX][pushY] == null) {
                  this.placeSprite(target, pushX, pushY);
               }

               GameMidlet.repaintCanvas(this);
            } else if (this.map.cells[nx][ny] == this.map.cells[current.x][current.y]) {
               this.removeSprite(current);
               this.removeSprite(target);
               this.placeSprite(target, current.x, current.y);
               this.placeSprite(current, nx, ny);
               GameMidlet.repaintCanvas(this);
            }
         } else if (!(target instanceof Rotor) && target == null) {
            this.removeSprite(current);
            this.setSwitch(current.x, current.y, false);
            current.x = nx;
            current.y = ny;
            if (this.board[nx][ny] == null) {
               this.setSwitch(nx, ny, true);
               this.placeSprite(current, nx, ny);
            }

            GameMidlet.repaintCanvas(this);
         }

         // Checked after every branch, so reaching the goal by a plain step, a push or a capture
         // finishes the level.
         if (current.x == this.levelData.goalX && current.y == this.levelData.goalY) {
            GameMidlet.playSound(1);
            this.finishLevel();
         }

      }
   }

   /**
    * Callers release the switch on the cell a piece leaves and press the one it enters. A latching
    * switch flips on each press and ignores releases; a plain one follows pressed and calls
    * applyToBoard only on a change. A latching switch that starts off and is entered, left and
    * entered again ends off.
    */
   private void setSwitch(int x, int y, boolean pressed) {
      Tile under;
      if ((under = this.underBoard[x][y]) instanceof SwitchTile) {
         SwitchTile switchTile;
         if ((switchTile = (SwitchTile)under).latching) {
            if (pressed) {
               switchTile.on = !switchTile.on;
               switchTile.applyToBoard(this);
            }
         } else if (switchTile.on != pressed) {
            switchTile.on = pressed;
            switchTile.applyToBoard(this);
         }
      }

   }

   private void nextLevel() {
      // running is cleared first so this screen's run() loop ends; callers ensure levelIndex + 1
      // is inside singleLevels.
      this.running = false;
      // Unlocking here means a skipped level still opens the next one.
      this.unlockNext();
      GameScreen2 next = new GameScreen2(GameMidlet.singleLevels[this.levelIndex + 1]);
      GameMidlet.setCurrentScreen(next);
   }

   public final void handleKey(int key, boolean repeated) {
      // Key repeats are ignored.
      if (!repeated) {
         // 22 leaves to the main menu
         if(key == 22){
             running = false;
             GameMidlet.setCurrentScreen(new MainMenuCanvas());
             return;
         }
         // 21 triggers the action shown by the top label
         if (key == 21) {
            // Restarts during play, replays after a win, or skips after enough failures, each
            // under the same test paint uses for its label.
            if (this.player.visible && this.endTick == -1 && this.tick - this.startTick >= 6) {
               this.reset();
            } else if (this.player.visible && this.endTick != -1 && this.tick - this.endTick > 3) {
               this.reset();
            } else if (!this.player.visible && this.endTick != -1 && this.tick - this.endTick > 3 && this.resetCount > 4 && this.levelIndex != -1 && this.levelIndex + 1 < GameMidlet.singleLevels.length) {
               this.nextLevel();
            }

         } else {
            // Once the attempt has ended, any other key does nothing until tick - endTick exceeds
            // 3. After that it goes to the next level after a win when one exists, or retries
            // after a loss.
            if (this.endTick != -1) {
               if (this.player.visible && this.endTick != -1 && this.tick - this.endTick > 3) {
                  if (this.levelIndex != -1 && this.levelIndex + 1 < GameMidlet.singleLevels.length) {
                     this.nextLevel();
                     return;
                  }
               } else if (!this.player.visible && this.endTick != -1 && this.tick - this.endTick > 3) {
                  this.reset();
               }

            } else if (this.tick - this.startTick >= 6) {
                       // During play, presses count only after the countdown, and each becomes one
                       // token for processInput.
                       this.inputQueue.push(0);
            }
         }
      }
   }
   
    public final void hideNotify (){
        // run() stops at the top of its next pass until paint clears this.
        paused = true;
        
    }
}
