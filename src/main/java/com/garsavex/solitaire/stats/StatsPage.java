/*
 * Fragment that shows one mode's statistics, read from the StatsManager mode file that its 1-based
 * section number selects. onCreateView sets the fonts, opens the file, and either shows a no-game
 * overlay or fills in the best score, win and loss counts with pie graphs, the Vegas running
 * score, best and average time, and move figures. showCircularRatio draws each graph by masking a
 * colored image with a wedge sized to the ratio.
 */
package com.garsavex.solitaire.stats;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.Tools;

public class StatsPage extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";

    public StatsPage() {
    }

    /**
     * sectionNumber is 1-based; onCreateView subtracts 1 to get a pageID from 0 to 3.
     */
    public static StatsPage newInstance(int sectionNumber) {
        StatsPage fragment = new StatsPage();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 0 is normal one-card, 1 normal three-card, 2 Vegas one-card and 3 Vegas three-card, the same
     * order as the StatsPagerAdapter titles.
     */
    private int pageID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stats, container, false);

        Log.d("stats", "onCreateView stats' page " + pageID);
        pageID = getArguments().getInt(ARG_SECTION_NUMBER) - 1;

        Typeface normal = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_REGULAR);
        Typeface bold = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);
        Typeface black = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK);

        ((TextView) rootView.findViewById(R.id.stats_best_score_title)).setTypeface(black);
        ((TextView) rootView.findViewById(R.id.stats_best_score_count)).setTypeface(black);

        ((TextView) rootView.findViewById(R.id.stats_won_title)).setTypeface(normal);
        ((TextView) rootView.findViewById(R.id.stats_won_count)).setTypeface(black);

        ((TextView) rootView.findViewById(R.id.stats_loss_title)).setTypeface(normal);
        ((TextView) rootView.findViewById(R.id.stats_loss_count)).setTypeface(black);

        //Hide current vegas score row if needed
        if (pageID < 2)
            rootView.findViewById(R.id.stats_row_vegas_score).setVisibility(View.GONE);

        // A pageID of 2 or more selects Vegas, and an even pageID selects one-card draw; pageID 3
        // opens stats_V_3.
        SharedPreferences preferences = ((SolitaireApplication) getActivity().getApplication()).
                getStatsManager().getModeFile(getContext(), pageID >= 2, (pageID % 2) == 0);

        //-------------

        float numGames = preferences.getInt(StatsManager.TOTAL_GAMES_KEY, 0);
        // Counts are held as floats so won / numGames gives a fraction instead of integer
        // division. won also divides the move total further down, since StatsManager adds moves
        // only for won games; with no wins that float division gives NaN or infinity rather than
        // throwing.
        float won = preferences.getInt(StatsManager.TOTAL_WON_GAMES_KEY, 0);

        // Returning here leaves every count and graph at its layout default.
        if (numGames <= 0) {

            //Show a message saying no game was played yet & Return before trying to divide by zero! ;)
            rootView.findViewById(R.id.stats_overlay_no_game).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.stats_label_no_game)).setTypeface(bold);
            return rootView;
        }

        //-------------

        ((TextView) rootView.findViewById(R.id.stats_best_score_count)).setText(String.valueOf(preferences.getInt(StatsManager.BEST_SCORE_KEY, 0)));

        // For example, 3 wins in 4 games gives 0.75, shown as "3 (75%)" and "1 (25%)". The loss
        // percentage is 100 minus the rounded win percentage, so the two always add up to 100.
        float winPercent = won / numGames;

        showCircularRatio((ImageView) rootView.findViewById(R.id.stats_won_graph),
                winPercent, true);
        // The loss graph gets the complement, so the two wedges together close the circle.
        showCircularRatio((ImageView) rootView.findViewById(R.id.stats_loss_graph),
                1 - winPercent, false);

        ((TextView) rootView.findViewById(R.id.stats_won_count)).setText((int) won + " (" + Math.round(winPercent * 100) + "%)");
        ((TextView) rootView.findViewById(R.id.stats_loss_count)).setText((int) (numGames - won) + " (" + (100 - Math.round(winPercent * 100)) + "%)");

        //-------------

        if (pageID >= 2) {
            ((StatsLine) rootView.findViewById(R.id.stats_row_vegas_score)).setValue(String.valueOf(preferences.getInt(StatsManager.CURRENT_VEGAS_SCORE_KEY, 0)));
        }

        //-------------

        long totalElapsedTime = preferences.getLong(StatsManager.PLAYED_TIME_KEY, 0);
        // An unset best time reads as 0 here, so a mode that has games but no win passes 0 to
        // formatTime.
        long bestTime = preferences.getLong(StatsManager.BEST_GAME_TIME_KEY, 0);

        ((StatsLine) rootView.findViewById(R.id.stats_row_best_time)).setValue(Tools.formatTime(bestTime));
        ((StatsLine) rootView.findViewById(R.id.stats_row_average_time)).setValue(Tools.formatTime(Math.round(totalElapsedTime / numGames)));

        //-------------

        int totalMoves = preferences.getInt(StatsManager.TOTAL_PLAYED_MOVES_KEY, 0);
        ((StatsLine) rootView.findViewById(R.id.stats_row_average_moves)).setValue(String.valueOf(Math.round(totalMoves / won)));
        ((StatsLine) rootView.findViewById(R.id.stats_row_min_moves)).setValue(String.valueOf(preferences.getInt(StatsManager.BEST_GAME_MOVES_KEY, 0)));
        ((StatsLine) rootView.findViewById(R.id.stats_row_max_moves)).setValue(String.valueOf(preferences.getInt(StatsManager.WORST_GAME_MOVES_KEY, 0)));

        //-------------
        return rootView;
    }

    /**
     * The view's own drawable sets the output size and stays in place, unmasked, when the ratio is
     * 1 or more.
     */
    private void showCircularRatio(ImageView graph, float ratio, boolean won) {

        // INVISIBLE hides the graph but keeps its space in the layout.
        if (ratio <= 0) {
            graph.setVisibility(View.INVISIBLE);
            return;
        }
        if (ratio >= 1) {
            graph.setVisibility(View.VISIBLE);
            return;
        }

        Drawable d = graph.getDrawable();
        Bitmap source = BitmapFactory.decodeResource(getResources(), won ? R.drawable.graph_green : R.drawable.graph_red);

        // The output bitmap takes the drawable's intrinsic size, and the source image is drawn at
        // the origin without scaling.
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        Log.d("gauge", "[w;h] = [" + d.getIntrinsicWidth() + ";" + d.getIntrinsicHeight() + "]");
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        RectF rectF = new RectF(0, 0, w, h);
        // Canvas angles run clockwise from 3 o'clock, so 90 starts at the bottom. Wins sweep
        // clockwise and losses counter-clockwise: a win ratio of 0.25 covers the bottom to the
        // left, and the 0.75 loss covers the bottom through right and top to the left. useCenter =
        // true fills the wedge as a pie slice.
        canvas.drawArc(rectF, 90, 360 * ratio * (won ? 1 : -1), true, paint);

        paint = new Paint();
        // SRC_IN keeps source pixels only where the wedge already drew, so the colored image comes
        // out cut to the wedge's shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(source, 0, 0, paint);

        graph.setImageBitmap(output);
        graph.setVisibility(View.VISIBLE);
    }
}
