import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends Emulator {
	@Test
	public void splashThenMainMenuWhoseSelectionMovesWithTheArrows() throws Exception {
		start();
		SplashScreen splash = (SplashScreen) waitFor(SplashScreen.class);
		assertTrue(waitUntil(() -> splash.phase == 1, 5000));
		assertNotNull(GameMidlet.font);
		press(SELECT);
		MainMenuCanvas menu = (MainMenuCanvas) waitFor(MainMenuCanvas.class);
		assertEquals(0, menu.menuCursor);
		press(RIGHT);
		assertEquals(1, menu.menuCursor);
		press(UP);
		press(LEFT);
		assertEquals(4, menu.menuCursor);
	}
}
