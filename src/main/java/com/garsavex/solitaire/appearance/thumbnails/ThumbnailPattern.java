/*
 * Builds one background-pattern thumbnail: the id comes from the pattern name, membership in
 * GiftList.patternList picks the thumbnail through AppearanceDictionnary.getThumbnail, and the
 * lock type decides whether a premium or rate badge is shown. Unlike ThumbnailColor, the id is set
 * before the gift check.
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

public class ThumbnailPattern extends AppearanceThumbnail {

	public ThumbnailPattern(Context context, String pattern, LockType locked) {
		super(context);
		
		setId(Tools.getResId(context, "thumbnail_pattern_" + pattern, "id"));

		boolean inGiftList = false;
		// Any entry whose name equals the pattern sets the flag; the loop keeps going after a
		// match.
		for( Gift gift : GiftList.patternList ) {
			if ( gift.getName().equals(pattern) ) inGiftList = true;
		}

		init(pattern, locked, inGiftList);
	}

	private void init(String pattern, LockType locked, boolean inGiftList) {
		inflater.inflate(R.layout.appearance_thumbnail_pattern, this, true);

		String resourceName = AppearanceDictionnary.getThumbnail(DesignType.BACKGROUND_PATTERN, pattern, inGiftList);
		Log.d("color", resourceName );
		((ImageView)findViewById(R.id.thumbnail_pattern)).setImageResource(Tools.getResId(getContext(), resourceName, "drawable"));

		// PREMIUM takes precedence over RATE, and any other value, including null, shows no badge.
		if ( locked == LockType.PREMIUM ) {
			findViewById(R.id.premium_lock).setVisibility(VISIBLE);
		}
		else if ( locked == LockType.RATE ){
			findViewById(R.id.rate_lock).setVisibility(VISIBLE);
		}
	}

}
