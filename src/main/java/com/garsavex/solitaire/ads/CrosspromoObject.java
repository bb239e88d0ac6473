/*
 * A compound tile for a cross-promotion: it inflates its layout into itself and exposes an image,
 * a label in the Ruda font and a click target. Every constructor sets the inflater before calling
 * init, since init needs it to inflate the layout and find the child views that the setters use.
 */
package com.garsavex.solitaire.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.utils.CustomFontsLoader;

public class CrosspromoObject extends LinearLayout {

    private LayoutInflater inflater;

    private ImageView image;
    private TextView name;
    private LinearLayout layout;

    public CrosspromoObject(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        init();
    }

    public CrosspromoObject(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        init();
    }

    public CrosspromoObject(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(context);
        init();
    }

    /**
     * Initializes the widget with content.
     */
    private void init() {
        // Passing attachToRoot true makes this LinearLayout the parent of the inflated content, so
        // the findViewById calls below search it.
        inflater.inflate(R.layout.crosspromo_object, this, true);
        image = findViewById(R.id.crosspromo_image);
        name = findViewById(R.id.crosspromo_name);
        layout = findViewById(R.id.crosspromo_layout_inner);

        Typeface tf = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_REGULAR);
        name.setTypeface(tf);
    }

    public void setImage(Bitmap b)
    {
        image.setImageBitmap(b);
    }
    public void setText(String text)
    {
        name.setText(text);
    }


    /**
     * The listener goes to the inner layout, so only taps inside it fire the listener; taps on
     * this outer view outside the inner layout do not.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        layout.setOnClickListener(l);
    }
}
