/*
 * Runs the options screen: switches bound to the static Options settings, rows that open other
 * screens, Google Play Games sign-in and leaderboards, and the premium and rate popups. A caller
 * passes an OPTION to getRowSwitchBehaviour or getRowBehaviour to get the callback for a row.
 * Switch callbacks write to Options, and onPause persists them. The Google API client is held by
 * SolitaireApplication. This activity is registered for the client's callbacks only between
 * onStart and onStop. onConnected and onConnectionFailed show or hide the leaderboard row and
 * update the application's sign-in flag.
 */
package com.garsavex.solitaire;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.garsavex.solitaire.analytics.FlurryManager;
import com.garsavex.solitaire.appearance.TabAdapter;
import com.garsavex.solitaire.options.OptionLine;
import com.garsavex.solitaire.options.Options;
import com.garsavex.solitaire.popups.ClassicPopup;
import com.garsavex.solitaire.popups.NewRatePopup;
import com.garsavex.solitaire.popups.OptionDetailPopup;
import com.garsavex.solitaire.popups.PremiumPopup;
import com.garsavex.solitaire.popups.ThanksForRatePopup;
import com.garsavex.solitaire.saves.FileManager;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.Tools;
import com.safedk.android.utils.Logger;

import java.util.List;

/**
 * Receives Play Games connection events only while registered in onStart; the purchase callback
 * here only logs the billing outcome.
 */
