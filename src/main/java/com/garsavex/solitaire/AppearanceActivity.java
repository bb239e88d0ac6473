/*
 * Lets the player edit the game's appearance (card back, card front, background color and pattern,
 * music) on the shared profile held by SolitaireApplication, with a live preview of every choice.
 * Tab clicks clear that tab's "new" count in shared preferences, highlight the tab, let TabAdapter
 * fill the title and content containers, and then select the profile's current value. Saving first
 * checks the profile's locks: a premium or rate popup comes before any write, and a successful
 * save replaces the snapshot of starting choices that onBackPressed compares against and restores.
 * That snapshot survives rotation in a retained fragment found by tag, while the open tab survives
 * through the saved instance state. Static badge counts loaded from the "newThingCircle"
 * preferences let other screens refresh the badges and read a total.
 */
package com.garsavex.solitaire;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.garsavex.solitaire.analytics.FlurryManager;
import com.garsavex.solitaire.appearance.AppearanceDictionnary;
import com.garsavex.solitaire.appearance.AppearanceProfile;
import com.garsavex.solitaire.appearance.AppearanceRetainedFragment;
import com.garsavex.solitaire.appearance.TabAdapter;
import com.garsavex.solitaire.appearance.thumbnails.ThumbnailBackCard;
import com.garsavex.solitaire.appearance.thumbnails.ThumbnailColor;
import com.garsavex.solitaire.appearance.thumbnails.ThumbnailFrontCard;
import com.garsavex.solitaire.appearance.thumbnails.ThumbnailPattern;
import com.garsavex.solitaire.appearance.thumbnails.ThumbnailSound;
import com.garsavex.solitaire.popups.ClassicPopup;
import com.garsavex.solitaire.popups.PremiumPopup;
import com.garsavex.solitaire.popups.RatePopup;
import com.garsavex.solitaire.popups.ThanksForRatePopup;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppearanceActivity extends AppCompatActivity {

    // keeps the initial profile across configuration changes
    private static final String TAG_RETAINED_FRAGMENT = "AppearanceRetainedFragment";
    /**
     * Looked up by tag in onCreate before initData, so a recreated screen reuses the snapshot
     * taken when the screen first opened; it is removed in onPause once the activity is finishing.
     */
    private AppearanceRetainedFragment mRetainedFragment;

    // the profile currently being edited; if user hits "save", profile.saveToFile will be called
    // it is a reference to the object to be found in SolitaireApplication
    private AppearanceProfile profile;

    // holds our data (the choices that were done); if user leaves popup with
    // no save, we'll need to set profile like this
    private HashMap<AppearanceDictionnary.DesignType, String> initialProfile;

    // contains the relative layouts that Adapter will manipulate
    private RelativeLayout tabTitleContainer;
    private RelativeLayout scrollViewsContainer;

    // holds the current tab (= the one with the title BACK CARDS etc.)
    private AppearanceDictionnary.DesignType currentTab;

    /**
     * Created in initData, asked to load on every tab switch and to unload in onDestroy; every
     * select* method also routes through it.
     */
    private TabAdapter tabAdapter;

    /**
     * Static, so updatePastille can reach the badges from outside this screen. They stay null
     * until initPastille has run, and again once their screen is destroyed.
     */
    static NewThingCircle circleCardBack; // petite pastille rouge. numberNewsInCardback=0 : pas de new, numberNewsInCardback =/0, affiche le chiffre
    static NewThingCircle circleFront;
    static NewThingCircle circleBackground;
    static NewThingCircle circleSound;
    /**
     * Per-category counts read from the "newThingCircle" preferences by updatePastille, set to 0
     * when their tab is clicked, and summed by getNumberForLobby; 0 hides the matching badge.
     */
    public static int numberNewsInCardback;
    public static int numberNewsInMusic;
    public static int numberNewsInFront;
    public static int numberNewsInBackground;

    // this is when user clicks save and it fails, so we want to initiate a real
    // save automatically after a purchase has unlocked the locked appearance
    // properties
    private boolean lastAttempt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // reapply the system UI mode whenever its visibility changes
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
            }
        });

        // Slides in from the right; every exit path uses the reverse pair of animations.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        setContentView(R.layout.activity_appearance);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar's up arrow is routed to onBackPressed, so it raises the same unsaved-changes
        // prompt as the system back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // This lookup has to run before initData, which reads the retained snapshot from this
        // field when it is not null.
        mRetainedFragment = (AppearanceRetainedFragment) fm.findFragmentByTag(TAG_RETAINED_FRAGMENT);

        // initialize the view to the saved (if this is a rotation) or default (=BACKCARDS) tab
        int initialSelectedTab = 0;
        // After a rotation the tab id stored by onSaveInstanceState is restored; otherwise 0 is
        // passed, which loadTab resolves to the back-cards tab.
        if (savedInstanceState != null) {
            initialSelectedTab = savedInstanceState.getInt("currentTab");
        }

        // initData must come first because initViews reads both profile and tabAdapter.
        initData();
        initViews(initialSelectedTab);

        initToolbar(toolbar);
        setSystemUiVisibilityMode();

        // create the fragment and data the first time
        if (mRetainedFragment == null) {
            // add the fragment
            mRetainedFragment = new AppearanceRetainedFragment();
            // The transaction commit is asynchronous, but this object is already referenced, so
            // the snapshot can be stored in it right away.
            fm.beginTransaction().add(mRetainedFragment, TAG_RETAINED_FRAGMENT).commit();
            Log.d("AppearanceCaca", "should initialize RetainedFragment");
            mRetainedFragment.setInitialProfile(initialProfile); // save the data
        }
    }

    private void initToolbar(Toolbar toolbar) {

        Typeface tf = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BOLD);

        // The title is cleared because a custom toolbar_title view shows the text in the Ruda Bold
        // font.
        toolbar.setTitle("");

        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setTypeface(tf);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setTextSize(Tools.convertSpToSp(20, this));

        // A toolbar save passes false, so after a successful save the screen stays open and a
        // confirmation popup appears instead of finishing.
        toolbar.findViewById(R.id.action_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryToSave(false);
            }
        });

        ((TextView) toolbar.findViewById(R.id.action_save)).setTypeface(tf);
        ((TextView) toolbar.findViewById(R.id.action_save)).setTextSize(Tools.convertSpToSp(14, this));
    }

    private void initViews(int initialTab) {

        scrollViewsContainer = (RelativeLayout) findViewById(R.id.appearance_tab_content);
        tabTitleContainer = (RelativeLayout) findViewById(R.id.appearance_tab_title);

        findViewById(R.id.appearance_tab_backcards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking a tab hides its badge, writes 0 to its preferences key before the tab
                // loads, and zeroes the static count so getNumberForLobby stops counting it.
                circleCardBack.setVisibilityCircle(0);
                resetNumberNews("new_cardback",0); // met une valeur stockée à 0, persiste dans les préférences
                numberNewsInCardback = 0;
                loadBackTab();
            }
        });

        findViewById(R.id.appearance_tab_front).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                circleFront.setVisibilityCircle(0);
                resetNumberNews("new_front",0); // met une valeur stockée à 0, persiste dans les préférences
                numberNewsInFront = 0;
                loadFrontTab();
            }
        });

        findViewById(R.id.appearance_tab_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                circleBackground.setVisibilityCircle(0);
                resetNumberNews("new_background",0); // met une valeur stockée à 0, persiste dans les préférences
                numberNewsInBackground = 0;
                loadBackgroundTab();
            }
        });

        findViewById(R.id.appearance_tab_music).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                circleSound.setVisibilityCircle(0);
                resetNumberNews("new_music",0);
                numberNewsInMusic = 0;
                loadMusicTab();
            }
        });

        Typeface typeFace = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BOLD);

        // applique à chaque bouton de menu la police par défaut
        for (int textCpt = 0; textCpt < 2; textCpt++) {
            // Only the first two children of each tab are checked, and only those that are
            // TextViews get the font; child 0 is the icon's RelativeLayout, as unloadAllTabs
            // shows.
            if (TextView.class.isAssignableFrom(((LinearLayout) findViewById(R.id.appearance_tab_backcards)).getChildAt(textCpt).getClass())) {
                ((TextView) ((LinearLayout) findViewById(R.id.appearance_tab_backcards)).getChildAt(textCpt)).setTypeface(typeFace);
            }
            if (TextView.class.isAssignableFrom(((LinearLayout) findViewById(R.id.appearance_tab_front)).getChildAt(textCpt).getClass())) {
                ((TextView) ((LinearLayout) findViewById(R.id.appearance_tab_front)).getChildAt(textCpt)).setTypeface(typeFace);
            }
            if (TextView.class.isAssignableFrom(((LinearLayout) findViewById(R.id.appearance_tab_background)).getChildAt(textCpt).getClass())) {
                ((TextView) ((LinearLayout) findViewById(R.id.appearance_tab_background)).getChildAt(textCpt)).setTypeface(typeFace);
            }
            if (TextView.class.isAssignableFrom(((LinearLayout) findViewById(R.id.appearance_tab_music)).getChildAt(textCpt).getClass())) {
                ((TextView) ((LinearLayout) findViewById(R.id.appearance_tab_music)).getChildAt(textCpt)).setTypeface(typeFace);
            }
        }

        findViewById(R.id.appearance_random_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The random pick is limited by whether the player is premium and has rated, both
                // read from the Application.
                randomizeDesign(((SolitaireApplication) getApplication()).isPremium(), ((SolitaireApplication) getApplication()).isKind());
            }
        });
        findViewById(R.id.appearance_random_button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Dims the button to half opacity while it is pressed; returning false leaves the
                // event unconsumed so the click listener above still fires.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setAlpha(1f);
                }
                return false;
            }
        });

        // we want to load the last tab the user was in (if rotation) or the default backcard
        loadTab(AppearanceDictionnary.DesignType.fromInt(initialTab));

        // we want to update the preview
        updatePreview(AppearanceDictionnary.DesignType.CARD_BACK, profile.getChoice(AppearanceDictionnary.DesignType.CARD_BACK));
        // All four visual previews are drawn from the profile at start-up; music has no preview
        // case in updatePreview.
        updatePreview(AppearanceDictionnary.DesignType.CARD_FRONT, profile.getChoice(AppearanceDictionnary.DesignType.CARD_FRONT));
        updatePreview(AppearanceDictionnary.DesignType.BACKGROUND_COLOR, profile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_COLOR));
        updatePreview(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN, profile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN));

        // we want to show the new things, eventually
        initPastille();
        // initPastille has already drawn the badges from the static counts as they stood, and this
        // call then reloads those counts from preferences with isAdded false, so no badge is
        // redrawn here.
        updatePastille(this, false);
    }

    private void initPastille() {
        // Each layout's first child must be an ImageView; it gets a fixed id that is passed with
        // the layout to the badge's newInit.
        RelativeLayout layoutBackCard = (RelativeLayout) findViewById(R.id.layout_for_cardback);
        RelativeLayout layoutFrontCard = (RelativeLayout) findViewById(R.id.layout_for_frontcard);
        RelativeLayout layoutBackground = (RelativeLayout) findViewById(R.id.layout_for_background);
        RelativeLayout layoutSound = (RelativeLayout) findViewById(R.id.layout_for_sound);

        // New badges replace the static ones and hold this activity as their context, which
        // onDestroy checks before clearing them.
        circleCardBack = new NewThingCircle(this, null);
        circleFront = new NewThingCircle(this, null);
        circleBackground = new NewThingCircle(this, null);
        circleSound = new NewThingCircle(this, null);

        ((ImageView) layoutBackCard.getChildAt(0)).setId(com.garsavex.solitaire.R.id.pastille_cardback);
        ((ImageView) layoutFrontCard.getChildAt(0)).setId(com.garsavex.solitaire.R.id.pastille_cardfront);
        ((ImageView) layoutBackground.getChildAt(0)).setId(com.garsavex.solitaire.R.id.pastille_background);
        ((ImageView) layoutSound.getChildAt(0)).setId(com.garsavex.solitaire.R.id.pastille_music);

        ImageView pastilleBackCard = (ImageView) layoutBackCard.getChildAt(0);
        ImageView pastilleFrontCard = (ImageView) layoutFrontCard.getChildAt(0);
        ImageView pastilleBackground = (ImageView) layoutBackground.getChildAt(0);
        ImageView pastilleMusic = (ImageView) layoutSound.getChildAt(0);

        circleCardBack.newInit(true, pastilleBackCard.getId(), layoutBackCard);

        circleCardBack.setVisibilityCircle(numberNewsInCardback);
        circleFront.newInit(true, pastilleFrontCard.getId(), layoutFrontCard);
        circleFront.setVisibilityCircle(numberNewsInFront);
        circleBackground.newInit(true, pastilleBackground.getId(), layoutBackground);
        circleBackground.setVisibilityCircle(numberNewsInBackground);
        circleSound.newInit(true, pastilleMusic.getId(), layoutSound);
        circleSound.setVisibilityCircle(numberNewsInMusic);

        Log.d("pastille", "Dans initView, numberNewsInCardback " + numberNewsInCardback);
        Log.d("pastille", "Dans initView, numberNewsInFront " + numberNewsInFront);
        Log.d("pastille", "Dans initView, numberNewsInBackground " + numberNewsInBackground);
        Log.d("pastille", "Dans initView, numberNewsInMusic " + numberNewsInMusic);
    }


    /**
     * Reloads all four counts from preferences, defaulting to 0 for a missing key; with isAdded
     * true it also redraws each badge that exists, and the null checks cover the time before
     * initPastille has run and after onDestroy has cleared them.
     */
    public static void updatePastille(Context context, boolean isAdded) {

        SharedPreferences dataStored = context.getSharedPreferences("newThingCircle", Context.MODE_PRIVATE);
        numberNewsInCardback = dataStored.getInt("new_cardback", 0); // attribue aux numberNewsInCardback... la data de dataStored, associé à 0 s'il n'y a pas la clé "new_cardback"
        numberNewsInFront = dataStored.getInt("new_front",0);
        numberNewsInBackground= dataStored.getInt("new_background",0);
        numberNewsInMusic= dataStored.getInt("new_music",0);

        Log.d("pastille", "numberNewsInCardback " + numberNewsInCardback);
        Log.d("pastille", "numberNewsInFront " + numberNewsInFront);
        Log.d("pastille", "numberNewsInBackground " + numberNewsInBackground);
        Log.d("pastille", "numberNewsInMusic " + numberNewsInMusic);
        if (isAdded) {
            if(circleCardBack!=null) {
                circleCardBack.setVisibilityCircle(numberNewsInCardback);
            }
            if(circleFront!=null) {
                circleFront.setVisibilityCircle(numberNewsInFront);
            }
            if(circleBackground!=null) {
                circleBackground.setVisibilityCircle(numberNewsInBackground);
            }
            if(circleSound!=null) {
                circleSound.setVisibilityCircle(numberNewsInMusic);
            }
        }
    }


    /**
     * loads the tab of the given type (the "back cards" tab if type is null)
     */
    private void loadTab(AppearanceDictionnary.DesignType type) {

        Log.d("canard", "choosing which tab to load from " + type);

        // Both background types open the same tab, so a saved BACKGROUND_PATTERN id from
        // onSaveInstanceState comes back to the background tab.
        AppearanceDictionnary.DesignType resumedType = type;
        if (type == null) {
            resumedType = AppearanceDictionnary.DesignType.CARD_BACK;
        }

        switch(resumedType) {

            case CARD_BACK:
                loadBackTab();
                break;
            case CARD_FRONT:
                loadFrontTab();
                break;
            case BACKGROUND_COLOR:
            case BACKGROUND_PATTERN:
                loadBackgroundTab();
                break;
            case MUSIC:
                loadMusicTab();
                break;

        }
    }
    /**
     * initializes the data we'll work with.
     */
    private void initData() {
        // we load our profile state, get back our past initial state (for cancelling) if there is such a state to be retrieved
        profile = ((SolitaireApplication) getApplication()).getChosenAppearance();
        // The snapshot is rebuilt from the profile's current choice for every DesignType unless
        // the retained fragment already holds one, as it does after a rotation.
        tabAdapter = new TabAdapter(this);
        if (mRetainedFragment == null || mRetainedFragment.getInitialProfile() == null) {
            Log.d("AppearanceCaca", "should NOT go in retainedFragment");
            initialProfile = new HashMap<>();
            for (AppearanceDictionnary.DesignType type : AppearanceDictionnary.DesignType.values()) {
                initialProfile.put(type, profile.getChoice(type));
            }

        } else {
            Log.d("AppearanceCaca", "should go in retainedFragment");
            initialProfile = mRetainedFragment.getInitialProfile();

        }

        lastAttempt = false;
    }

    public void updateProfile(AppearanceDictionnary.DesignType type, String chosenSkin) {
        // The profile is the Application's own object, so this change is visible outside the
        // screen before any save; choosing No in onBackPressed restores the snapshot to undo it.
        profile.setElement(type, chosenSkin);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores DesignType's id of the open tab; on the background tab that is
        // BACKGROUND_PATTERN, because loadBackgroundTab records that type.
        outState.putInt("currentTab", AppearanceDictionnary.DesignType.getID(currentTab));
        super.onSaveInstanceState(outState);
    }

    /**
     * Saves the profile, or asks the user to unlock its locked elements first.
     */
    private void tryToSave(boolean forced) {

        // Remembered so the retry that the premium popup runs after a purchase keeps the same
        // finish-or-stay behaviour as the attempt that opened it.
        lastAttempt = forced;
        List<AppearanceDictionnary.LockType> locked = profile.isLocked();

        // A null or empty lock list saves at once. Premium is checked before rating: with locks
        // [PREMIUM, RATE] and a premium player who has not rated, the rate popup is shown; once
        // every listed lock is satisfied by the player's status, the profile is saved.
        if (locked != null && locked.size() > 0) {
            // we have locked data in our profile
            // we want to buy or rate before the save
            if (locked.contains(AppearanceDictionnary.LockType.PREMIUM) && !((SolitaireApplication) this.getApplication()).isPremium()) {
                showPremiumPopup();
            } else if (locked.contains(AppearanceDictionnary.LockType.RATE) && !((SolitaireApplication) this.getApplication()).isKind()) {
                showRatePopup();
            } else {
                save(forced);
            }
        } else {
            save(forced);
        }


    }

    /**
     * TO BE CALLED ONLY IF NO APPEARANCE PROPERTY IS LOCKED
     */
    private void save(boolean forced) {
        // Writes the shared profile to storage; the caller must already have passed the lock
        // checks in tryToSave.
        profile.saveToFile(this);

        ((SolitaireApplication) this.getApplicationContext()).setNothingChangedAppearance(false);
        if (forced) {
            finish(); // closes this activity
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        } else {
            // set initial state to saved state
            initialProfile = (HashMap<AppearanceDictionnary.DesignType, String>) profile.getChoices().clone();
            // Storing it in the fragment means that after a rotation the back-button comparison is
            // made against this saved state.
            mRetainedFragment.setInitialProfile(initialProfile);
            // Confirms the save and leaves the screen open.
            ClassicPopup classicPopup = new ClassicPopup(this, getString(R.string.AppearancePopUpSaveKey), null, getString(R.string.Ok));
            classicPopup.show();
        }
    }

    public void updatePreview(AppearanceDictionnary.DesignType type, String chosenValue) {

        // Previews have no MUSIC case, so a music choice changes nothing here.
        int resID;

        // should update the preview section
        switch (type) {
            case CARD_BACK:

                // get the png resID of the back card
                // getResource just gets the final code, callable by ImageView's setImageResource
                resID = Tools.getResId(this,
                        AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.CARD_BACK, chosenValue),
                        "drawable");

                ((ImageView) findViewById(R.id.appearance_preview_left_1)).setImageResource(resID);
                ((ImageView) findViewById(R.id.appearance_preview_center_1)).setImageResource(resID);
                ((ImageView) findViewById(R.id.appearance_preview_right_1)).setImageResource(resID);
                ((ImageView) findViewById(R.id.appearance_preview_right_2)).setImageResource(resID);
                ((ImageView) findViewById(R.id.appearance_preview_right_3)).setImageResource(resID);
                break;

            case CARD_FRONT:

                int resQueenID, resKingID, resHeartID, resSpadeID;

                // get the tiles resID of the front card
                // getResource just gets the final code, callable by ImageView's setImageResource
                resQueenID = Tools.getResId(this,
                        "s_k" + AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.CARD_FRONT, chosenValue),
                        "drawable");
                // Each face card's drawable name is a fixed prefix plus the dictionary suffix; for
                // a suffix S the four names are s_kS, d_qS, h_kS and c_qS. The variable names do
                // not match these prefixes.
                resKingID = Tools.getResId(this,
                        "d_q" + AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.CARD_FRONT, chosenValue),
                        "drawable");
                resHeartID = Tools.getResId(this,
                        "h_k" + AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.CARD_FRONT, chosenValue),
                        "drawable");
                resSpadeID = Tools.getResId(this,
                        "c_q" + AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.CARD_FRONT, chosenValue),
                        "drawable");

                ((ImageView) findViewById(R.id.appearance_preview_center_2)).setImageResource(resQueenID);
                ((ImageView) findViewById(R.id.appearance_preview_center_3)).setImageResource(resKingID);
                ((ImageView) findViewById(R.id.appearance_preview_right_4)).setImageResource(resHeartID);
                ((ImageView) findViewById(R.id.appearance_preview_right_5)).setImageResource(resSpadeID);

                break;

            case BACKGROUND_COLOR:

                // get the color code from its ID
                String colorCode = AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.BACKGROUND_COLOR, chosenValue);

                // We want background PLUS GRAIN
                ((RelativeLayout) findViewById(R.id.appearance_preview_layout)).setBackgroundColor(Color.parseColor(colorCode));

                // A substring test on the choice id, so any id containing "retro" hides the grain
                // overlay and every other id shows it.
                if(chosenValue.contains("retro")) {
                    // we disable the grain for retro backgrounds
                    findViewById(R.id.appearance_preview_grain).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.appearance_preview_grain).setVisibility(View.VISIBLE);
                }

                break;

            case BACKGROUND_PATTERN:
                // may be null: the pattern is then hidden
                String resourceName = AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN, chosenValue);

                // A null resource name hides the pattern view rather than looking up a drawable.
                if (resourceName != null) {
                    resID = Tools.getResId(this, resourceName, "drawable");
                    findViewById(R.id.appearance_preview_pattern).setBackgroundResource(resID);
                    findViewById(R.id.appearance_preview_pattern).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.appearance_preview_pattern).setVisibility(View.INVISIBLE);
                }
                break;
        }

    }

    private void randomizeDesign(boolean isPremium, boolean isKind) {

        // The random profile holds one value per DesignType, chosen within the player's premium
        // and rated status.
        HashMap<AppearanceDictionnary.DesignType, String> selection = AppearanceDictionnary.getRandomProfile(isPremium, isKind);

        for (AppearanceDictionnary.DesignType type: AppearanceDictionnary.DesignType.values()) {

            // the current tab is updated through its thumbnails below
            if (type != currentTab) {
                Log.d("patate", "update Preview " + type);
                // Types other than the open tab are written straight into the profile and preview.
                // On the background tab, currentTab is BACKGROUND_PATTERN, so the color is set
                // here and then selected again through its thumbnail below.
                profile.setElement(type, selection.get(type));
                updatePreview(type, selection.get(type));
            }
        }

        if (currentTab == AppearanceDictionnary.DesignType.CARD_BACK) {
            // Only the back-card value is checked for null before it is selected.
            if (selection.get(AppearanceDictionnary.DesignType.CARD_BACK) != null) {
                selectCardBack(selection.get(AppearanceDictionnary.DesignType.CARD_BACK));
            }
        }

        else if (currentTab == AppearanceDictionnary.DesignType.CARD_FRONT) {
            selectCardFront(selection.get(AppearanceDictionnary.DesignType.CARD_FRONT));
        }

        else if (currentTab == AppearanceDictionnary.DesignType.MUSIC) {
            selectSound(selection.get(AppearanceDictionnary.DesignType.MUSIC));
        }
        else {
            selectBackColor(selection.get(AppearanceDictionnary.DesignType.BACKGROUND_COLOR));
            selectBackPattern(selection.get(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN));
        }

    }

    public void selectCardBack(String elementID) {
        // The thumbnail's view id is found by name: for an element id E, the view is
        // thumbnail_back_E; TabAdapter receives that view and the id.
        int toSelect = Tools.getResId(this, "thumbnail_back_" + elementID, "id");
        tabAdapter.selectBackCard(elementID, (ThumbnailBackCard) findViewById(toSelect));
    }

    public void selectCardFront(String elementID) {
        int toSelect = Tools.getResId(this, "thumbnail_front_" + elementID, "id");
        tabAdapter.selectFrontCard(elementID, (ThumbnailFrontCard) findViewById(toSelect));
    }

    public void selectBackColor(String elementID) {

        int toSelect = Tools.getResId(this, "thumbnail_color_" + elementID, "id");

        // fall back to the win_color_ id when there is no thumbnail_color_ id
        if (toSelect <= 0) {
            // An id of 0 or below counts as not found, and the color thumbnail is then looked up
            // under the win_color_ prefix.
            toSelect = Tools.getResId(this, "win_color_" + elementID, "id");
        }
        tabAdapter.selectColor(elementID, (ThumbnailColor) findViewById(toSelect));
    }

    public void selectBackPattern(String elementID) {
        int toSelect = Tools.getResId(this, "thumbnail_pattern_" + elementID, "id");
        tabAdapter.selectPattern(elementID, (ThumbnailPattern) findViewById(toSelect));
    }

    public void selectSound(String elementID) {
        int toSelect = Tools.getResId(this, "thumbnail_sound_" + elementID, "id");
        Log.d("test_sound", "elementID vaut " + elementID + " et toSelect vaut " + toSelect);
        tabAdapter.selectSound(elementID, (ThumbnailSound) findViewById(toSelect));
    }


    private void unloadAllTabs() {

        // get a handle on all tabs
        LinearLayout cardBack = (LinearLayout) findViewById(R.id.appearance_tab_backcards);
        LinearLayout frontCard = (LinearLayout) findViewById(R.id.appearance_tab_front);
        LinearLayout background = (LinearLayout) findViewById(R.id.appearance_tab_background);
        LinearLayout sound = (LinearLayout) findViewById(R.id.appearance_tab_music);

        ((ImageView) ((RelativeLayout) cardBack.getChildAt(0)).getChildAt(0)).setImageResource(R.drawable.icn_cards_back);
        ((ImageView) ((RelativeLayout) frontCard.getChildAt(0)).getChildAt(0)).setImageResource(R.drawable.icn_cards_front);
        ((ImageView) ((RelativeLayout) background.getChildAt(0)).getChildAt(0)).setImageResource(R.drawable.icn_background);
        ((ImageView) ((RelativeLayout) sound.getChildAt(0)).getChildAt(0)).setImageResource(R.drawable.icn_sound2);

        (cardBack.getChildAt(1)).setAlpha(0.5f);
        (frontCard.getChildAt(1)).setAlpha(0.5f);
        (background.getChildAt(1)).setAlpha(0.5f);
        (sound.getChildAt(1)).setAlpha(0.5f);

    }

    private void loadBackTab() {

        unloadAllTabs();

        LinearLayout cardBack = (LinearLayout) findViewById(R.id.appearance_tab_backcards);

        ((ImageView) ((RelativeLayout) cardBack.getChildAt(0)).getChildAt(0)).setImageResource(R.drawable.icn_cards_back_hover);
        (cardBack.getChildAt(1)).setAlpha(1f);
        // currentTab is set before the adapter loads, and randomizeDesign relies on it to tell
        // which type to update through thumbnails.
        currentTab = AppearanceDictionnary.DesignType.CARD_BACK;
        tabAdapter.load(AppearanceDictionnary.DesignType.CARD_BACK, tabTitleContainer, scrollViewsContainer);

        // we retrieve what the currently selected element is
        selectCardBack(profile.getChoice(AppearanceDictionnary.DesignType.CARD_BACK));

    }

    private void loadFrontTab() {

        unloadAllTabs();

        LinearLayout frontCard = (LinearLayout) findViewById(R.id.appearance_tab_front);

        ((ImageView) ((RelativeLayout) frontCard.getChildAt(0)).getChildAt(0)).setImageResource(R.drawable.icn_cards_front_hover);
        (frontCard.getChildAt(1)).setAlpha(1f);
        currentTab = AppearanceDictionnary.DesignType.CARD_FRONT;
        // Loads the front-card thumbnails into the same two containers that every tab shares.
        tabAdapter.load(AppearanceDictionnary.DesignType.CARD_FRONT, tabTitleContainer, scrollViewsContainer);

        // we retrieve what the currently selected element is
        selectCardFront(profile.getChoice(AppearanceDictionnary.DesignType.CARD_FRONT));
    }

    private void loadBackgroundTab() {

        unloadAllTabs();

        LinearLayout background = (LinearLayout) findViewById(R.id.appearance_tab_background);

        ((ImageView) ((RelativeLayout) background.getChildAt(0)).getChildAt(0)).setImageResource(R.drawable.icn_background_hover);
        (background.getChildAt(1)).setAlpha(1f);

        // the background tab holds a pattern AND a color; it is recorded as the PATTERN type
        currentTab = AppearanceDictionnary.DesignType.BACKGROUND_PATTERN;

        // One tab holds both pattern and color thumbnails, so after loading both current choices
        // are selected, pattern first.
        tabAdapter.load(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN, tabTitleContainer, scrollViewsContainer);

        // we retrieve what the currently selected elements are
        selectBackPattern(profile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN));
        selectBackColor(profile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_COLOR));
    }

    private void loadMusicTab() {

        unloadAllTabs();

        LinearLayout sound = (LinearLayout) findViewById(R.id.appearance_tab_music);

        ((ImageView) ((RelativeLayout) sound.getChildAt(0)).getChildAt(0)).setImageResource(R.drawable.icn_sound2_hover);
        (sound.getChildAt(1)).setAlpha(1f);

        currentTab = AppearanceDictionnary.DesignType.MUSIC;

        // Loads the sound thumbnails, then selects the current music choice.
        tabAdapter.load(AppearanceDictionnary.DesignType.MUSIC, tabTitleContainer, scrollViewsContainer);

        // we retrieve what the currently selected element is
        selectSound(profile.getChoice(AppearanceDictionnary.DesignType.MUSIC));
    }

    private void showPremiumPopup() {

        // Takes the first entry of the locked map to show in the popup; next() throws when the map
        // is empty, and this method is reached only from tryToSave after isLocked listed PREMIUM.
        Map.Entry<AppearanceDictionnary.DesignType, String> toUnlock = profile.whatIslocked().entrySet().iterator().next();

        PremiumPopup popup = new PremiumPopup(this, toUnlock.getKey(), toUnlock.getValue(), new Runnable() {
            @Override
            public void run() {
                // Runs after a purchase, repeating the save with the flag of the attempt that
                // opened the popup, so a save begun from the back prompt still finishes the
                // screen.
                tryToSave(lastAttempt);
            }
        });
        popup.show();

    }

    private void showRatePopup() {

        // The popup receives whether the player has already rated.
        RatePopup pp = new RatePopup(this, ((SolitaireApplication) getApplication()).isKind());
        pp.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("important", "Appearance onActivityResult " + requestCode + " : " + resultCode);

        // A thanks popup appears for the rate request code whatever the result code, unless the
        // player has already been thanked.
        if (requestCode == RatePopup.rCode && !((SolitaireApplication) getApplicationContext()).hasBeenThanked()) {
            ThanksForRatePopup popup = new ThanksForRatePopup(this);
            popup.show();
        }
    }

    @Override
    public void onBackPressed() {

        // Map equality compares every type-to-choice pair, so choosing a skin and then choosing
        // the original again counts as no change and closes without a prompt.
        if (profile.getChoices().equals(initialProfile)) { // si changé rien --> ferme sans popup
            finish();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            return;
        }

        ClassicPopup classicPopup = new ClassicPopup(this, getString(R.string.AppearancePopupSaveTitle), getString(R.string.AppearancePopupSaveText), getString(R.string.Yes), getString(R.string.Non));
        classicPopup.setCanceledOnTouchOutside(false); // empeche fermeture si touche autour
        // Yes passes true, so a successful save finishes the screen; if a lock stands in the way,
        // a premium or rate popup is shown and the screen stays open.
        classicPopup.setMainBehaviour(new Runnable() {
            @Override
            public void run() {
                // On Yes, save and finish
                tryToSave(true);
            }
        });
        // No writes the snapshot back into the shared profile, so unsaved choices do not carry
        // over to the game, then closes.
        classicPopup.setMinorBehaviour(new Runnable() {
            @Override
            public void run() {
                // On no, reset state and actually finish here
                profile.restoreState(initialProfile);
                finish();
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        });
        classicPopup.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // only if finished
        if (this.isFinishing()) {
            // Removed only when the screen is really closing; on a configuration change it stays
            // and the next instance finds it by tag.
            getSupportFragmentManager().beginTransaction().remove(mRetainedFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The toolbar and the immersive mode are applied again on every resume, and the page view
        // is logged for analytics.
        initToolbar((Toolbar) findViewById(R.id.toolbar));
        setSystemUiVisibilityMode();
        FlurryManager.logPage("appearance");
    }

    private View setSystemUiVisibilityMode() {
        // immersive sticky fullscreen, navigation bar hidden
        View decorView = getWindow().getDecorView();
        // Hides the navigation and status bars in sticky immersive mode; the listener set in
        // onCreate reapplies these flags whenever the system changes the UI visibility.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        return decorView;
    }

    @Override
    protected void onDestroy() {
        // Tears down the adapter's tab content before the activity goes away.
        tabAdapter.unload();
        // The badges hold this activity; a newer screen's own badges are left in place.
        if (circleCardBack != null && circleCardBack.getContext() == this) {
            // All four badges are created together in initPastille, so checking the context of one
            // of them tells whether this instance owns the whole set.
            circleCardBack = circleFront = circleBackground = circleSound = null;
        }
        super.onDestroy();
    }

    private String getWhatChangedString() {

        String whatChanged = "";
        if (profile.getChoice(AppearanceDictionnary.DesignType.CARD_BACK).equals(initialProfile.get(AppearanceDictionnary.DesignType.CARD_BACK))) {
            whatChanged += "1_";
        } else {
            whatChanged += "0_";
        }
        if (profile.getChoice(AppearanceDictionnary.DesignType.CARD_FRONT).equals(initialProfile.get(AppearanceDictionnary.DesignType.CARD_FRONT))) {
            whatChanged += "1_";
        } else {
            whatChanged += "0_";
        }
        if (profile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_COLOR).equals(initialProfile.get(AppearanceDictionnary.DesignType.BACKGROUND_COLOR))) {
            whatChanged += "1_";
        } else {
            whatChanged += "0_";
        }
        if (profile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN).equals(initialProfile.get(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN))) {
            whatChanged += "1_";
        } else {
            whatChanged += "0_";
        }
        if (profile.getChoice(AppearanceDictionnary.DesignType.MUSIC).equals(initialProfile.get(AppearanceDictionnary.DesignType.MUSIC))) {
            whatChanged += "1";
        } else {
            whatChanged += "0";
        }

        return whatChanged;
    }

    public static int getNumberForLobby() {
        // Adds up only the positive counts, so 2, 0, 3 and -1 give 5; the values are those from
        // the last updatePastille call or tab click.
        int number = 0;
        if (numberNewsInCardback > 0) {
            Log.d("pastille", "Dans getNumberForLobby(), numberNewsInCardback vaut " + numberNewsInCardback);
            number = number + numberNewsInCardback;
        }
        if (numberNewsInFront > 0) {
            Log.d("pastille", "Dans getNumberForLobby(), numberNewsInFront vaut " + numberNewsInFront);
            number = number + numberNewsInFront;
        }
        if ((numberNewsInBackground > 0)) {
            Log.d("pastille", "Dans getNumberForLobby(), numberNewsInBackground vaut " + numberNewsInBackground);
            number = number + numberNewsInBackground;
        }
        if ((numberNewsInMusic > 0)) {
            Log.d("pastille", "Dans getNumberForLobby(), numberNewsInMusic vaut " + numberNewsInMusic);
            number = number + numberNewsInMusic;
        }
        return number;
    }


    /**
     * Stores the given value under the key. commit() writes synchronously, so the value is on disk
     * before the tab loads.
     */
    public void resetNumberNews(String element, int number) { // stocke les nouveautés pour ne plus les notifier. 0 pas de nouveauté, valeur : nombre affiché
        // Same preferences file and keys that updatePastille reads; every tab click passes 0.
        SharedPreferences dataStored = getSharedPreferences("newThingCircle", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = dataStored.edit();
        editor.putInt(element, number);
        editor.commit();
    }
}
