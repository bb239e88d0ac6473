/*
 * Builds a card-front thumbnail showing the ace, jack, queen and king of a front design drawn with
 * the given back prefix. The id comes from the front name, and the four drawable names are built
 * from the back and the front design's resource name.
 */
package com.garsavex.solitaire.appearance.thumbnails;

import android.content.Context;
import android.widget.ImageView;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.appearance.AppearanceDictionnary;
import com.garsavex.solitaire.appearance.AppearanceDictionnary.DesignType;
import com.garsavex.solitaire.utils.Tools;

public class ThumbnailFrontCard extends AppearanceThumbnail {

	public ThumbnailFrontCard(Context context, String front, String back) {
		super(context);
		
		setId(Tools.getResId(context, "thumbnail_front_" + front, "id"));

		init(front, back);
	}

	private void init(String front,String back) {
		inflater.inflate(R.layout.appearance_thumbnail_front, this, true);
		
		String resource = AppearanceDictionnary.getResource(DesignType.CARD_FRONT, front);
		// Each name is back, then a face letter, then the front resource; for example, back "b"
		// and resource "r" give "b_ar", "b_jr", "b_qr" and "b_kr". Every one of these drawables
		// must exist for the thumbnail to show all four faces.
		String resourceAce = back + "_a" + resource;
		String resourceJack = back + "_j" + resource;
		String resourceQueen = back + "_q" + resource;
		String resourceKing = back + "_k" + resource;

		((ImageView)findViewById(R.id.thumbnail_front_ace)).setImageResource(Tools.getResId(getContext(), resourceAce, "drawable"));
		((ImageView)findViewById(R.id.thumbnail_front_jack)).setImageResource(Tools.getResId(getContext(), resourceJack, "drawable"));
		((ImageView)findViewById(R.id.thumbnail_front_queen)).setImageResource(Tools.getResId(getContext(), resourceQueen, "drawable"));
		((ImageView)findViewById(R.id.thumbnail_front_king)).setImageResource(Tools.getResId(getContext(), resourceKing, "drawable"));

	}
}
