package com.garsavex.solitaire;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.garsavex.solitaire.popups.ClassicPopup;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.CustomRequest;
import com.garsavex.solitaire.utils.Tools;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity managing the "feedback" page.
 * It handles the writing of messages and emails entered in the boxes, as well as its sendings though
 * http requests to the website.
 */
public class ContactActivity extends AppCompatActivity {

  private RequestQueue queue;

  /**
   * The visibility listener reapplies immersive mode whenever the system bars come back, for
   * example when the keyboard opens.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Capture activity UI in full screen mode
    getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener() {
              @Override
              public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
              }
            });

    // Slide-in animation; onBackPressed plays the mirrored one on exit.
    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

    //Inflate the buttons:
    setContentView(R.layout.activity_contact);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideKeyboard();
        onBackPressed();
      }
    });

    // Must follow setContentView, since both lookups need the inflated layout.
    initViews();
    // onResume calls initToolbar again, so listener, font and sizes are reset on every resume.
    initToolbar(toolbar);

    setSystemUiVisibilityMode();
  }

  /**
   * Initialize all the views of the page.
   * The method simply sets the font of all the titles according to the application's font.
   */
  private void initViews() {
    EditText contactInputEmail = findViewById(R.id.contact_input_email);
    TextView contactIndication = findViewById(R.id.contact_indication);
    EditText contactInputMessage = findViewById(R.id.contact_input_message);

    contactInputEmail.setTypeface(CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BOLD));
    contactIndication.setTypeface(CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BOLD));
    contactInputMessage.setTypeface(CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BOLD));
  }

  /**
   * Initialize the application Toolbar's.
   * It adds a textView used to send the user with the text entered in the boxes to the website via
   * an http request.
   * @param toolbar Toolbar that needs to be initialized.
   */

  private void initToolbar(Toolbar toolbar) {
    Typeface customFont = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BOLD);

    toolbar.setTitle("");
    ((TextView) toolbar.findViewById(R.id.toolbar_title)).setTypeface(customFont);
    ((TextView) toolbar.findViewById(R.id.toolbar_title)).setTextSize(Tools.convertSpToSp(20, this));
    ((TextView) toolbar.findViewById(R.id.action_send)).setTextSize(
            Tools.convertSpToSp(14, this));

    // Russian on phones gets smaller title and send text.
    if(Tools.getLanguage(this).equals("ru") && !Tools.isTablet()) {
      ((TextView) toolbar.findViewById(R.id.toolbar_title)).setTextSize(Tools.convertSpToSp(16, this));
      ((TextView) toolbar.findViewById(R.id.action_send)).setTextSize(Tools.convertSpToSp(8, this));
    }

    toolbar.findViewById(R.id.action_send).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendMessage();
      }
    });

    ((TextView) toolbar.findViewById(R.id.action_send)).setTypeface(customFont);
  }

  /**
   * Intermediate method between initToolbars and sendMail().
   * The method gets the entererd email and message, does tests on the length and format of the text entered
   * and if everything's correct, it sends the mail message via sendMail()
   */

  private void sendMessage() {
    // Checks run in order: message length must be 10 to 1000 characters inclusive, then email
    // format. Each failure shows one popup and stops.
    final String email = ((EditText) findViewById(R.id.contact_input_email)).getText().toString();
    final String msg = ((EditText) findViewById(R.id.contact_input_message)).getText().toString();

    if (msg.length() < 10) {
      prepareErrorPopup(getString(R.string.ContactUsPPminChar));
      return;
    } else if (msg.length() > 1000) {
      prepareErrorPopup(getString(R.string.ContactUsPPmaxChar));
      return;
    } if (!isMailValid(email)) {
      prepareErrorPopup(getString(R.string.ContactUsInvalidMail));
      return;
    }

    // getText().toString() never yields null here. An empty email passed validation and needs
    // confirmation before sending.
    if (email == null || email.length() == 0) {
      prepareConfirmPopup(msg);
    } else {
      sendMail(msg, email);
    }
  }

  /**
   * Prepares and inflates the confirmationPopup thaht asks the user if it wants to send the email
   * without entering a mail.
   * @param msg The message to be sent
   */
  private void prepareConfirmPopup(final String msg) {
    ClassicPopup cp = new ClassicPopup(this, getString(R.string.ContactUsNoMail),
            null, getString(R.string.Yes), getString(R.string.Non));
    cp.setMainBehaviour(new Runnable() {
      @Override
      public void run() {
        // On confirmation the message is sent without an address.
        sendMail(msg, null);
      }
    });

    cp.unboldTitle();
    cp.show();
  }

  /**
   * Prepares and inflates the errorPopup thaht informs the user if is sending the email didn't work
   * well.
   * @param message Error message to be printed in the popup
   */

  private void prepareErrorPopup(String message) {
    ClassicPopup cp = new ClassicPopup(
            this, getString(R.string.FACEBOOK_ERROR), message, getString(R.string.Ok));
    cp.show();
  }

  /**
   * Sends the email message in a specified format to the website.
   * The different fields of the http request are the email adress, the message, the version
   * of the phone, the languageand country of the user, the OS etc.
   * If the website sends back a 20000 message, the message has been correctly sent.
   * @param msg The message to be sent
   * @param email The email of the user
   */
  private void sendMail(String msg, String email) {
    // A missing email is sent as an empty "email" parameter rather than left out.
    if(email == null) {
      email = "";
    }

    // Stays "unknown" if the package lookup throws.
    String version = "unknown";
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (Exception e) {
    }
    HashMap<String, String> params = new HashMap<>();
    String url = getString(R.string.contact_url);

    params.put("email", email);
    params.put("message", msg);
    params.put("device", Build.MODEL);
    params.put("version", version);
    params.put("lang", Tools.getLanguage(this));
    params.put("country", Tools.getCountry(this));
    params.put("os", Build.VERSION.RELEASE);
    params.put("app_name", "Solitaire");
    params.put("os_name", "Android");

    try {
      CustomRequest customRequest = new CustomRequest(
              Request.Method.POST,
              url,
              params,
              new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                  if (response.has("status")) {
                    try {
                      if (response.getInt("status") == 20000) {
                        ((EditText) findViewById(R.id.contact_input_message)).setText("");
                        onBackPressed();
                        return;
                      }
                    } catch (JSONException e) {
                      Log.e("contact", "Could not read mail return", e);
                    }
                  }
                  // Not accepted: the text is kept and the same popup as a failed request is shown.
                  prepareErrorPopup(getString(R.string.ContactUsNoConnexion));
                }
              }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          // On a network or HTTP failure the text is kept and a no-connection popup is shown.
          Log.e("contact", "Error : " + error.toString());
          prepareErrorPopup(getString(R.string.ContactUsNoConnexion));
        }
      });

      // One request queue serves every send; onDestroy stops it.
      if (queue == null) {
        queue = Volley.newRequestQueue(this);
      }
      queue.add(customRequest);
    } catch (Exception e) {
      // A failure while building or queuing the request is only logged; the user sees no popup.
      Log.e("contact", "Could not send mail", e);
    }
  }

  /**
   * Checks if a given email is valid (has the correct format)
   * @param email String email adress to be checked
   * @return boolean TRUE if the email is valid or empty, FALSE otherwise
   */
  private boolean isMailValid(final String email) {
    if(email == null || email.length() == 0) {
      return true;
    }

    String pattern= "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    final Pattern patternObj = Pattern.compile(pattern);
    Matcher matcher = patternObj.matcher(email);

    return matcher.matches();
  }

  /**
   * Hides the soft keyboard.
   */
  private void hideKeyboard() {
    View view = this.getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager)getSystemService(this.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * Reinitialises the toolbar and reapplies full screen each time the page returns.
   */
  @Override
  /**
   * Method called after the onCreate method, resumes the page after having been put to pause.
   * The method initiates the toolbar and sets the systemUIvisibility mode.
   */
  protected void onResume() {
    super.onResume();
    Toolbar toolbar = findViewById(R.id.toolbar);
    initToolbar(toolbar);
    setSystemUiVisibilityMode();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
  }

  @Override
  protected void onDestroy() {
    if (queue != null) {
      queue.stop();
    }
    super.onDestroy();
  }

  /**
   * Sticky immersive mode lets a swipe show the bars briefly; the caller reapplies the flags.
   */
  @SuppressWarnings("deprecation")
  private View setSystemUiVisibilityMode() {
    final View decorView = getWindow().getDecorView();
    final int visibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    decorView.setSystemUiVisibility(visibility);
    return decorView;
  }


}
