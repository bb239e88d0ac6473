/*
 * Serves config.json, and in one test mms.json, from a temporary folder through StandInServer on
 * port 18080, then starts the app and plays a deal. A complete config that sets the normal draw-1
 * range to 90-100 % makes Play deal one of DEALS_FROM_90. In that test the server message appears
 * only on the second start, once, and its main button opens the store page. A config cut off
 * mid-object keeps the built-in range and shows no message. The server is stopped in a finally
 * block, so port 18080 is free for the next test.
 */
package com.garsavex.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import com.garsavex.solitaire.popups.ClassicPopup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StandInServer;

/** J20: the config downloaded from the stand-in server replaces the built-in one; the server message shows once. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

	/** Normal draw-1 deals of deals.db: from 90 % up, and the built-in range 0-30 %. */
	private static final List<Integer> DEALS_FROM_90 = Arrays.asList(51, 54, 59, 60);
	private static final List<Integer> DEALS_UP_TO_30 = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);

	@Rule
	public TemporaryFolder www = new TemporaryFolder();

	@Test
	public void downloadedRangeDealsTheGameAndTheServerMessageShowsOnce() throws Exception {
		write("config.json", "{\"Games\": {\"settings\": {\"normal_1\": {\"default\": {\"min\": 90, \"max\": 100}}}}}");
		// mms.json is read from stubs/server/www, relative to the working directory the tests run
		// in.
		Files.copy(new File("stubs/server/www/mms.json").toPath(), new File(www.getRoot(), "mms.json").toPath());
		StandInServer server = StandInServer.start(18080, www.getRoot());
		try {
			LobbyActivity first = AppStart.lobby();
			// Waits for the config download, so Play uses the downloaded range rather than the
			// built-in one.
			backgroundTasksDone();
			assertTrue(DEALS_FROM_90.contains(play(first)));
			assertEquals(0, messagePopups());

			LobbyActivity lobby = AppStart.lobby();
			// The message arrives from a background load, so the test waits for its popup before
			// counting.
			AppStart.until(() -> messagePopups() > 0);
			backgroundTasksDone();
			assertEquals(1, messagePopups());
			Dialog popup = ShadowDialog.getLatestDialog();
			assertEquals("New card backs are waiting for you in Appearance.", ((TextView) popup.findViewById(R.id.popup_classic_text)).getText().toString());
			popup.findViewById(R.id.popup_classic_main_button).performClick();
			Intent store = shadowOf(lobby).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=com.garsavex.solitaire", store.getDataString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void brokenConfigKeepsTheBuiltInOneAndNoMessageIsShown() throws Exception {
		write("config.json", "{\"Games\": {\"settings\": {\"normal_1\": {\"default\": {\"min\": 90,");
		StandInServer server = StandInServer.start(18080, www.getRoot());
		try {
			// Two starts, as in the first test, where the message appears on the second.
			AppStart.lobby();
			LobbyActivity lobby = AppStart.lobby();
			backgroundTasksDone();
			assertEquals(0, messagePopups());
			assertTrue(DEALS_UP_TO_30.contains(play(lobby)));
		} finally {
			server.stop();
		}
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(www.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The config and the message are loaded by AsyncTasks, run one after the other. */
	private static void backgroundTasksDone() throws InterruptedException {
		AtomicBoolean done = new AtomicBoolean();
		// AsyncTask.execute queues on the serial executor, so this marker runs only after every
		// task queued before it has finished.
		AsyncTask.execute(() -> done.set(true));
		AppStart.until(done::get);
	}

	private static int play(LobbyActivity lobby) {
		lobby.findViewById(R.id.lobby_play_button).performClick();
		return AppStart.next(lobby, GameActivityPort.class).getGameManager().getGameId();
	}

	private static int messagePopups() {
		int shown = 0;
		// Only ClassicPopup dialogs that are still showing are counted, so a popup dismissed
		// earlier does not count.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ClassicPopup && dialog.isShowing())
				shown++;
		return shown;
	}
}
