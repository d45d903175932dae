/*
 * Checks the main menu through key presses in the headless emulator. It covers the three-way sound
 * cycle and its stored record, the Help and Credits forms, the player-count limits, pausing while
 * another screen covers the menu, and the snow flag tied to today's date. The sound test puts the
 * setting back to 0, the value it starts the cycle from.
 */
import static org.junit.Assert.*;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The main menu's jobs: sound setting, help, credits, player count, pause and snow. */
public class MainMenuTest extends Emulator {

	@Test
	public void soundCyclesOnOnlyFxOffIsStoredAndReadAtStart() throws Exception {
		// LEFT from the first menu item wraps to item 4, SOUND. Each SELECT there moves the
		// setting to the next of 0, 1 and 2, and only 2 mutes.
		MainMenuCanvas menu = mainMenu();
		assertNull(GameMidlet.sounds[3]); // no content type here: no player, silence
		press(LEFT); // SOUND
		assertEquals(4, menu.menuCursor);
		// Starting from 0 makes the cycle 1, 2, 0 that follows predictable.
		while (GameMidlet.soundSetting != 0) {
			press(SELECT);
		}
		for (int setting : new int[] { 1, 2, 0 }) {
			press(SELECT);
			assertEquals(setting, GameMidlet.soundSetting);
			assertEquals(setting == 2, GameMidlet.soundMuted);
			assertEquals(setting, record("sound"));
		}
		while (GameMidlet.soundSetting != 2) {
			press(SELECT);
		}
		// The static fields are cleared first, so the values seen after loadData can only have
		// come from the store.
		GameMidlet.soundSetting = 0;
		GameMidlet.soundMuted = false;
		call(GameMidlet.class, "loadData");
		assertEquals(2, GameMidlet.soundSetting);
		assertTrue(GameMidlet.soundMuted);
		midlet.startApp(); // the phone resumes the game: OFF stays muted
		assertTrue(GameMidlet.soundMuted);
		GameMidlet.setCurrentScreen(new Form("Cover"));
		assertTrue(waitUntil(() -> menu.paused, 2000));
		GameMidlet.setCurrentScreen(menu);
		assertTrue(waitUntil(() -> !menu.paused, 2000));
		assertTrue(GameMidlet.soundMuted);
		// The setting wraps from 2 back to 0, and the menu loop must still be running.
		press(SELECT);
		assertEquals(0, GameMidlet.soundSetting);
		assertTrue(menu.running);
	}

	@Test
	public void helpAndCreditsOpenTheirFormsAndBackReturns() throws Exception {
		MainMenuCanvas menu = mainMenu();
		String[] titles = { "Help", "Credits" };
		for (int i = 0; i < 2; i++) {
			while (menu.menuCursor != 2 + i) {
				press(RIGHT);
			}
			press(SELECT);
			Form form = (Form) waitFor(Form.class);
			assertEquals(titles[i], form.getTitle());
			sleep(350);
			menu.commandListener.commandAction(new Command("Back", Command.BACK, 1), form);
			assertSame(menu, waitFor(MainMenuCanvas.class));
		}
	}

	@Test
	public void playerCountOpensAtFourWithinOneToTwentySix() throws Exception {
		// The count opens at 4. These presses bring it to 1, and 27 RIGHTs from 1 stop at 26
		// instead of wrapping.
		MainMenuCanvas menu = mainMenu();
		press(SELECT);
		assertEquals(3, menu.screenMode);
		assertEquals(4, menu.playerCount);
		press(LEFT, UP, LEFT, LEFT);
		assertEquals(1, menu.playerCount);
		for (int i = 0; i < 27; i++) {
			press(RIGHT);
		}
		assertEquals(26, menu.playerCount);
		press(SOFT2);
		assertEquals(0, menu.screenMode);
	}

	@Test
	public void aCoveringScreenPausesTheMenuUntilItShowsAgain() throws Exception {
		MainMenuCanvas menu = mainMenu();
		GameMidlet.setCurrentScreen(new Form("Cover"));
		assertTrue(waitUntil(() -> menu.paused, 2000));
		// The 300 ms settle lets any frame already in progress finish before the count is
		// compared.
		sleep(300);
		int frame = menu.frameCount;
		sleep(500);
		assertEquals(frame, menu.frameCount);
		GameMidlet.setCurrentScreen(menu);
		assertTrue(waitUntil(() -> menu.frameCount > frame + 2, 2000));
		assertFalse(menu.paused);
	}

	@Test
	public void snowFallsFromTheTwentyFirstOfNovemberToTheEndOfJanuary() throws Exception {
		// The expected season is worked out from today's date. The snow array must exist only in
		// season once the menu has run for 200 ms.
		mainMenu();
		Calendar now = Calendar.getInstance();
		int month = now.get(Calendar.MONTH), day = now.get(Calendar.DATE);
		boolean season = month == Calendar.DECEMBER || month == Calendar.JANUARY
				|| (month == Calendar.NOVEMBER && day >= 21);
		assertEquals(season, GameMidlet.snowSeason);
		sleep(200);
		assertEquals(season, GameMidlet.xs != null);
	}
}
