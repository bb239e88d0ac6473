/*
 * Builds one music thumbnail: the view id comes from the music key, the label shows the given name
 * in the Ruda bold font, and the icon is replaced only when a resource id is given.
 */
package com.garsavex.solitaire.appearance.thumbnails;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.Tools;

public class ThumbnailSound extends AppearanceThumbnail {

    public ThumbnailSound(Context context, String music, int icon, String name) {
        super(context);

        setId(Tools.getResId(context, "thumbnail_sound_" + music, "id"));

        init(name, icon);
    }


    private void init(String name, int icon) {
        inflater.inflate(R.layout.appearance_thumbnail_sound, this, true);
        Typeface tf = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);


        // Zero or a negative value keeps the icon from the layout, so callers can pass 0 when
        // there is no specific icon.
        if ( icon > 0 ) {
            ((ImageView) findViewById(R.id.sound_icon)).setImageResource(icon);
        }

        ((TextView)findViewById(R.id.sound_name)).setText(name);
        ((TextView)findViewById(R.id.sound_name)).setTypeface(tf);


    }
}
