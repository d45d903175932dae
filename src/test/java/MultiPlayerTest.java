/*
 * Exercises the multiplayer GameScreen in two ways. Through emulator keys it covers the map list's
 * filter by player count, binding keys, stepping, winning and replay, and the loop waking after a
 * paint. It also drives the rules directly on screens with a stopped loop, placing pieces with put
 * and face and calling processKey and movePiece. It ends by checking the data read from the two
 * packaged maps.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The multiplayer game on one phone: the map list, GameScreen and its rules, on the packaged maps. */
public class MultiPlayerTest extends Emulator {
	/**
	 * The character codes of the digits 1 and 3 serve as key codes, so KEY_1 + i is the i-th digit
	 * key from 1.
	 */
	static final int KEY_1 = '1', KEY_3 = '3';

	/** A game as MainMenuCanvas starts it, with its loop stopped, so a test drives its rules. */
	static GameScreen stopped(int humans, int map, int bound) throws Exception {
		// running is cleared and 700 ms pass so the loop thread stops before the test touches the
		// board. The first bound pieces get keys 1, 2 and so on. Setting the tick to startTick +
		// 10 puts it past the six-tick countdown.
		GameScreen game = new GameScreen(humans, 0, GameMidlet.multiLevels[map]);
		game.running = false;
		sleep(700);
		for (int i = 0; i < bound; i++) {
			call(game, "processKey", KEY_1 + i);
		}
		game.tick = game.startTick + 10;
		return game;
	}

	static GameScreen twoPlayers() throws Exception {
		// The first map is chosen for two players, and keys 1 and 3 bind pieces 0 and 1.
		mapList(2);
		press(SELECT);
		GameScreen game = (GameScreen) waitFor(GameScreen.class);
		press(KEY_1, KEY_3);
		return game;
	}

	@Test
	public void mapListOffersTheMapsWithEnoughStartPositions() throws Exception {
		MainMenuCanvas menu = mapList(4);
		assertEquals(2, menu.screenMode);
		assertEquals(2, MainMenuCanvas.filteredCount);
		assertEquals(4, menu.spriteList.count);
		press(RIGHT);
		assertEquals(1, menu.selectedIndex);
		assertEquals(4 + 4 + 2, menu.spriteList.count);
		press(SOFT2);
		assertEquals(3, menu.screenMode);
		press(RIGHT, SELECT);
		assertEquals(1, MainMenuCanvas.filteredCount);
		assertEquals(0, MainMenuCanvas.filteredIndices[0]);
		press(SOFT2);
	}

	@Test
	public void eachPlayerChoosesAKeyThatNobodyHas() throws Exception {
		mapList(2);
		press(SELECT);
		GameScreen game = (GameScreen) waitFor(GameScreen.class);
		assertEquals(2, game.startCount);
		press(KEY_1);
		assertTrue(waitUntil(() -> game.placed == 1, 1000));
		assertEquals(KEY_1, game.pieces[0].key);
		press(KEY_1);
		sleep(500);
		assertEquals(1, game.placed);
		press(KEY_3);
		assertTrue(waitUntil(() -> game.placed == 2, 1000));
		assertEquals(KEY_3, game.pieces[1].key);
	}

	@Test
	public void eachPlayersKeyStepsTheirPieceInItsArrowsDirection() throws Exception {
		GameScreen game = twoPlayers();
		step(game.pieces[1], ticks(game), KEY_3, 1);
		assertEquals(4, game.pieces[1].x);
		assertEquals(3, game.pieces[1].y);
		assertSame(game.pieces[1], game.grid[4][3]);
	}

	@Test
	public void theLastPieceWinsAndAnyKeyPlaysAgainWithTheCountsKept() throws Exception {
		GameScreen game = twoPlayers();
		step(game.pieces[0], ticks(game), KEY_1, 2);
		step(game.pieces[0], ticks(game), KEY_1, 2); // onto the other piece
		assertFalse(game.pieces[1].visible);
		assertTrue(waitUntil(() -> game.winner == 0, 2000));
		assertEquals(1, game.pieces[0].wins);
		assertEquals(0, game.pieces[1].wins);
		waitTicks(ticks(game), game.endTick + 3);
		press(KEY_3);
		assertTrue(waitUntil(() -> game.endTick == -1, 1000));
		assertTrue(game.pieces[1].visible);
		assertEquals(1, game.pieces[0].wins);
		assertEquals(2, game.placed);
		press(SOFT2);
		waitFor(MainMenuCanvas.class);
		assertFalse(game.running);
	}

	@Test
	public void aPaintThatWakesTheLoopJustBeforeItWaitsStillResumesTheGame() throws Exception {
		GameScreen game = twoPlayers();
		synchronized (game) {
			game.hideNotify();
			assertTrue(waitUntil(() -> blockedInRun("GameScreen"), 2000)); // about to wait
			game.paint(javax.microedition.lcdui.Image.createImage(176, 204).getGraphics());
		}
		waitTicks(ticks(game), game.tick);
		press(SOFT2);
		waitFor(MainMenuCanvas.class);
	}

