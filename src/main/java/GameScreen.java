/*
 * Runs a multiplayer game on a 16x16 isometric map in three phases: each of the first startCount
 * pieces claims a key, a six-tick countdown plays, then each key press steps its own piece until
 * at most one is left and a score screen shows. The run thread advances tick, drains keyQueue
 * through processKey, spawns the roamer item and detects the end of a round, while paint draws
 * whichever phase the fields describe. Pieces, solid rotors and the visible roamer item occupy
 * grid, and switches and non-solid rotors lie in fixedGrid. removeItem and placeItem keep a tile's
 * x, y and its grid cell in step. movePiece and paint share this screen's monitor, and hideNotify
 * stops run until the next paint.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Key codes from handleKey, drained by processKey on the run thread three times per tick.
	 */
	public IntQueue keyQueue = new IntQueue();
	public LevelMap map;
	public MapData layout;
	public Card[] pieces;
	public boolean running = true;
	public int tick;
	public int animFrame;
	/**
	 * Non-blocking tiles: switches and rotors whose solid flag is false; applyToGame moves rotors
	 * between this and grid.
	 */
	public Tile[][] fixedGrid;
	/**
	 * Count of players that have claimed a key, and so the index of the piece now choosing;
	 * initLevel does not reset it, so keys survive a replay.
	 */
	public int placed;
	/**
	 * Tick when the last key was claimed; play input is accepted six ticks later.
	 */
	public int startTick;
	public int startCount;
	/**
	 * Blocking occupant of each cell, indexed [x][y]: pieces, solid rotors and the visible roamer
	 * item.
	 */
	public Tile[][] grid;
	public Card cardSprite = new Card(0);
	public RenderQueue sprites = new RenderQueue();
	public TimerIcon roamerItem;
	/**
	 * For roamerDelay ticks after lastHitTick, only piece hitIndex takes input and shows its
	 * cursor.
	 */
	public int lastHitTick;
	public int hitIndex;
	public int roamerDelay;
	/**
	 * Indices of pieces pressed a second time within one tick; run moves them after the tick
	 * advances, then empties the list.
	 */
	public int[] pending;
	public int pendingCount = 0;
	/**
	 * Maps key code + 256 to piece index + 1, so 0 means no piece; codes outside -256..255 are
	 * never stored.
	 */
	public int[] keyMap = new int[512];
	public boolean paused = false;
	/**
	 * -1 while more than one piece is visible or none is; otherwise the index of the lone
	 * survivor.
	 */
	public int winner;
	/**
	 * Tick at which the round ended, or -1 while it runs.
	 */
	public int endTick;

	public GameScreen(int startCount, int extraCount, GameSlot slot) {
		this.startCount = startCount;
		cardSprite.visible = true;
		layout = slot.loadMap();
		map = slot.loadLevelMap();
		pieces = new Card[startCount + extraCount];
		pending = new int[startCount + extraCount];

		// Pieces past startCount never get a key from processKey; an EnemyMover is built for each
		// of them with its index.
		for (int i = 0; i < startCount + extraCount; i++) {
			pieces[i] = new Card(i);

			if (i >= startCount) {
				new EnemyMover(i, this);
			}
		}

		placed = 0;
		roamerItem = new TimerIcon();
		initLevel();
		GameMidlet.postRunnable(this);
	}

	private void initLevel() {
		tick = 0;
		startTick = 0;
		// -100 makes tick - lastHitTick exceed roamerDelay, so no piece starts locked out.
		lastHitTick = -100;
		endTick = -1;
		animFrame = 0;
		winner = -1;
		grid = new Tile[16][16];
		fixedGrid = new Tile[16][16];
		// Rebuilding the sprite list drops tiles from the last round; the roamer item is re-added
		// hidden until run spawns it.
		sprites.clear();
		roamerItem.x = 0;
		roamerItem.y = 0;
		roamerItem.visible = false;
		sprites.add(roamerItem);
		int x;
		int y;

		for (int i = 0; i < pieces.length; i++) {
			x = layout.startX[i];
			y = layout.startY[i];
			pieces[i].x = x;
			pieces[i].y = y;
			pieces[i].visible = true;
			// A small negative lastMoveTick gives each piece a different first direction in
			// movePiece.
			pieces[i].lastMoveTick = -GameMidlet.randomInt(0, 3);
			pieces[i].direction = 0;
			pieces[i].moveQueued = false;
			grid[x][y] = pieces[i];
			sprites.add(pieces[i]);
		}

		// Three rotor and switch variants; a switch of variant v flips only rotors of variant v
		// through applyToGame.
		for (int variant = 0; variant < 3; variant++) {

			int t;
			for (t = 0; t < layout.rotorX[variant].length; t++) {
				Rotor rotor = new Rotor(variant);
				rotor.visible = true;
				rotor.x = layout.rotorX[variant][t];
				rotor.y = layout.rotorY[variant][t];
				sprites.add(rotor);
				rotor.solid = layout.rotorSolid[variant][t];
				// Solid rotors block movement, so they go into grid; passable ones sit in
				// fixedGrid, which movePiece never checks for blocking.
				if (rotor.solid) {
					grid[rotor.x][rotor.y] = rotor;
				} else {
					fixedGrid[rotor.x][rotor.y] = rotor;
				}
			}

			for (t = 0; t < layout.switchX[variant].length; t++) {
				SwitchTile switchTile = new SwitchTile(variant);
				switchTile.visible = true;
				switchTile.x = layout.switchX[variant][t];
				switchTile.y = layout.switchY[variant][t];
				switchTile.latching = layout.switchLatching[variant][t];
				sprites.add(switchTile);
				fixedGrid[switchTile.x][switchTile.y] = switchTile;
			}
		}

	}

	public final synchronized void paint(Graphics graphics) {
		Runtime.getRuntime().gc();
		GameMidlet.lastRepaintTime = System.currentTimeMillis();
		int idx;
		// Returning after hideNotify: clearing paused and notifying wakes run, which waits on this
		// same monitor.
		if (this.paused) {
			this.paused = false;
			GameMidlet.setSoundMuted(GameMidlet.soundSetting == 2);
			synchronized (this) {
				this.notifyAll();
			}
		}

		graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		graphics.drawImage(this.map.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);

		// Play phase: every key claimed and no winner yet.
		if (this.winner == -1 && this.placed == this.startCount) {
			this.sprites.render(graphics, this.animFrame, this.tick, this.map);
			int elapsed;
			// Each countdown word shows for two ticks, so elapsed 0-1, 2-3 and 4-5 show words 0, 1
			// and 2; the y position grows 2 px per frame and wraps at screenHeight - 50.
			if ((elapsed = this.tick - this.startTick) >= 0 && elapsed < 6) {
				int word = elapsed / 2;
				graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
				GameMidlet.altFont.drawString(graphics, GameMidlet.countdownWords[word],
						GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth(GameMidlet.countdownWords[word]) / 2,
						30 + 2 * this.animFrame % (GameMidlet.screenHeight - 50));

			} else {
				for(idx = 0; idx < this.pieces.length; idx++) {
					// During a recent roamer hit only the hitter shows its cursor, matching the
					// input lockout in processKey.
					if (this.pieces[idx].visible && (this.tick - this.lastHitTick > this.roamerDelay || this.hitIndex == idx)) {

						this.map.drawItem(graphics, this.pieces[idx].cursor, this.animFrame, this.tick);
					}
				}
			}

			GameMidlet.drawBottomLabel(graphics, "BACK");
		} else {
			// Key-selection screen; placed indexes the piece whose key is being chosen.
			if (placed < startCount || tick - startTick < 6) {
				idx = this.placed;
				Tile piece = this.pieces[idx];
				// Hidden for the sprite pass so it is drawn only once, raised by the bobbing
				// offset below.
				piece.visible = false;
				sprites.render(graphics, animFrame, tick, map);
				piece.visible = true;
				graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);

				int i;
				Card card;
				int drawX;
				int drawY;
				for (i = 0; i < this.placed; ++i) {
					card = this.pieces[i];
					// Same projection as drawItemOffset shifted 2 px right and 8 px up; with the
					// +4 below, the letter sits 6 px right and 8 px above the piece.
					drawX = GameMidlet.centerX + 54 + 2 + 10 * card.y - 10 * card.x;
					drawY = GameMidlet.centerY - 16 - 8 + 5 * card.y + 5 * card.x - 3 * (this.map.cells[card.x][card.y] - 1);
					// key holds the assigned key code; only codes from 32 up are shown as a
					// letter.
					if (card.key >= 32) {
						GameMidlet.altFont.drawString(graphics, GameMidlet.toUpper(""+ (char)card.key), drawX + 4, drawY);
					}
				}

				int swing;
				// Triangle wave over eight frames: swing runs 0,1,2,3,4,3,2,1, so frame 6 gives 2
				// and lifts the piece 8 px.
				if ((swing = this.animFrame & 7) > 4) {
					swing = 8 - swing;
				}

				Card selectedCard = this.pieces[idx];
				this.map.drawItemOffset(graphics, selectedCard, this.animFrame, this.tick, 0, -swing * 4);
				String playerLabel = "PLAYER " + (this.placed + 1);
				GameMidlet.altFont.drawString(graphics, playerLabel,
						GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth(playerLabel) / 2,
						30 + 2 * this.animFrame % (GameMidlet.screenHeight - 70));
				GameMidlet.altFont.drawString(graphics, "SELECT YOUR KEY",
						GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth("SELECT YOUR KEY") / 2,
						41 + 2 * this.animFrame % (GameMidlet.screenHeight - 70));
			}

			if (endTick != -1) {
				sprites.render(graphics, animFrame, tick, map);
				int slot;
				int drawX;
				int drawY;
				int selected = winner;
				if (winner != -1) {
					// Six copies of the winner's card along a row, each slot jiggling out of phase
					// with its neighbour.
					for(slot = 0; slot < 6; ++slot) {
						drawX = GameMidlet.centerX + slot * 20 + 4 + (this.animFrame + slot) % 3;
						drawY = GameMidlet.centerY + 5 + 3 * ((this.animFrame + slot) % 6);
						this.cardSprite.setCardValue(selected);
						this.cardSprite.draw(graphics, this.animFrame, this.tick, drawX, drawY);
					}
				}

				// Scores show six pieces per page, turning every ten ticks: with 8 pieces
				// pageCount is 2, and ticks 10-19 after the end show slots 6 and 7.
				int pageCount = (this.pieces.length + 5) / 6;
				int pageStart = 6 * ((this.tick - this.endTick) / 10 % pageCount);

				for(int column = 0; column < 6; column++) {
					if (pageStart + column >= pieces.length) {
						break;
					}

					slot = pageStart + column;
					// Two columns 64 px apart, rows 19 px apart.
					drawX = GameMidlet.centerX + 5 + 64 * (column & 1) - 3;
					drawY = GameMidlet.centerY + 35 + 19 * (column / 2) - 1;
					GameMidlet.drawSprite(graphics, GameMidlet.spriteSheet, drawX, drawY, 0, 81, 59, 17);
					this.cardSprite.setCardValue(slot);
					this.cardSprite.draw(graphics, this.animFrame, this.tick, drawX - 2, drawY + 8);
					// wins is raised in run each time this piece is the only one left.
					GameMidlet.font.drawNumber(graphics, this.pieces[slot].wins, drawX + 25, drawY + 12 - 7);
				}

				// processKey also waits for tick - endTick > 3 before a key restarts a won round.
				if (endTick != -1 && tick - endTick > 3) {
					GameMidlet.altFont.drawString(graphics, "PRESS ANY KEY TO",
							GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth("PRESS ANY KEY TO") / 2,
							GameMidlet.screenHeight - 37);
					GameMidlet.altFont.drawString(graphics, "PLAY_AGAIN",
							GameMidlet.centerX + 64 - GameMidlet.altFont.stringWidth("PLAY_AGAIN") / 2,
							GameMidlet.screenHeight - 26);
				}
			}

			GameMidlet.drawBottomLabel(graphics, "BACK");
		}
	}

	public final void run() {
		while(running) {
			// Blocks until paint clears paused and calls notifyAll.
			if (paused) {
				synchronized (this) {
					try {
						while (paused) {
							this.wait();
						}
					} catch (InterruptedException error) {
					}
				}
			}

			// After the countdown a hidden roamer item has a 1 in 32 chance per tick of appearing;
			// a chosen cell with no floor or with an occupant skips the spawn this tick.
			if (tick - startTick > 6 && !roamerItem.visible && (GameMidlet.random.nextInt() & 31) == 0) {
				int x = Math.abs(GameMidlet.random.nextInt()) % 16;
				int y = Math.abs(GameMidlet.random.nextInt()) % 16;
				if (map.cells[x][y] > 0 && grid[x][y] == null) {
					roamerDelay = GameMidlet.randomInt(4, 12);
					roamerItem.visible = true;
					roamerItem.x = x;
					roamerItem.y = y;
					grid[x][y] = roamerItem;
					sprites.dirty = true;
				}
			}

			// Each loop is three input and repaint passes split by two 200 ms sleeps, advancing
			// animFrame twice and tick once.
			processInput();
			GameMidlet.repaintCanvas(this);
			++animFrame;

			try {
				Thread.sleep(200L);
			} catch (InterruptedException error) {
				error.printStackTrace();
			}

			processInput();
			GameMidlet.repaintCanvas(this);
			++animFrame;

			try {
				Thread.sleep(200L);
			} catch (InterruptedException error) {
				error.printStackTrace();
			}

			processInput();
			GameMidlet.repaintCanvas(this);
			++tick;

			// Presses made after their piece had already moved run now that tick has advanced.
			for(int i = 0; i < pendingCount; ++i) {
				int idx = pending[i];
				if (pieces[idx].moveQueued && pieces[idx].visible) {
					pieces[idx].moveQueued = false;
					movePiece(idx);
				}
			}

			pendingCount = 0;
			// Checked only while winner is -1, so wins rises once per round; with no visible
			// piece, endTick is set and winner stays -1.
			if (winner == -1) {
				int found = 0;

				for(int idx = 0; idx < pieces.length; ++idx) {
					if (pieces[idx].visible) {
						winner = idx;
						found++;
					}
				}

				if (found > 1) {
					winner = -1;
				} else if (found == 1) {
					endTick = tick;
					pieces[winner].wins++;
				} else {
					endTick = tick;
				}
			}
		}
	}

	/**
	 * Hides a tile and clears the grid cell at its current x, y; null is ignored, so movePiece can
	 * pass an empty target.
	 */
	public final void removeItem(Tile item) {
		if (item != null) {
			item.visible = false;
			item.lastHitTime = animFrame;
			grid[item.x][item.y] = null;
			sprites.dirty = true;
		}
	}

	/**
	 * The caller must clear the tile's old cell first, as movePiece does with removeItem.
	 */
	private void placeItem(Tile item, int px, int py) {
		item.visible = true;
		item.lastHitTime = -1;
		item.x = px;
		item.y = py;
		grid[item.x][item.y] = item;
		sprites.dirty = true;
	}

	/**
	 * A press (state true) or release acts only on a switch in fixedGrid: a latching one flips on
	 * each press and ignores releases, a plain one follows state and calls applyToGame only when
	 * it changes.
	 */
	private void setSwitch(int x, int y, boolean state) {
		Tile tile;
		if ((tile = fixedGrid[x][y]) instanceof SwitchTile) {
			SwitchTile switchTile;
			if ((switchTile = (SwitchTile)tile).latching) {
				if (state) {
					switchTile.on = !switchTile.on;
					switchTile.applyToGame(this);
				}
			} else if (switchTile.on != state) {
				switchTile.on = state;
				switchTile.applyToGame(this);
			}
		}

	}

	/**
	 * Presses one tick apart keep the direction, since tick - last = 1 cancels the -1, and each
	 * extra idle tick turns it one step; for example direction 1, last moved at tick 10, now tick
	 * 12 gives (2 + 1 - 1) & 3 = 2.
	 */
	public final void movePiece(int index) {
		Card card = this.pieces[index];
		// the direction turns with the ticks elapsed since this piece last moved
		int dir = this.tick - card.lastMoveTick + card.direction - 1 & 3;
		card.lastMoveTick = this.tick;
		card.direction = dir;
		int nx = card.x + GameMidlet.dirX[dir];
		int ny = card.y + GameMidlet.dirY[dir];
		// Uses the monitor paint holds, so grid changes do not interleave with drawing.
		synchronized (this) {
			if (card.canStepTo(dir, this.map) && card.visible) {
				// Releases the switch under the current cell before the piece leaves it; a solid rotor
				// ahead keeps the piece, and its switch, where they are.
				if (!(this.grid[nx][ny] instanceof Rotor)) {
					this.setSwitch(card.x, card.y, false);
				}
				Tile target;
				// Capture: the other piece is hidden and this one takes its cell, pressing no
				// switch there.
				if ((target = this.grid[nx][ny]) instanceof Card) {
					GameMidlet.playSound(0);
					this.removeItem(target);
					this.removeItem(card);
					this.placeItem(card, nx, ny);
					((Card)target).lastHitTime = this.animFrame;
				} else if (target instanceof TimerIcon) {
					// Taking the roamer starts the lockout window for everyone but this piece and
					// presses any switch at the new cell.
					GameMidlet.playSound(1);
					this.lastHitTick = this.tick;
					this.hitIndex = index;
					this.removeItem(target);
					this.removeItem(card);
					this.placeItem(card, nx, ny);
					this.setSwitch(nx, ny, true);
				} else if (target == null) {
					this.removeItem(target);
					this.removeItem(card);
					this.placeItem(card, nx, ny);
					this.setSwitch(card.x, card.y, true);
				}

				GameMidlet.repaintCanvas(this);
			}

		}
	}

	private void processInput() {
		while(this.keyQueue.hasPending()) {
			this.processKey(this.keyQueue.pop());
		}

	}

	private void processKey(int key) {
		int i;
		// Key code 22 stops the loop and returns to the main menu.
		if (key == 22) {
			this.running = false;
			GameMidlet.setCurrentScreen(new MainMenuCanvas());
		} else if (this.placed < this.startCount) {
			// A key some earlier player already claimed leaves i below placed and is ignored.
			for(i = 0; i < this.placed && this.pieces[i].key != key; i++) {
			}
			if (i == this.placed) {
				this.pieces[this.placed].key = key;
				int index;
				// A code outside -256..255 is written to the piece but not counted, so the next
				// accepted key overwrites it.
				if ((index = key + 256) >= 0 && index < 512) {
					this.keyMap[index] = this.placed + 1;
					this.placed++;
					GameMidlet.repaintCanvas(this);
				}
			}

			// Claiming the last key starts the six-tick countdown.
			if (this.placed == this.startCount) {
				this.startTick = this.tick;
			}
		} else {
			// After a win, any key more than three ticks past the end restarts the round;
			// initLevel keeps placed and keyMap, so players keep their keys.
			if (this.winner >= 0 && this.tick - this.endTick > 3) {
				this.initLevel();
				return;
			}

			if (this.winner >= 0) {
				return;
			}

			if (this.tick - this.startTick < 6) {
				return;
			}

			int index;
			int piece;
			int slot;
			Card card;
			// The key must belong to a visible piece, and during a roamer lockout only the
			// hitter's key counts.
			if ((index = key + 256) >= 0 && index < 512 && (piece = this.keyMap[index]) > 0
					&& (card = this.pieces[slot = piece - 1]).visible
					&& (this.tick - this.lastHitTick > this.roamerDelay || this.hitIndex == slot)) {
				// A piece moves at most once per tick; a second press in the same tick is queued
				// once, guarded by moveQueued, so pending never exceeds pieces.length.
				if (card.lastMoveTick != this.tick) {
					this.movePiece(slot);
					return;
				}

				if (!card.moveQueued) {
					this.pending[this.pendingCount++] = slot;
					card.moveQueued = true;
				}
			}
		}

	}

	public final void handleKey(int key, boolean repeated) {
		// Only presses are queued; repeats are dropped.
		if (repeated) {
			return;
		}
		keyQueue.push(key);
	}

	public final void hideNotify() {
		// run halts at the top of its next loop until paint runs again.
		paused = true;
	}
}
