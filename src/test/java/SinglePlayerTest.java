/*
 * Covers the single-player GameScreen2 both through emulator keys and directly. Through keys it
 * checks the level list, stepping after the countdown, clearing with best time and unlock,
 * restart, retry, skip, and pausing. Other tests stop the loop, place the player with at, and call
 * the screen's private rules by reflection. It ends by checking the data read from the packaged
 * levels. Tests that change GameMidlet.unlockedLevel set it back to 0, because the midlet stays
 * alive for the whole JVM.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The single-player game: the map list, GameScreen2 and its rules, on the packaged levels. */
public class SinglePlayerTest extends Emulator {

	/** A level's screen as MainMenuCanvas starts it, with its loop stopped, so a test drives its rules. */
	static GameScreen2 stopped(int level) {
		// The loop is stopped and given 700 ms to halt, then the tick is set to 10, past the
		// six-tick countdown.
		GameScreen2 game = new GameScreen2(GameMidlet.singleLevels[level]);
		game.running = false;
		sleep(700);
		game.tick = 10;
		return game;
	}

	static GameScreen2 play(int level) {
		// Shows the level's screen directly, without going through the menu.
		GameMidlet.setCurrentScreen(new GameScreen2(GameMidlet.singleLevels[level]));
		return (GameScreen2) waitFor(GameScreen2.class);
	}

	/**
	 * Moves the player onto a cell and sets its arrow so the next move at the current tick goes in
	 * dir.
	 */
	static void at(GameScreen2 game, int x, int y, int dir) {
		put(game.board, game.player, x, y);
		face(game.player, game.tick, dir);
	}

	@Test
	public void mapListShowsUnlockedLevelsWithPreviewTitleAndBestTime() throws Exception {
		mainMenu();
		deleteStore("rb0");
		GameMidlet.unlockedLevel = 1;
		MainMenuCanvas menu = mapList(1);
		assertEquals(1, menu.screenMode);
		assertEquals(2, GameMidlet.getSingleCount());
		assertEquals(0, menu.selectedIndex);
		int firstPreview = menu.spriteList.count;
		assertEquals("", menu.recordText);
		press(RIGHT);
		assertEquals(1, menu.selectedIndex);
		assertTrue(menu.spriteList.count > firstPreview);
		press(RIGHT);
		assertEquals(0, menu.selectedIndex);
		press(SOFT2);
		assertEquals(3, menu.screenMode);
		GameMidlet.unlockedLevel = 0;
	}

	@Test
	public void playStepsThePieceInItsArrowsDirectionAfterTheCountdown() throws Exception {
		MainMenuCanvas menu = mapList(1);
		press(SELECT);
		GameScreen2 game = (GameScreen2) waitFor(GameScreen2.class);
		assertFalse(menu.running);
		assertEquals(0, game.levelIndex);
		press(SELECT); // dropped during the countdown
		sleep(100);
		assertEquals(0L, game.sessionStartMs);
		step(game, 0);
		assertEquals(5, game.player.x);
		assertEquals(6, game.player.y);
		assertSame(game.player, game.board[5][6]);
	}

	@Test
	public void clearSavesTheBestTimeUnlocksAndOpensTheNextLevel() throws Exception {
		mainMenu();
		GameScreen2 game = play(0);
		step(game, 2);
		step(game, 2);
		assertTrue(game.player.visible);
		assertEquals(game.tick, game.endTick);
		assertTrue(record("rb0") <= game.sessionDurationMs);
		assertEquals(GameMidlet.formatTime(record("rb0")), game.recordText);
		assertEquals(1, GameMidlet.unlockedLevel);
		GameMidlet.unlockedLevel = 0;
		call(GameMidlet.class, "loadData");
		assertEquals(1, GameMidlet.unlockedLevel);
		waitTicks(ticks(game), game.endTick + 3);
		press(SELECT);
		GameScreen2 next = (GameScreen2) waitFor(GameScreen2.class);
		assertNotSame(game, next);
		assertEquals(1, next.levelIndex);
		assertFalse(game.running);
		GameMidlet.unlockedLevel = 0;
	}

