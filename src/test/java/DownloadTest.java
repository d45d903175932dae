/*
 * Drives the game's map-download screens through the headless emulator against a local HTTP server
 * that serves the packaged map files. The JVM's standard HTTP proxy properties send the game's
 * requests to whichever local server a test wants, and every helper that redirects them sets them
 * back to the shared site afterwards. Helpers walk the main menu to the Downloads list and form,
 * enter an id, choose Download and wait for a final status line. answer builds raw response bytes
 * from map files, and downloadCrafted serves them from a one-off server. The tests check that
 * saving, failing, deleting and playing downloads update the lists, the record stores and the
 * game's counts.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import com.sun.net.httpserver.HttpServer;

/** Map downloads from the map site's stand-in: the Downloads lists, saving, deleting and playing. */
public class DownloadTest extends Emulator {
	/**
	 * Read both by MapSite for the shared server and by answer when it builds crafted bodies.
	 */
	static final File MAPS = new File("target/classes/maps");
	/**
	 * Started once for the whole class; its port is what the proxy is set back to after a test
	 * points it elsewhere.
	 */
	static HttpServer site;
	/**
	 * Static so the one-off server's handler reads it when a request arrives, not when the handler
	 * is created.
	 */
	static byte[] crafted;

	/**
	 * Port 0 lets the system choose a free port, and the proxy is set before any test runs, so
	 * each download reaches this server unless a test redirects it.
	 */
	@BeforeClass
	public static void startSite() throws Exception {
		site = MapSite.start(0, MAPS);
		proxy(site.getAddress().getPort());
	}

	/** The setting that points the code's address at this machine. */
	static void proxy(int port) {
		// These are Java's standard HTTP proxy properties. A later call overwrites an earlier one,
		// which is how downloadCrafted and the failure test redirect requests and then restore
		// them. The port must be a string, so it is appended to "".
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	/** DOWNLOAD on the main menu: the Downloads list. */
	static MapDownloadForm downloads() throws Exception {
		// mainMenu returns the menu on its top screen. RIGHT is pressed until menuCursor reads 1,
		// the DOWNLOAD entry.
		MainMenuCanvas menu = mainMenu();
		while (menu.menuCursor != 1) {
			press(RIGHT);
		}
		press(SELECT);
		// The list on screen must be the very object the menu's command listener holds, and that
		// listener is returned as the form for all later steps.
		assertSame(menu.commandListener.downloadsList, waitFor(List.class));
		return menu.commandListener;
	}

	/** DOWNLOAD on the main menu, then Download map: the form. */
	static MapDownloadForm downloadForm() throws Exception {
		MapDownloadForm form = downloads();
		// Entry 0 is the "Download map" item, as the first test checks.
		open(form, 0);
		return form;
	}

	/** Chooses an entry of the Downloads list, as the emulator does for SELECT. */
	static void open(MapDownloadForm form, int entry) {
		// Every command action in this class is preceded by the same 350 ms pause.
		sleep(350);
		form.downloadsList.setSelectedIndex(entry, true);
		form.commandAction(List.SELECT_COMMAND, form.downloadsList);
	}

	/** Enters an id in the form and chooses Download; returns the status when it is done. */
	static String download(final MapDownloadForm form, String id) {
		// The id replaces whatever the field held, and the shared overload does the rest.
		form.mapIdField.setString(id);
		return download(form);
	}

	/** Chooses Download for the id in the form; returns the status when it is done. */
	static String download(final MapDownloadForm form) {
		sleep(350);
		// The status is reset first so that the wait below sees only this download's outcome.
		// Otherwise the text left by an earlier "Map saved" would end the wait at once.
		form.resetStatus();
		form.commandAction(MapDownloadForm.downloadCommand, form);
		// Both final prefixes end the wait, so the caller always gets a finished status. If
		// neither appears within 10 s, the assertion fails.
		assertTrue(waitUntil(() -> form.statusItem.getText().startsWith("Status: Map saved")
				|| form.statusItem.getText().startsWith("Status: Download failed"), 10000));
		return form.statusItem.getText();
	}

	/** Presses a button of the phone's keypad as the emulator's window hands it on. */
	static void key(String name) {
		// Each button whose name matches is pressed and released with a null character, followed
		// by a 100 ms pause. A name that matches no button does nothing.
		J2SEInputMethod keypad = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
			J2SEButton button = (J2SEButton) e.nextElement();
			if (button.getName().equals(name)) {
				keypad.buttonPressed(button, '\0');
				keypad.buttonReleased(button, '\0');
				sleep(100);
			}
		}
	}

