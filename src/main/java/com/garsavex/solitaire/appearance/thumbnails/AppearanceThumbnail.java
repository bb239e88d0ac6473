/*
 * Base view for appearance choice thumbnails: each subclass inflates its own layout into this view
 * with the shared inflater, and select shows or hides the selection marks that layout provides.
 */
package com.garsavex.solitaire.appearance.thumbnails;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.garsavex.solitaire.R;

/*********************** GENERAL SPECS ***************************
 * 
 * The View client have to call "select" when user 
 * pick the corresponding design item.
 * 
 ******************************************************************/

public class AppearanceThumbnail extends RelativeLayout {
	protected LayoutInflater inflater;

	protected AppearanceThumbnail(Context context) {
		super(context);

		inflater = LayoutInflater.from(context);
	}

	/**
	 * Every subclass layout must contain selection_stroke and selection_check, or findViewById
	 * returns null and this throws. INVISIBLE keeps their space, so the thumbnail's size does not
	 * change when it is selected.
	 */
	public void select(boolean selected) {

		if(selected) {
			findViewById(R.id.selection_stroke).setVisibility(VISIBLE);
			findViewById(R.id.selection_check).setVisibility(VISIBLE);
		}
		else {
			findViewById(R.id.selection_stroke).setVisibility(INVISIBLE);
			findViewById(R.id.selection_check).setVisibility(INVISIBLE);
		}
	}
	
}
