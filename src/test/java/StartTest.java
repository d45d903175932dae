/*
 * Two emulator tests: one goes from the splash screen to the main menu and checks the arrows move
 * its cursor; the other submits a task to a TaskRunner just as its worker finishes the previous
 * one.
 */
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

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

	@Test
	public void aTaskHandedToARunnerAsItFinishesTheLastOneStillRuns() throws Exception {
		start();
		final CountDownLatch first = new CountDownLatch(1);
		final boolean[] ran = { false };
		TaskRunner runner = new TaskRunner(() -> {
			try {
				first.await();
			} catch (InterruptedException e) {
			}
		});
		synchronized (runner) {
			first.countDown();
			// This thread holds the runner's lock when it releases the first task, so the worker
			// blocks on that lock and submit runs at exactly that point.
			assertTrue(waitUntil(() -> runner.worker.getState() == Thread.State.BLOCKED, 2000)); // about to wait
			assertTrue(runner.submit(() -> ran[0] = true));
		}
		assertTrue(waitUntil(() -> ran[0], 2000));
	}
}
