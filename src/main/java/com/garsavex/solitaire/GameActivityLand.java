/*
 * Sets isLandscape before MainActivity's resume runs, so resume sees it.
 */
package com.garsavex.solitaire;

public class GameActivityLand extends MainActivity {

    @Override
    protected void onResume() {
        isLandscape = true;

        super.onResume();
    }
}
