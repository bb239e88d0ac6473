/*
 * Opens the contact form from the Options screen, fills in its email and message, taps send, and
 * checks the outcome. It covers refusal popups for an empty message, a malformed address and a
 * missing address, and the form fields posted to a local HTTP server on port 18080. It also covers
 * the no-connection popup when nothing answers or when the server's JSON status is a refusal.
 */
package com.garsavex.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsavex.solitaire.options.OptionLine;
import com.garsavex.solitaire.popups.ClassicPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import stubserver.StandInServer;

/** J16: the contact form from Options, its checks, its POST to the stand-in server and its failure popup. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

	@Test
	public void checksStopTheFormThenTheMessageReachesTheServerAndTheScreenCloses() throws Exception {
		// The server is stopped in finally so port 18080 is free for the other tests here that
		// bind it.
		StandInServer server = StandInServer.start(18080, new File("stubs/server/www"));
		try {
			ContactActivity contact = contactFromOptions();
			// An empty message is refused first, then a malformed address; each refusal shows a
			// ClassicPopup text and leaves the screen open.
			send(contact, "player@example.com", "");
			assertEquals(contact.getString(R.string.ContactUsPPminChar), popupText(R.id.popup_classic_text));
			send(contact, "player@example", "The draw three mode is great.");
			assertEquals(contact.getString(R.string.ContactUsInvalidMail), popupText(R.id.popup_classic_text));
			send(contact, "player@example.com", "The draw three mode is great.");
			// until idles the looper in 5 ms steps until the screen finishes after the send, and
			// fails after 10 s.
			AppStart.until(() -> contact.isFinishing());
			assertEquals(1, server.received("/contact").size());
			Map<String, String> form = server.received("/contact").get(0);
			assertEquals("player@example.com", form.get("email"));
			assertEquals("The draw three mode is great.", form.get("message"));
			assertEquals("Solitaire", form.get("app_name"));
			assertEquals("Android", form.get("os_name"));
			assertEquals(contact.getPackageManager().getPackageInfo(contact.getPackageName(), 0).versionName, form.get("version"));
			// Device, language, country and OS fields are checked only for presence, as their
			// values depend on the environment.
			assertTrue(form.keySet().containsAll(Arrays.asList("device", "lang", "country", "os")));
		} finally {
			server.stop();
		}
	}

	@Test
	public void noMailIsConfirmedThenTheServerDownGivesTheNoConnectionPopup() throws Exception {
		// No server is started in this test, so the post made after confirming has nothing to
		// reach.
		ContactActivity contact = contactFromOptions();
		send(contact, "", "The draw three mode is great.");
		assertEquals(contact.getString(R.string.ContactUsNoMail), popupText(R.id.popup_classic_title));
		// The main button confirms sending without an address.
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_classic_main_button).performClick();
		String noConnection = contact.getString(R.string.ContactUsNoConnexion);
		// The failure popup appears only after the request fails, so the test waits on its text;
		// popupText gives null while the latest dialog is hidden.
		AppStart.until(() -> noConnection.equals(popupText(R.id.popup_classic_text)));
		assertFalse(contact.isFinishing());
	}

	@Test
	public void aMessageTheServerRefusesIsKeptWithAnErrorPopup() throws Exception {
		// Every /contact request gets HTTP 200 with a JSON status the app must still read as a
		// refusal, so failure here is decided by the body, not the HTTP code.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/contact", exchange -> {
			byte[] answer = "{\"status\":40000}".getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			ContactActivity contact = contactFromOptions();
			send(contact, "player@example.com", "The draw three mode is great.");
			AppStart.until(() -> ShadowDialog.getLatestDialog() instanceof ClassicPopup);
			assertEquals(contact.getString(R.string.ContactUsNoConnexion), popupText(R.id.popup_classic_text));
			// The refused message stays in its field, so the player can send it again.
			assertEquals("The draw three mode is great.", ((EditText) contact.findViewById(R.id.contact_input_message)).getText().toString());
		} finally {
			// stop(0) closes the server at once and frees the port.
			server.stop(0);
		}
	}

	private static ContactActivity contactFromOptions() {
		LobbyActivity lobby = AppStart.lobby();
		lobby.findViewById(R.id.lobby_options_button).performClick();
		OptionsActivity options = AppStart.next(lobby, OptionsActivity.class);
		ArrayList<View> found = new ArrayList<>();
		// The row is found by its visible label, then the parent chain is climbed to the
		// OptionLine that takes the click; the loop relies on the label sitting inside an
		// OptionLine.
		options.getWindow().getDecorView().findViewsWithText(found, options.getString(R.string.layout_contact_us), View.FIND_VIEWS_WITH_TEXT);
		View row = found.get(0);
		while (!(row instanceof OptionLine))
			row = (View) row.getParent();
		row.performClick();
		return AppStart.next(options, ContactActivity.class);
	}

	private static void send(ContactActivity contact, String email, String message) {
		((EditText) contact.findViewById(R.id.contact_input_email)).setText(email);
		((EditText) contact.findViewById(R.id.contact_input_message)).setText(message);
		contact.findViewById(R.id.action_send).performClick();
	}

	private static String popupText(int id) {
		Dialog popup = ShadowDialog.getLatestDialog();
		// Gives null while the latest dialog is not showing, so a wait on the text keeps polling
		// past dismissed popups.
		return popup.isShowing() ? ((TextView) popup.findViewById(id)).getText().toString() : null;
	}
}