	@Test
	public void restartRetryPlayAgainSkipAndBack() throws Exception {
		mainMenu();
		GameScreen2 game = play(0);
		waitTicks(ticks(game), game.startTick + 6);
		press(SOFT1); // RESTART
		assertEquals(2, game.resetCount);
		// A restart must leave exactly one Card among the drawn items.
		assertEquals(1, countOf(game, Card.class));
		step(game, 2);
		step(game, 2);
		waitTicks(ticks(game), game.endTick + 3);
		press(SOFT1); // PLAY AGAIN
		assertEquals(3, game.resetCount);
		assertEquals(-1, game.endTick);
		for (int tries = 4; tries <= 6; tries++) {
			step(game, 1); // next to the spike, which ends the try
			assertTrue(waitUntil(() -> game.endTick != -1, 2000));
			assertFalse(game.player.visible);
			waitTicks(ticks(game), game.endTick + 3);
			if (tries < 6) {
				press(SOFT1); // no SKIP LEVEL yet
				assertSame(game, current());
				press(SELECT); // retry
				assertEquals(tries, game.resetCount);
				assertTrue(game.player.visible);
			}
		}
		press(SOFT1); // SKIP LEVEL
		GameScreen2 next = (GameScreen2) waitFor(GameScreen2.class);
		assertEquals(1, next.levelIndex);
		press(SOFT2);
		waitFor(MainMenuCanvas.class);
		assertFalse(next.running);
	}

