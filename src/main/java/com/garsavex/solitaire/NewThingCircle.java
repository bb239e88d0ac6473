/*
 * Shows a badge with a count of new items, which a screen adds next to another view. The view
 * stays empty until newInit inflates its layout and attaches it to a parent. newInit must
 * therefore run before setNumber, setVisibilityCircle or getValue, which all look up the
 * number_news text inside it.
 */
package com.garsavex.solitaire;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.garsavex.solitaire.utils.Tools;

/**
 * Cette vue affiche une pastille de notification
 */
public class NewThingCircle extends RelativeLayout {

    // Attributs
    private LayoutInflater inflater;
    private int numberNewStuff;

    /*------------------------------------------------------------------------------*/
    /* Méthode d'instanciation
    /*------------------------------------------------------------------------------*/
    public NewThingCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.NewThingCircle,
                0, 0);

        // recycle sits in finally so the TypedArray is returned even if a read throws.
        try {
            // les valeurs lues ne sont pas utilisées
            a.getBoolean(1, false);
            a.getResourceId(2, 0);
            a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }

    }

    public void newInit(boolean isAlignTop, int idParentEnd, RelativeLayout parent){

        inflater.inflate(R.layout.news_circle_layout,this,true);
        // The params copy the parent's own layout parameters. The rules below then place the badge
        // at the parent's top when isAlignTop is set, and put its right edge on the view
        // idParentEnd unless that id is 0.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(parent.getLayoutParams());
        if(isAlignTop){
            Log.d("pastille", "isAlignTop vaut true");
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        }
        if(idParentEnd!=0){
            Log.d("pastille", "idParentEnd et idParentRight non nuls");
            params.addRule(RelativeLayout.ALIGN_RIGHT, idParentEnd);
        }
        // The right margin is 8 dp on a seven-inch tablet and 4 dp otherwise, converted to pixels
        // for the current display.
        if(Tools.isTabletSeven()) {
            params.setMargins(0, 0, (int) Tools.convertDpToPixel(8,getContext()), 0);
        }else{
            params.setMargins(0, 0, (int) Tools.convertDpToPixel(4,getContext()), 0);
        }
        parent.addView(this, params);
    }

    public void setElevationPastille(float elevation){

        // Elevation is given in dp and converted to pixels; devices below Lollipop go through
        // ViewCompat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setElevation(this,Tools.convertDpToPixel(elevation,getContext()));
        }else{
            setElevation(Tools.convertDpToPixel(elevation,getContext()));
        }

    }

    public void setVisibilityCircle(int number){
        // A count above zero shows the whole badge and its number; zero or less hides both, yet
        // still writes the count so getValue returns it.
        if(number>0){
            setVisibility(VISIBLE);
            setNumber(number, true);
        }else{
            setVisibility(GONE);
            setNumber(number, false);
        }
    }

    public void setNumber(int number,boolean isVisible){
        ((TextView)findViewById(R.id.number_news)).setText(Integer.toString(number));
        if(isVisible){
            ((TextView)findViewById(R.id.number_news)).setVisibility(View.VISIBLE);
        }else{
            ((TextView)findViewById(R.id.number_news)).setVisibility(View.GONE);
        }
        Log.d("pastille", "la valeur de number_news est " + ((TextView)findViewById(R.id.number_news)).getText());
    }

    public int getValue(){
        // Parses the text set by setNumber, so it throws NumberFormatException if the text is not
        // an integer.
        return Integer.parseInt(((TextView)findViewById(R.id.number_news)).getText().toString());
    }


}