	@Test
	public void theCodeOnTheMainMenuLetsThePhonePlayPieces() throws Exception {
		MainMenuCanvas menu = mainMenu();
		press(UP, UP, DOWN, DOWN, LEFT, RIGHT, LEFT, RIGHT, KEY_3);
		assertTrue(MainMenuCanvas.cheatUnlocked);
		assertEquals(2, menu.lastDigit);
		mapList(3);
		press(SELECT);
		GameScreen game = (GameScreen) waitFor(GameScreen.class);
		assertEquals(1, game.startCount);
		assertEquals(3, game.pieces.length);
		press(KEY_1);
		waitTicks(ticks(game), 5);
		assertTrue(waitUntil(() -> game.pieces[1].x != 4 || game.pieces[1].y != 2 || !game.pieces[1].visible
				|| game.pieces[2].x != 6 || game.pieces[2].y != 2 || !game.pieces[2].visible, 10000));
		press(SOFT2);
		waitFor(MainMenuCanvas.class);
		MainMenuCanvas.cheatUnlocked = false;
		menu = mainMenu();
		// The flag and lastDigit are cleared so that later tests get the normal menu.
		menu.lastDigit = 0;
	}

	@Test
	public void processKeyBindsOnceAndHoldsASecondPressInTheSameTick() throws Exception {
		mainMenu();
		GameScreen game = stopped(2, 0, 0);
		call(game, "processKey", KEY_1);
		call(game, "processKey", KEY_1);
		assertEquals(1, game.placed);
		call(game, "processKey", KEY_3);
		assertEquals(2, game.placed);
		assertEquals(game.tick, game.startTick);
		game.tick += 10;
		face(game.pieces[0], game.tick, 1);
		call(game, "processKey", KEY_1);
		assertEquals(3, game.pieces[0].y);
		call(game, "processKey", KEY_1);
		call(game, "processKey", KEY_1);
		assertEquals(3, game.pieces[0].y);
		assertEquals(1, game.pendingCount);
		assertEquals(0, game.pending[0]);
		assertTrue(game.pieces[0].moveQueued);
	}

	@Test
	public void movePieceKnocksOutTakesTheRoamerAndPressesSwitches() throws Exception {
		mainMenu();
		GameScreen game = stopped(4, 1, 4);
		Card[] p = game.pieces;
		put(game.grid, p[1], 5, 4);
		face(p[0], game.tick, 2);
		game.movePiece(0);
		assertFalse(p[1].visible);
		assertSame(p[0], game.grid[5][4]);
		game.roamerItem.visible = true;
		game.roamerDelay = 5;
		put(game.grid, game.roamerItem, 6, 4);
		face(p[0], game.tick, 2);
		game.movePiece(0);
		assertSame(p[0], game.grid[6][4]);
		assertFalse(game.roamerItem.visible);
		assertEquals(game.tick, game.lastHitTick);
		assertEquals(0, game.hitIndex);
		face(p[2], game.tick, 2);
		call(game, "processKey", KEY_1 + 2); // held by the roamer
		// face set lastMoveTick to tick - 1, and it is unchanged, so no step happened.
		assertEquals(game.tick - 1, p[2].lastMoveTick);
		Tile solid = game.grid[7][7];
		put(game.grid, p[2], 7, 8); // on an open rotor
		put(game.grid, p[0], 5, 6);
		face(p[0], game.tick, 1);
		game.movePiece(0); // onto the plain switch
		assertSame(solid, game.fixedGrid[7][7]);
		assertTrue(game.grid[7][8] instanceof Rotor);
		assertFalse(p[2].visible);
		Rotor ahead = new Rotor(1);
		ahead.solid = true;
		put(game.grid, ahead, 6, 7);
		face(p[0], game.tick, 2);
		game.movePiece(0); // blocked: stays on the switch, which stays pressed
		assertSame(p[0], game.grid[5][7]);
		assertTrue(((SwitchTile) game.fixedGrid[5][7]).on);
		assertTrue(game.grid[7][8] instanceof Rotor);
	}

	@Test
	public void computerPiecesWaitForTheCountdownAndTheRoamersHold() throws Exception {
		mainMenu();
		GameScreen game = new GameScreen(0, 2, GameMidlet.multiLevels[0]);
		game.hitIndex = 0;
		game.roamerDelay = 1000;
		game.lastHitTick = 1000; // piece 0 has just taken the roamer
		waitTicks(ticks(game), 4);
		assertEquals(2, game.pieces[0].x);
		assertEquals(2, game.pieces[0].y);
		assertTrue(waitUntil(() -> game.pieces[0].x != 2 || game.pieces[0].y != 2, 10000));
		assertEquals(4, game.pieces[1].x);
		assertEquals(2, game.pieces[1].y);
		game.running = false;
	}

	@Test
	public void shippedMapsRead() throws Exception {
		mainMenu();
		assertEquals(2, GameMidlet.multiLevels.length);
		assertEquals("Big field", GameMidlet.multiLevels[0].title);
		assertEquals(26, GameMidlet.multiLevels[0].loadMap().startX.length);
		MapData yard = GameMidlet.multiLevels[1].loadMap();
		assertArrayEquals(new int[] { 4, 11, 4, 11 }, yard.startX);
		assertArrayEquals(new int[] { 7, 8, 7, 8 }, yard.rotorX[0]);
		assertArrayEquals(new int[] { 7, 8, 8, 7 }, yard.rotorY[0]);
		assertArrayEquals(new boolean[] { true, true, false, false }, yard.rotorSolid[0]);
		assertArrayEquals(new int[] { 5, 10 }, yard.switchX[0]);
		assertArrayEquals(new boolean[] { false, true }, yard.switchLatching[0]);
		assertEquals(0, yard.switchX[2].length);
		assertEquals(2, GameMidlet.multiLevels[1].loadLevelMap().cells[3][3]);
		assertOnScreen(GameMidlet.multiLevels[0].loadLevelMap());
		assertOnScreen(GameMidlet.multiLevels[1].loadLevelMap());
	}
}
