/*
 * Base dialog for the game's popups: a title-less window with a transparent background, a dim
 * behind it, and immersive full-screen flags kept on the window. The constructor sets these up,
 * and show() keeps the window non-focusable while it is added.
 */
package com.garsavex.solitaire.popups;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.garsavex.solitaire.R;

public class Popup extends Dialog {

    /**
     * Package-visible so subclasses can use it; NewRatePopup builds its follow-up popups from it.
     */
    Context context;

    public Popup(Context context) {
        super(context);
        this.context = context;
        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Dim the content behind by 40%
        getWindow().setDimAmount(0.4f);

        // Reapplies the immersive flags whenever the system bars change visibility, so they hide
        // again.
        this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
            }
        });

        getWindow().setBackgroundDrawableResource(R.color.empty);

        setSystemUiVisibilityMode();
    }

    protected View setSystemUiVisibilityMode() {

        View v = this.getWindow().getDecorView();
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        return v;
    }

    @Override
    public void show() {
        // Without focus the window is added without the system bars showing; the flag is cleared
        // after super.show() so buttons and back work.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        setSystemUiVisibilityMode();
        super.show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
