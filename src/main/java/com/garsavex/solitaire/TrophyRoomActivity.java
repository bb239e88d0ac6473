/*
 * Shows the trophy room screen with a styled toolbar and sticky immersive full-screen mode, and
 * keeps a Realm instance in the public realm field. The instance is opened in onCreate, closed in
 * onStop and reopened in onResume if it is closed, so it is open from onResume until onStop.
 * Leaving with back calls LobbyActivity.forceShowDCPopup after the default back handling.
 */
package com.garsavex.solitaire;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.Tools;

import io.realm.Realm;

public class TrophyRoomActivity extends AppCompatActivity {

    /**
     * Open from onCreate until onStop; code that reads it between onStop and the next onResume
     * sees a closed instance.
     */
    public Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();
        // Reapplies the immersive flags whenever the system bars change visibility.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                TrophyRoomActivity.this.setSystemUiVisibilityMode();
            }
        });

        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_trophy_room);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrophyRoomActivity.this.onBackPressed();
            }
        });

        initToolbar(toolbar);
        setSystemUiVisibilityMode();

        testXMLReader();
    }


    public void testXMLReader() {
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reopened only when onStop has closed it.
        if(realm.isClosed())
            realm = Realm.getDefaultInstance();
    }

    private void initToolbar(Toolbar toolbar) {
        final Typeface typeFace = CustomFontsLoader.getTypeFace(TrophyRoomActivity.this,CustomFontsLoader.CustomFont.RUDA_BLACK);

        // Hides every AppCompatTextView directly inside the toolbar except toolbar_title, matching
        // on the class name text, so only the custom title label stays visible.
        int childCount = toolbar.getChildCount();
        for (int i = 0; i < childCount; i++) {

            final View child = toolbar.getChildAt(i);
            if ((child.getClass().toString().contains("AppCompatTextView")) && (child.getId() != R.id.toolbar_title)){
                child.setVisibility(View.GONE);
            }
        }

        // An empty default title, plus the black Ruda face and a size converted from 22 sp on the
        // custom label.
        toolbar.setTitle("");
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setTypeface(typeFace);
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).
                setTextSize(Tools.convertSpToSp(22f, this));
    }

    /**
     * The same sticky immersive flags as at creation, so bars shown by a swipe hide again.
     */
    private View setSystemUiVisibilityMode(){
        // Get the decor view
        View view = getWindow().getDecorView();

        // Set the sticky immersive flags.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        return  view;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closed here and reopened in onResume when the user returns.
        realm.close();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Runs after the default back handling has finished this screen.
        LobbyActivity.forceShowDCPopup();
    }


}