	/**
	 * Returns the first exact match, or -1 when there is none. Tests use -1 both to assert that an
	 * entry is gone and to check for presence with >= 0.
	 */
	static int indexOf(List list, String name) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Passing false means the store is not created, so a missing store throws instead of counting
	 * zero.
	 */
	static int records(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}

	/** A map site's answer built from a packaged map, as MapDownloadForm reads it. */
	static byte[] answer(int flags, String name, String map, String layout, int lengthError) throws Exception {
		// Layout: one flags byte, the name in writeUTF form (a two-byte length and then the
		// bytes), the .map file, the .sh file only when flag value 2 is set, then a four-byte
		// length and the layout file. For example, answer(2, "Crafted A", "l1", ".sin", 0) writes
		// flags 2, the name, l1.map, l1.sh, the true length of l1.sin and l1.sin.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(flags);
		out.writeUTF(name);
		out.write(Files.readAllBytes(new File(MAPS, map + ".map").toPath()));
		if ((flags & 2) != 0) {
			out.write(Files.readAllBytes(new File(MAPS, map + ".sh").toPath()));
		}
		byte[] data = Files.readAllBytes(new File(MAPS, map + layout).toPath());
		// lengthError changes only the declared length. With +100, the answer claims 100 more
		// bytes than follow it.
		out.writeInt(data.length + lengthError);
		out.write(data);
		return bytes.toByteArray();
	}

