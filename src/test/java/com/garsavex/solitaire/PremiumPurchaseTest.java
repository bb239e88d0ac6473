/*
 * Follows the premium purchase from the options row and from a premium card back to the billing
 * client, which answers without payment here. The app must stay non-premium, store no premium flag
 * and keep the locked choice unsaved. Billing outcomes are read from the lines WonGame.logs
 * gathers by tag.
 */
package com.garsavex.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.garsavex.solitaire.popups.PremiumPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J17: the premium purchase goes to billing, which answers unpaid; the restore at start finds nothing. */
@RunWith(RobolectricTestRunner.class)
public class PremiumPurchaseTest {

	@Test
	public void buyingFromTheOptionsLineStaysUnpaid() {
		LobbyActivity lobby = AppStart.lobby();
		SolitaireApplication app = (SolitaireApplication) lobby.getApplication();
		// The purchase restore that runs at start completed its query and found nothing.
		assertTrue(WonGame.logs("debug_restore").contains("Restore Purchase -> purchase query ok"));
		assertFalse(app.isPremium());

		lobby.findViewById(R.id.lobby_options_button).performClick();
		OptionsActivity options = AppStart.next(lobby, OptionsActivity.class);
		options.findViewById(R.id.opt_line_premium).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup instanceof PremiumPopup);
		popup.findViewById(R.id.popup_premium_buy_button).performClick();
		// Lets the billing answer arrive through the looper.
		AppStart.idle(100);

		assertTrue(WonGame.logs("BillingClient").contains("launchBillingFlow premium: no store here, not paid"));
		// The popup closes after the unpaid flow, and the premium row stays visible for another
		// try.
		assertFalse(popup.isShowing());
		assertFalse(app.isPremium());
		assertFalse(app.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE).getBoolean("PREMIUM_KEY", false));
		assertEquals(View.VISIBLE, options.findViewById(R.id.opt_line_premium).getVisibility());
	}

	@Test
	public void aPremiumCardBackStaysLockedAfterTheUnpaidPurchase() {
		LobbyActivity lobby = AppStart.lobby();
		lobby.findViewById(R.id.lobby_appearance_button).performClick();
		AppearanceActivity appearance = AppStart.next(lobby, AppearanceActivity.class);
		// The leopard back is premium, so saving it opens the premium popup instead of storing it.
		appearance.findViewById(R.id.thumbnail_back_leopard).performClick();
		appearance.findViewById(R.id.action_save_button).performClick();

		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup instanceof PremiumPopup);
		popup.findViewById(R.id.popup_premium_buy_button).performClick();
		AppStart.idle(100);

		// A single BillingClient line shows the buy tap launched billing once.
		assertEquals(1, WonGame.logs("BillingClient").size());
		assertNotEquals("leopard", appearance.getSharedPreferences("full_appearance", Context.MODE_PRIVATE).getString("cardBack", ""));
		// Saving again opens a new premium popup, not the dismissed one.
		appearance.findViewById(R.id.action_save_button).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof PremiumPopup);
		assertNotSame(popup, ShadowDialog.getLatestDialog());
	}
}
