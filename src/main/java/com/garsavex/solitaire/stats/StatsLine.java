package com.garsavex.solitaire.stats;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.utils.CustomFontsLoader;

/**
 * A simple class for complicated stats lines, that have a title and a value (e.g. the longest win
 * streak). Also guarantees a unified look and feel for all stat lines.
 */
public class StatsLine extends LinearLayout {

    private LayoutInflater inflater;

    public StatsLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);

        // The TypedArray must be recycled; the finally block does this even if init() throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.StatsLine,
                0, 0);

        try {
            // the first styleable attribute holds the title
            String title = a.getString(0);
            // A missing title attribute gives null here.
            init(title);
        } finally {
            a.recycle();
        }
    }

    private void init(String title) {
        // Attaching to this layout makes the row views children of this view, so the findViewById
        // calls below, and in setValue, find them.
        inflater.inflate(R.layout.stat_line, this, true);
        Typeface ruda = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_REGULAR);
        ((TextView) findViewById(R.id.stat_row_title)).setText(title);
        ((TextView) findViewById(R.id.stat_row_title)).setTypeface(ruda);
        ((TextView) findViewById(R.id.stat_row_value)).setTypeface(ruda);
    }

    public void setValue(String value) {
        ((TextView) findViewById(R.id.stat_row_value)).setText(value);
    }
}