	/** Downloads an answer from a server that sends just those bytes. */
	static String downloadCrafted(MapDownloadForm form, byte[] body) throws Exception {
		// Loopback address and port 0 give a free local port. Every path under /maps/ gets the
		// same body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/maps/", exchange -> {
			// A length of -1 tells HttpServer to send no body, which is how the empty answer is
			// served. Any other body is sent with its exact length.
			exchange.sendResponseHeaders(200, crafted.length == 0 ? -1 : crafted.length);
			OutputStream out = exchange.getResponseBody();
			out.write(crafted);
			out.close();
		});
		server.start();
		// Set after start but before the download is chosen, which is when the handler reads it.
		crafted = body;
		proxy(server.getAddress().getPort());
		try {
			// The id does not matter here, because this server answers every map path with the
			// crafted bytes.
			return download(form, "7");
		} finally {
			// The finally block restores the proxy even when the download fails an assertion, so
			// later tests still reach the shared site.
			proxy(site.getAddress().getPort());
			server.stop(0);
		}
	}

	@Test
	public void downloadShowsTheDownloadsListAndBackReturnsToTheMenu() throws Exception {
		MapDownloadForm form = downloads();
		assertEquals("Download map", form.downloadsList.getString(0));
		sleep(350);
		form.commandAction(MapDownloadForm.backCommand, form.downloadsList);
		assertSame(form.parentScreen, waitFor(MainMenuCanvas.class));
	}

	@Test
	public void downloadSavesTheMapOnceAndAFailureLeavesTheGameGoing() throws Exception {
		MapDownloadForm form = downloadForm();
		assertSame(form, waitFor(MapDownloadForm.class));
		assertEquals("Status: Map saved as Big field", download(form, "3"));
		int listed = MapDownloadForm.multiMapList.size();
		assertTrue(indexOf(MapDownloadForm.multiMapList, "Big field") >= 0);
		assertEquals("Status: Map saved as Big field", download(form, "3"));
		assertEquals(listed, MapDownloadForm.multiMapList.size());
		assertTrue(download(form, "99").startsWith("Status: Download failed"));
		// Binding port 0 and then closing the socket yields a port that nothing is listening on,
		// so the next download fails to connect.
		ServerSocket free = new ServerSocket(0);
		proxy(free.getLocalPort());
		free.close();
		assertTrue(download(form, "3").startsWith("Status: Download failed"));
		proxy(site.getAddress().getPort());
		assertEquals(listed, MapDownloadForm.multiMapList.size());
		sleep(350);
		form.commandAction(MapDownloadForm.backCommand, form);
		assertSame(form.downloadsList, waitFor(List.class));
		sleep(350);
		form.commandAction(MapDownloadForm.backCommand, form.downloadsList);
		waitFor(MainMenuCanvas.class);
		// The menu kept menuCursor at 1 from the DOWNLOAD choice, so one RIGHT lands on 2.
		press(RIGHT);
		assertEquals(2, ((MainMenuCanvas) current()).menuCursor);
	}

	@Test
	public void aSecondIdTypedOnTheFormAfterADownloadIsDownloadedToo() throws Exception {
		MapDownloadForm form = downloadForm();
		assertSame(form, waitFor(MapDownloadForm.class));
		assertEquals("Status: Map saved as First steps", download(form, "1"));
		press(DOWN);
		form.mapIdField.setString("");
		key("2");
		assertEquals("2", form.mapIdField.getString());
		assertEquals("Status: Map saved as Spikes and switches", download(form));
		assertTrue(indexOf(MapDownloadForm.singleMapList, "First steps") >= 0);
		assertTrue(indexOf(MapDownloadForm.singleMapList, "Spikes and switches") >= 0);
		press(DOWN);
		// callSerially's runnable runs on the display's event stream after what was queued before
		// it. Waiting for it lets the DOWN press settle before the next key.
		final boolean[] answered = { false };
		Display.getDisplay(midlet).callSerially(() -> answered[0] = true);
		assertTrue(waitUntil(() -> answered[0], 2000));
		key("3");
		// "2" plus the new key gives "23", so the field kept accepting input after the second
		// download.
		assertEquals("23", form.mapIdField.getString());
	}

	@Test
	public void singleAndMultiMapsListsDeleteTheSelectedDownload() throws Exception {
		MapDownloadForm form = downloadForm();
		download(form, "2");
		download(form, "4");
		List[] lists = { MapDownloadForm.singleMapList, MapDownloadForm.multiMapList };
		String[] names = { "Spikes and switches", "Rotor yard" };
		for (int k = 0; k < 2; k++) {
			sleep(350);
			// Each round starts on the form. The form is reopened at the end of the round, so this
			// Back always returns to the Downloads list.
			form.commandAction(MapDownloadForm.backCommand, form);
			open(form, 1 + k);
			final List shown = lists[k];
			assertTrue(waitUntil(() -> current() == shown, 2000));
			int size = lists[k].size();
			lists[k].setSelectedIndex(indexOf(lists[k], names[k]), true);
			sleep(350);
			form.commandAction(MapDownloadForm.deleteCommand, lists[k]);
			assertEquals(size - 1, lists[k].size());
			assertEquals(-1, indexOf(lists[k], names[k]));
			// A single download's store takes the prefix "s" and a multi download's store takes
			// "m", followed by the map's name.
			assertFalse(storeExists((k == 0 ? "s" : "m") + names[k]));
			sleep(350);
			form.commandAction(MapDownloadForm.backCommand, lists[k]);
			assertTrue(waitUntil(() -> current() == form.downloadsList, 2000));
			open(form, 0);
		}
	}

	@Test
	public void aDownloadedSingleMapIsListedAfterTheLevelsAndPlaysToItsEnd() throws Exception {
		MapDownloadForm form = downloadForm();
		download(form, "1");
		MainMenuCanvas menu = mapList(1);
		int entry = GameMidlet.unlockedLevel + 1 + indexOf(MapDownloadForm.singleMapList, "First steps");
		while (menu.selectedIndex != entry) {
			press(RIGHT);
		}
		press(SELECT);
		GameScreen2 game = (GameScreen2) waitFor(GameScreen2.class);
		assertEquals(-1, game.levelIndex);
		assertEquals("First steps", game.levelLabel);
		step(game, 2);
		step(game, 2);
		assertTrue(game.endTick != -1 && game.player.visible);
		// The best time goes to a store named "rs" plus the map's name, and it cannot exceed the
		// session's measured length.
		assertTrue(record("rsFirst steps") <= game.sessionDurationMs);
		press(SOFT2);
	}

	@Test
	public void aDownloadedMultiMapIsListedForThePlayerCountsItsStartsAllow() throws Exception {
		MapDownloadForm form = downloadForm();
		download(form, "4");
		MainMenuCanvas menu = mapList(5);
		int entry = GameMidlet.multiLevels.length + indexOf(MapDownloadForm.multiMapList, "Rotor yard");
		for (int i = 0; i < MainMenuCanvas.filteredCount; i++) {
			assertTrue(MainMenuCanvas.filteredIndices[i] != entry);
		}
		press(SOFT2);
		press(LEFT, SELECT);
		while (MainMenuCanvas.filteredIndices[menu.selectedIndex] != entry) {
			press(RIGHT);
		}
		press(SELECT);
		GameScreen game = (GameScreen) waitFor(GameScreen.class);
		// assertSame requires loadMap to hand back the very layout object the running game holds.
		assertSame(GameMidlet.createMultiDownload(entry - GameMidlet.multiLevels.length).loadMap(), game.layout);
		assertEquals(4, game.pieces.length);
		press(SOFT2);
		waitFor(MainMenuCanvas.class);
	}

	@Test
	public void theDownloadFormatsBranches() throws Exception {
		MapDownloadForm form = downloads();
		assertEquals("Status: Map saved as Crafted A", downloadCrafted(form, answer(2, "Crafted A", "l1", ".sin", 0)));
		assertEquals(3, records("sCrafted A"));
		assertEquals("Status: Map saved as Crafted B", downloadCrafted(form, answer(0, "Crafted B", "l1", ".sin", 0)));
		assertEquals(2, records("sCrafted B"));
		assertEquals(6, GameMidlet.createSingleDownload(indexOf(MapDownloadForm.singleMapList, "Crafted B")).loadMap().startX);
		assertEquals("Status: Map saved as Crafted C", downloadCrafted(form, answer(1, "Crafted C", "m2", ".mul", 0)));
		assertEquals(2, records("mCrafted C"));
		GameMidlet.getMultiCount();
		assertEquals(4, GameMidlet.createMultiDownload(indexOf(MapDownloadForm.multiMapList, "Crafted C")).loadMap().startX.length);
		assertTrue(downloadCrafted(form, answer(2, "Crafted D", "l1", ".sin", 100)).startsWith("Status: Download failed"));
		assertEquals("Status: Map saved as Crafted D", downloadCrafted(form, answer(2, "Crafted D", "l1", ".sin", 0)));
		// The retry with the same name must end with the same record count as a first save.
		assertEquals(3, records("sCrafted D")); // the failed try's records are replaced
		assertTrue(downloadCrafted(form, new byte[0]).startsWith("Status: Download failed"));
		for (String name : new String[] { "Crafted A", "Crafted B", "Crafted D" }) {
			GameMidlet.deleteDownload("dl_single", name);
		}
		GameMidlet.deleteDownload("dl_multi", "Crafted C");
		form.resetStatus();
	}

	@Test
	public void deleteDownloadRemovesTheEntryWithItsStoresAndTheCountsFollow() throws Exception {
		MapDownloadForm form = downloads();
		int count = GameMidlet.getSingleCount();
		downloadCrafted(form, answer(2, "Crafted E", "l1", ".sin", 0));
		assertEquals(count + 1, GameMidlet.getSingleCount());
		assertEquals(count - GameMidlet.unlockedLevel, MapDownloadForm.singleMapList.size());
		// Gives the download a stored value, so the later check on its "rs" store tests that
		// deleteDownload removes it.
		GameMidlet.syncIntRecord(0, "Crafted E", 1234);
		// An unknown name must leave the count as it was.
		GameMidlet.deleteDownload("dl_single", "Nothing");
		assertEquals(count + 1, GameMidlet.getSingleCount());
		GameMidlet.deleteDownload("dl_single", "Crafted E");
		assertEquals(count, GameMidlet.getSingleCount());
		assertEquals(-1, indexOf(MapDownloadForm.singleMapList, "Crafted E"));
		assertFalse(storeExists("sCrafted E"));
		assertFalse(storeExists("rsCrafted E"));
		assertNull(LevelMap.load("sCrafted E", true)); // a missing map loads as null
		assertNull(MapData.load("sCrafted E", true));
	}
}
