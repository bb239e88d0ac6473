/*
 * Builds one card-back thumbnail: the constructor derives the view id from the card-back name,
 * then init inflates the layout, sets the image looked up through AppearanceDictionnary, and shows
 * a premium or rate lock badge. A null cardBack leaves both the id and the image at their layout
 * defaults.
 */
package com.garsavex.solitaire.appearance.thumbnails;

import android.content.Context;
import android.widget.ImageView;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.appearance.AppearanceDictionnary;
import com.garsavex.solitaire.appearance.AppearanceDictionnary.DesignType;
import com.garsavex.solitaire.appearance.AppearanceDictionnary.LockType;
import com.garsavex.solitaire.utils.Tools;

public class ThumbnailBackCard extends AppearanceThumbnail {
	private boolean moveToLeft;

	public ThumbnailBackCard(Context context, String cardBack, LockType locked, boolean moveToLeft) {
		super(context);
		
		this.moveToLeft = moveToLeft;

		// For example, "moderne" gives the id resource "thumbnail_back_moderne", so a name with no
		// matching id resource gets whatever Tools.getResId returns for it.
		if(cardBack != null) {
			setId(Tools.getResId(context, "thumbnail_back_" + cardBack, "id"));
		}

		init(cardBack, locked);
	}

	private void init(String cardBack,LockType locked) {
		inflater.inflate(R.layout.appearance_thumbnail_back_card, this, true);
		
		if(cardBack != null) {
			String resourceName = AppearanceDictionnary.getResource(DesignType.CARD_BACK, cardBack);
			((ImageView)findViewById(R.id.thumbnail_card)).setImageResource(Tools.getResId(getContext(), resourceName, "drawable"));
		}

		// When moveToLeft is true the premium badge is hidden with GONE, so it takes no space; the
		// rate badge is shown either way.
		if ( locked == LockType.PREMIUM ) {
			findViewById(R.id.premium_lock).setVisibility(VISIBLE);
			if(moveToLeft) findViewById(R.id.premium_lock).setVisibility(GONE);
		}
		else if ( locked == LockType.RATE ){
			findViewById(R.id.rate_lock).setVisibility(VISIBLE);
		}
	}
}
