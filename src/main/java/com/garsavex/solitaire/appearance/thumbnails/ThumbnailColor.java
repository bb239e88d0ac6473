/*
 * Builds one background-color thumbnail: the constructor checks whether the color name is in
 * GiftList.colorList and sets the view id from the name. init passes that flag to
 * AppearanceDictionnary.getThumbnail to pick the drawable, then shows a premium or rate lock badge
 * if one applies.
 */
package com.garsavex.solitaire.appearance.thumbnails;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.garsavex.solitaire.Gift;
import com.garsavex.solitaire.GiftList;
import com.garsavex.solitaire.R;
import com.garsavex.solitaire.appearance.AppearanceDictionnary;
import com.garsavex.solitaire.appearance.AppearanceDictionnary.DesignType;
import com.garsavex.solitaire.appearance.AppearanceDictionnary.LockType;
import com.garsavex.solitaire.utils.Tools;

public class ThumbnailColor extends AppearanceThumbnail {

	public ThumbnailColor(Context context, String color, LockType locked) {
		super(context);

		boolean inGiftList = false;
		// The loop does not stop at a match, so any entry with an equal name sets the flag. A null
		// color throws here only if the list is not empty, since the name check calls equals on
		// each gift's name.
		for( Gift gift : GiftList.colorList ) {
			if ( gift.getName().equals(color) ) inGiftList = true;
		}

		Log.d("color", color + " " + inGiftList);

		// Both branches build the same id, so inGiftList only changes which thumbnail init looks
		// up.
		if ( inGiftList ) {
			setId(Tools.getResId(context, "thumbnail_color_" + color, "id") );
		}
		else {
			setId(Tools.getResId(context, "thumbnail_color_" + color , "id") );
		}

		init(color, locked, inGiftList);
	}

	private void init(String color, LockType locked, boolean inGiftList) {
		inflater.inflate(R.layout.appearance_thumbnail_color, this, true);
		
		String resourceName = AppearanceDictionnary.getThumbnail(DesignType.BACKGROUND_COLOR, color, inGiftList);
		Log.d("color", resourceName );
		((ImageView)findViewById(R.id.thumbnail_color)).setImageResource(Tools.getResId(getContext(), resourceName, "drawable"));

		if ( locked == LockType.PREMIUM ) {
			findViewById(R.id.premium_lock).setVisibility(VISIBLE);
		}
		else if ( locked == LockType.RATE ){
			findViewById(R.id.rate_lock).setVisibility(VISIBLE);
		}
	}

}