	/**
	 * A missing store throws, and that is ignored, so this works whether or not the store exists.
	 */
	static void deleteStore(String name) {
		try {
			javax.microedition.rms.RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	/**
	 * Only the first drawSlots.count items are live, so the count stops there.
	 */
	static int countOf(GameScreen2 game, Class type) {
		int n = 0;
		for (int i = 0; i < game.drawSlots.count; i++) {
			n += type.isInstance(game.drawSlots.items[i]) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void anotherScreenPausesTheGameUntilItShowsAgain() throws Exception {
		mainMenu();
		GameScreen2 game = play(0);
		// The first tick has passed, so the screen's loop is running before it is covered.
		waitTicks(ticks(game), 1);
		GameMidlet.setCurrentScreen(new Form("Cover"));
		assertTrue(waitUntil(() -> game.paused, 2000));
		sleep(600);
		int tick = game.tick;
		sleep(1000);
		assertEquals(tick, game.tick);
		GameMidlet.setCurrentScreen(game);
		// The tick must move past the value it had while covered.
		waitTicks(ticks(game), tick);
		assertFalse(game.paused);
		press(SOFT2);
	}

	@Test
	public void resetDrawsEachPieceOnce() throws Exception {
		mainMenu();
		GameScreen2 game = stopped(1);
		int pieces = game.drawSlots.count;
		call(game, "reset");
		call(game, "reset");
		assertEquals(pieces, game.drawSlots.count);
	}

	@Test
	public void movePlayerEatsEdibleDiesOnHostileStepsAndIsBlocked() throws Exception {
		mainMenu();
		GameScreen2 game = stopped(1);
		HintIcon edible = game.enemies[0], hostile = game.enemies[1];
		assertTrue(edible.active);
		assertFalse(hostile.active);
		at(game, 7, 3, 2);
		call(game, "movePlayer");
		assertEquals(8, game.player.x);
		assertTrue(game.player.visible);
		assertFalse(edible.visible);
		assertSame(game.player, game.board[8][3]);
		at(game, 9, 9, 2); // a solid rotor
		call(game, "movePlayer");
		assertEquals(9, game.player.x);
		at(game, 1, 1, 0); // no ground
		call(game, "movePlayer");
		assertEquals(1, game.player.x);
		at(game, 1, 1, 1); // plain ground
		call(game, "movePlayer");
		assertEquals(2, game.player.y);
		at(game, 2, 7, 1); // down into the pit of the hostile enemy
		call(game, "movePlayer");
		assertFalse(game.player.visible);
		assertSame(hostile, game.board[2][8]);
		assertFalse(hostile.canStepTo(3, game.map)); // two up is too high
	}

	@Test
	public void movePlayerPushesTheMarkerOrSwapsWithIt() throws Exception {
		mainMenu();
		GameScreen2 game = stopped(1);
		Tile marker = game.board[8][8];
		assertTrue(marker instanceof MarkerWidget);
		at(game, 7, 8, 2);
		call(game, "movePlayer");
		assertSame(marker, game.board[9][8]);
		assertSame(game.player, game.board[8][8]);
		put(game.board, game.enemies[0], 10, 8); // nothing can be pushed onto it
		face(game.player, game.tick, 2);
		call(game, "movePlayer");
		assertSame(marker, game.board[8][8]);
		assertSame(game.player, game.board[9][8]);
	}

	@Test
	public void plainAndLatchingSwitchesTurnTheRotorGroup() throws Exception {
		mainMenu();
		GameScreen2 game = stopped(1);
		Rotor solid = (Rotor) game.board[10][9], open = (Rotor) game.underBoard[10][10];
		at(game, 7, 10, 1);
		call(game, "movePlayer"); // onto the plain switch
		assertSame(solid, game.underBoard[10][9]);
		assertSame(open, game.board[10][10]);
		assertFalse(solid.solid);
		assertTrue(open.solid);
		at(game, 7, 11, 1);
		call(game, "movePlayer"); // off it again
		assertSame(solid, game.board[10][9]);
		assertSame(open, game.underBoard[10][10]);
		at(game, 8, 10, 1);
		call(game, "movePlayer"); // onto the latching switch
		assertSame(open, game.board[10][10]);
		at(game, 8, 11, 1);
		call(game, "movePlayer"); // off it: the group stays turned
		assertSame(open, game.board[10][10]);
		assertSame(solid, game.underBoard[10][9]);
		at(game, 10, 8, 1);
		call(game, "movePlayer"); // the open rotor can be crossed
		assertSame(game.player, game.board[10][9]);
		call(game, "setSwitch", 8, 11, true); // the latching switch again: solid under the player
		assertFalse(game.player.visible);
		assertSame(solid, game.board[10][9]);
	}

	@Test
	public void enemiesCloseInAndSpikesFollowTheirCycles() throws Exception {
		mainMenu();
		GameScreen2 game = new GameScreen2(GameMidlet.singleLevels[1]);
		HintIcon alternate = game.movers[0], cycling = game.movers[1];
		game.board[5][11] = new MarkerWidget(); // blocks the cycling spike's first two steps
		waitTicks(ticks(game), 4);
		game.running = false;
		sleep(900);
		assertEquals(6, game.tick);
		assertEquals(7, game.enemies[0].x);
		assertEquals(3, game.enemies[0].y);
		assertEquals(2, game.enemies[1].x);
		assertEquals(8, game.enemies[1].y);
		assertEquals(12, alternate.x);
		assertEquals(1, alternate.frame);
		assertEquals(9, cycling.y);
		assertEquals(3, cycling.frame);
	}

	@Test
	public void finishLevelKeepsTheBestTimeAndUnlocksWithinTheLevels() throws Exception {
		mainMenu();
		deleteStore("rb0");
		GameScreen2 game = stopped(0);
		game.sessionStartMs = System.currentTimeMillis() - 5000;
		call(game, "finishLevel");
		int best = record("rb0");
		assertTrue(best >= 5000 && best < 6000);
		assertEquals(1, GameMidlet.unlockedLevel);
		assertEquals(1, record("unlocked"));
		game.sessionStartMs = System.currentTimeMillis() - 9000;
		call(game, "finishLevel");
		assertEquals(best, record("rb0"));
		assertEquals(GameMidlet.formatTime(best), game.recordText);
		game = stopped(1);
		call(game, "finishLevel");
		assertEquals(1, GameMidlet.unlockedLevel);
		// endTick + 4 is past the three-tick hold that other tests wait out before pressing a key.
		game.tick = game.endTick + 4;
		GameMidlet.setCurrentScreen(game);
		waitFor(GameScreen2.class);
		game.handleKey(20, false); // no next level after the last
		assertSame(game, current());
		GameMidlet.unlockedLevel = 0;
	}

	@Test
	public void shippedLevelsRead() throws Exception {
		mainMenu();
		assertEquals(2, GameMidlet.singleLevels.length);
		assertEquals("Spikes and switches", GameMidlet.singleLevels[1].name);
		MapData2 level = GameMidlet.singleLevels[1].loadMap();
		assertEquals(3, level.startX);
		assertEquals(13, level.goalY);
		assertArrayEquals(new int[] { 8, 2 }, level.enemyX);
		assertArrayEquals(new boolean[] { true, false }, level.enemyActive);
		assertArrayEquals(new int[] { 2, 0 }, level.moverSteps[0]);
		assertArrayEquals(new int[] { 1, 1, 3, 3 }, level.moverSteps[1]);
		assertArrayEquals(new boolean[] { true, false }, level.moverAlternate);
		assertArrayEquals(new int[] { 8 }, level.markerX);
		assertArrayEquals(new boolean[] { true, false }, level.rotorSolid[0]);
		assertArrayEquals(new boolean[] { false, true }, level.switchLatching[0]);
		assertEquals(0, level.switchX[1].length);
		LevelMap map = GameMidlet.singleLevels[1].loadLevelMap();
		assertEquals(1, map.cells[2][8]);
		assertEquals(3, map.cells[14][14]);
		assertEquals(0, map.cells[15][3]);
		assertOnScreen(GameMidlet.singleLevels[0].loadLevelMap());
		assertOnScreen(map);
	}
}
