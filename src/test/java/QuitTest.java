/*
 * Quits from the main menu with SOFT2, then checks that the menu loop stops, the shutdown flag is
 * set, and each TaskRunner in pendingHandlers finishes within two seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest extends Emulator {
	@Test
	public void quitOnTheMainMenuStopsTheThreadsAndEndsTheMidlet() throws Exception {
		MainMenuCanvas menu = mainMenu();
		sleep(1600); // the splash screen's task ends after its last picture
		press(SOFT2);
		assertFalse(menu.running);
		assertTrue(GameMidlet.shuttingDown);
		for (int i = 0; i < GameMidlet.pendingHandlers.size(); i++) {
			TaskRunner runner = (TaskRunner) GameMidlet.pendingHandlers.elementAt(i);
			assertTrue(waitUntil(() -> runner.finished, 2000));
		}
	}
}