public class OptionsActivity extends AppCompatActivity
		implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		PurchasesUpdatedListener {

	/**
	 * Set to true by the refuse behaviour of both the expert and the winning confirmation popups;
	 * nothing in this class resets or reads it.
	 */
	public static boolean SHITTY_FLAG_BECAUSE_SWITCH_SUCKS;

	/**
	 * Row identifiers. Each getter handles only some of them and returns null for the rest; for
	 * example, STATS gives null from getRowSwitchBehaviour and MUSIC gives null from
	 * getRowBehaviour.
	 */
	public enum OPTION {
		EXPERT, RELAX, WINNING,
		STATS, MUSIC, SOUND, HAND, SKIPANIM, APPEARANCE,
		PLAYGAMES, LEADERBOARDS,
		CONTACT,
		PREMIUM, RATE
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reapplies the immersive flags on every system UI visibility change, so bars that appear
		// are hidden again.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						setSystemUiVisibilityMode();
					}
				});

		// Enter animation; onBackPressed and the appearance return path use the reverse pair.
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

		setContentView(R.layout.activity_options);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Must run after setContentView, since every step looks views up by id.
		initViews();
		initToolbar(toolbar);
		setSwitchesToOptions();

		setSystemUiVisibilityMode();

	}


	private void initViews() {
		final Typeface typeFaceTitle = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BOLD);
		CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_REGULAR);

		((TextView)findViewById(R.id.opt_title_features)).setTypeface(typeFaceTitle);
		((TextView)findViewById(R.id.opt_title_game_settings)).setTypeface(typeFaceTitle);
		((TextView)findViewById(R.id.opt_title_general_settings)).setTypeface(typeFaceTitle);
		((TextView)findViewById(R.id.version_textview)).setTypeface(typeFaceTitle);

		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			String versionString = info.versionName;

			// Replaces each literal "%d" in the layout text with versionName; text without it is
			// left unchanged.
			String versionLine = ((TextView)findViewById(R.id.version_textview)).getText().toString();
			((TextView)findViewById(R.id.version_textview)).setText(versionLine.replace("%d", versionString));

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		findViewById(R.id.opt_reinit_vegas).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				reInitVegas();
			}
		});

		findViewById(R.id.opt_privacy_policy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GoToPrivacyLink();
			}
		});

		((Button)findViewById(R.id.opt_reinit_vegas)).setTypeface(typeFaceTitle);
		((Button)findViewById(R.id.opt_privacy_policy)).setTypeface(typeFaceTitle);


		// The leaderboard row is shown only when a client exists and is connected; otherwise the
		// Play Games row gets its sign-in title.
		if (((SolitaireApplication)getApplication()).getGoogleApiClient() != null &&
			((SolitaireApplication)getApplication()).getGoogleApiClient().isConnected()) {

			showLeaderboardRow();

		} else {

			hideLeaderboardRow();
		}


		if (((SolitaireApplication)getApplication()).isPremium()) {
			((OptionLine)findViewById(R.id.opt_line_premium)).setVisibility(View.GONE);
		} else {
			Log.d("debug_restore", "OptionsActivity -> not premium");
		}


	}

	private void initToolbar(Toolbar toolbar) {
		Typeface typeFaceTitle = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BOLD);

		toolbar.setTitle(""); // empty on purpose
		((TextView)toolbar.findViewById(R.id.toolbar_title)).setTypeface(typeFaceTitle);
		((TextView)toolbar.findViewById(R.id.toolbar_title)).setTextSize(Tools.convertSpToSp(20, this));
	}

	/**
	 * Copies each stored setting onto its switch so the screen opens in sync with Options.
	 */
	private void setSwitchesToOptions() {
		((OptionLine) findViewById(R.id.opt_line_expert)).setSwitch(Options.isExpertModeEnabled());
		((OptionLine) findViewById(R.id.opt_line_relax)).setSwitch(Options.isRelaxModeEnabled());
		((OptionLine) findViewById(R.id.opt_line_winning)).setSwitch(Options.isWinningHandsEnabled());
		((OptionLine) findViewById(R.id.opt_line_music)).setSwitch(Options.isMusicEnabled());
		((OptionLine) findViewById(R.id.opt_line_sound)).setSwitch(Options.isSoundEnabled());
		((OptionLine) findViewById(R.id.opt_line_hand)).setSwitch(Options.isRightHandedEnabled());
		((OptionLine) findViewById(R.id.opt_line_skipanim)).setSwitch(Options.areAnimSkipped());
	}

	private void reInitVegas() {
		final ClassicPopup popup = new ClassicPopup(this, getString(R.string.REINIT_VEGAS_MODE_MESSAGE), null, getString(R.string.Yes), getString(R.string.Non));
		popup.setMainBehaviour(new Runnable() {
			@Override
			public void run() {
				((SolitaireApplication) getApplication()).getStatsManager().resetVegasScore(getApplicationContext());
				// eraseSave is called with its last flag set both ways, after the Vegas score
				// reset.
				FileManager.eraseSave(OptionsActivity.this, true, true);
				FileManager.eraseSave(OptionsActivity.this, true, false);

			}
		});
		popup.show();
	}


	@Override
	protected void onStart() {
		super.onStart();

		// The client can be null when the lobby has not created it yet; registration is then
		// skipped.
		GoogleApiClient client = ((SolitaireApplication)getApplication()).getGoogleApiClient();
		if (client != null) {
			client.registerConnectionCallbacks(this);
			client.registerConnectionFailedListener(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		GoogleApiClient client = ((SolitaireApplication)getApplication()).getGoogleApiClient();
		if (client != null) {

			// Unregister failures are only logged so that onStop always completes.
			try {
				client.unregisterConnectionCallbacks(this);
				client.unregisterConnectionFailedListener(this);
			} catch (Exception e) {
				Log.e("important", "Could not unregister Options", e);
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		initToolbar((Toolbar) findViewById(R.id.toolbar));
		setSystemUiVisibilityMode();
		FlurryManager.logPage("options");

		// APPEARANCE sets this flag before opening its screen. If it is still set when this screen
		// resumes, the flag is cleared and this screen closes with the back animation.
		if (TabAdapter.comingFromOption) {

			TabAdapter.comingFromOption = false;
			finish();
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// finish() is called in super: we need to change the switching animation
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}





	//////////////////////////////////
	// ----- Switches and rows ------
	//////////////////////////////////

	public Tools.DoubleRunnable getRowSwitchBehaviour(final OPTION option) {

		switch (option) {

			case EXPERT: {

				// Checking only opens the confirmation popup; Options changes on accept.
				// Unchecking disables expert mode at once.
				return new Tools.DoubleRunnable() {
					@Override
					public void run(boolean isChecked) {
						if (isChecked) {
							showConfirmExpertPopup();
						}
						else {
							Options.enableExpertMode(false);
						}
					}
				};
			}

			case RELAX: {

				return new Tools.DoubleRunnable() {
					@Override
					public void run(boolean isChecked) {
						Options.enableRelaxMode(isChecked);
					}
				};
			}

			case WINNING: {

				return new Tools.DoubleRunnable() {
					@Override
					public void run(boolean isChecked) {
						if (isChecked) {
							showConfirmWinningPopup();
						} else {
							// Reached only when unchecked, so this always disables winning hands.
							Options.enableWinningHands(isChecked);
						}
					}
				};
			}

			case MUSIC: {

				return new Tools.DoubleRunnable() {
					@Override
					public void run(boolean isChecked) {
						Options.enableMusic(isChecked);
					}
				};
			}

			case SOUND: {

				return new Tools.DoubleRunnable() {
					@Override
					public void run(boolean isChecked) {
						Options.enableSound(isChecked);
					}
				};
			}

			case HAND: {

				return new Tools.DoubleRunnable() {
					@Override
					public void run(boolean isChecked) {
						Options.enableRightHanded(isChecked);
					}
				};
			}

			case SKIPANIM: {

				return new Tools.DoubleRunnable() {
					@Override
					public void run(boolean isChecked) {
						Options.skipAnims(isChecked);
					}
				};
			}

			// Options without a switch return null.
			default: return null;
		}
	}


	public Runnable getRowBehaviour(final OPTION option) {
		switch (option) {

			case STATS:
				return new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(getApplicationContext(), StatsActivity.class);
						startActivityLogged(OptionsActivity.this, intent);
					}
				};

			case APPEARANCE:
				return new Runnable() {
					@Override
					public void run() {
						TabAdapter.comingFromOption = true;
						Intent intent = new Intent(getApplicationContext(), AppearanceActivity.class);
						startActivityLogged(OptionsActivity.this, intent);
					}
				};

			case PLAYGAMES:
				return new Runnable() {
					@Override
					public void run() {

						// No client exists until the lobby has made one, as when Android restores
						// this screen first; the row then does nothing.
						if (((SolitaireApplication)getApplication()).getGoogleApiClient() == null) {
							return;
						}
						// Connected means the row acts as sign-out and hides leaderboards.
						// Otherwise connect() starts sign-in, and the outcome arrives later via
						// onConnected or onConnectionFailed.
						if (((SolitaireApplication)getApplication()).getGoogleApiClient().isConnected()) {
							signOutFromPlayGames();
							hideLeaderboardRow();
						}
						else {
							signInToPlayGames();
						}
					}
				};

			case PREMIUM:
				return new Runnable() {
					@Override
					public void run() {
						// Premium users get no popup; their row is also hidden by initViews.
						if (!((SolitaireApplication)getApplication()).isPremium()) {
							showPremiumPopup();
						}
					}
				};

			case LEADERBOARDS:
				return new Runnable() {
					@Override
					public void run() {
						GoogleApiClient client = ((SolitaireApplication)getApplication()).getGoogleApiClient();

						// Request code 3 matches neither branch of onActivityResult, so that
						// screen's result is only logged.
						if (client.isConnected()) {

							startActivityForResultLogged(
								OptionsActivity.this, Games.Leaderboards.getAllLeaderboardsIntent(client), 3
							);

						}
						else {
							Log.e("important", "Leaderboard access can't be granted");
						}
					}
				};

			case RATE:
				return new Runnable() {
					@Override
					public void run() {
						showRatePopup();
					}
				};

			case CONTACT:
				return new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(getApplicationContext(), ContactActivity.class);
						startActivityLogged(OptionsActivity.this, intent);
					}
				};

			default: return null;
		}
	}




	//////////////////////////////////
	// --------- G+ logic -----------
	//////////////////////////////////

	private void signInToPlayGames() {
		((SolitaireApplication)getApplication()).getGoogleApiClient().connect();
	}

	private void signOutFromPlayGames() {
		((SolitaireApplication)getApplication()).getGoogleApiClient().disconnect();
		((SolitaireApplication)getApplication()).setGoogleSignIn(false);
	}

	public void showLeaderboardRow() {
		findViewById(R.id.opt_line_leaderboards).setVisibility(View.VISIBLE);
		((OptionLine) findViewById(R.id.opt_line_playstore)).updateTitle(getString(R.string.SIGN_OUT));
	}

	public void hideLeaderboardRow() {
		findViewById(R.id.opt_line_leaderboards).setVisibility(View.GONE);
		((OptionLine) findViewById(R.id.opt_line_playstore)).updateTitle(getString(R.string.OptionGameCenterTitle));
	}





	@SuppressWarnings("deprecation")
	private View setSystemUiVisibilityMode() {
		View mDecorView = getWindow().getDecorView();
		int options;

		// Hides both the status and navigation bars with layout behind them; sticky immersive lets
		// a swipe show them only briefly. The returned view is unused by callers.
		options = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		mDecorView.setSystemUiVisibility(options);

		return mDecorView;

	}




	///////////////////////////
	// --------- POPUP ------
	///////////////////////////


	private void showPremiumPopup() {

		PremiumPopup popup = new PremiumPopup(this, new Runnable() {
			@Override
			public void run() {

				// Run by the popup afterwards; the row is hidden only if premium status actually
				// changed.
				if (((SolitaireApplication)getApplication()).isPremium()) {
					((OptionLine)findViewById(R.id.opt_line_premium)).setVisibility(View.GONE);
				}

			}
		});
		popup.show();
	}


	private void showRatePopup() {
		NewRatePopup popup = new NewRatePopup(this, NewRatePopup.RateOrigin.OPTIONS, ((SolitaireApplication)getApplication()).isKind(), 0);
		popup.show();
	}

	private void GoToPrivacyLink() {

		Uri uri = Uri.parse("https://legal.example/privacypolicy/");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A VIEW intent with an HTML type, so a browser-capable app handles the policy page.
		intent.setDataAndType(uri, "text/html");

		startActivityLogged(this, intent);

	}



	private void showConfirmExpertPopup() {
		OptionDetailPopup popup = new OptionDetailPopup(this, OPTION.EXPERT);
		popup.setAcceptBehaviour(new Runnable() {
			@Override
			public void run() {
				Options.enableExpertMode(true);
				((OptionLine)findViewById(R.id.opt_line_expert)).setSwitch(true);
			}
		});
		// On refusal the stored value and the switch are both forced back to false, undoing the
		// user's toggle.
		popup.setRefuseBehaviour(new Runnable() {
			@Override
			public void run() {
				OptionsActivity.SHITTY_FLAG_BECAUSE_SWITCH_SUCKS = true;
				Options.enableExpertMode(false);
				((OptionLine)findViewById(R.id.opt_line_expert)).setSwitch(false);
			}
		});
		popup.show();
	}

	private void showConfirmWinningPopup() {
		OptionDetailPopup popup = new OptionDetailPopup(this, OPTION.WINNING);
		popup.setAcceptBehaviour(new Runnable() {
			@Override
			public void run() {
				Options.enableWinningHands(true);
				((OptionLine)findViewById(R.id.opt_line_winning)).setSwitch(true);
			}
		});
		// Same refusal handling as the expert popup, applied to winning hands.
		popup.setRefuseBehaviour(new Runnable() {
			@Override
			public void run() {
				OptionsActivity.SHITTY_FLAG_BECAUSE_SWITCH_SUCKS = true;
				Options.enableWinningHands(false);
				((OptionLine)findViewById(R.id.opt_line_winning)).setSwitch(false);
			}
		});
		popup.show();
	}


	@Override
	protected void onPause() {

		// Saving before super persists every switch change whenever the screen leaves the
		// foreground.
		Options.save(this);

		super.onPause();
	}



	//////////////////////////////////////////
	// ----------- G+ Callbacks -------------
	//////////////////////////////////////////


	@Override
	public void onConnected(Bundle bundle) {
		Log.d("important", "[Opt] Google Play API onConnected :)");

		showLeaderboardRow();
		((SolitaireApplication)getApplication()).setGoogleSignIn(true);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d("important", "[Opt] Google Play API onConnectionFailed " + result.getErrorCode() + " : " + result.getErrorMessage());

		// Uses request code 9001, which onActivityResult handles to retry or report the failure.
		Tools.resolveConnectionFailure(this, ((SolitaireApplication)getApplication()).getGoogleApiClient(), result, 9001, getString(R.string.NoConnectionToGC));
		((SolitaireApplication)getApplication()).setGoogleSignIn(false);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("important", "[Opt] Google Play API onConnectionSuspended " + cause);

		((SolitaireApplication)getApplication()).getGoogleApiClient().connect();
	}

	@SuppressLint("SwitchIntDef")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d("important", "Option onActivityResult " + requestCode + " : " + resultCode);

		// RESULT_OK reconnects. Otherwise the message defaults to the generic no-connection text,
		// and only three known Games codes replace it.
		if (requestCode == 9001) {
			if (resultCode == RESULT_OK) {
				((SolitaireApplication)getApplication()).getGoogleApiClient().connect();
			}
			else {

				String errorMessage = getString(R.string.NoConnectionToGC);

				switch (resultCode) {
					case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED	: errorMessage = getString(R.string.sign_in_failed) ; break;
					case GamesActivityResultCodes.RESULT_LICENSE_FAILED	: errorMessage = getString(R.string.license_failed) ; break;
					case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED: errorMessage = getString(R.string.app_misconfigured) ; break;
				}

				Tools.makeSimpleDialog(this, errorMessage).show();
				((SolitaireApplication)getApplication()).setGoogleSignIn(false);
			}
		}
		else if (requestCode == NewRatePopup.rCode) {

			// Thanks the user after returning from the rating flow, unless they were already
			// thanked.
			if (!((SolitaireApplication)getApplicationContext()).hasBeenThanked()) {
				new ThanksForRatePopup(this).show();
			}
		}
	}


	////////////////////////////
	// ------ BILLING ---------
	////////////////////////////

	@Override
	public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> list) {
		Log.d("debug_restore", "OptionsActivity -> onPurchasedUpdated. billing result : " + result.getResponseCode());

		// Only the OK response with a non-null list enters the loop; every other response just
		// logs.
		if (result.getResponseCode() == BillingResponseCode.OK && list != null) {
			Log.d("debug_restore", "on Purchases OK");

			for (Purchase purchase : list) {
			}
		} else if (result.getResponseCode() == BillingResponseCode.USER_CANCELED) {
			Log.d("debug_restore", "on Purchases User canceled");

		} else {
			Log.d("debug_restore", "on Purchases, another error");

		}
	}

	/**
	 * Logs a call trace through Logger, then starts the activity; a null intent is ignored.
	 */
	public static void startActivityLogged(OptionsActivity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/garsavex/solitaire/OptionsActivity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}

	private static void startActivityForResultLogged(OptionsActivity activity, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/garsavex/solitaire/OptionsActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}

}
