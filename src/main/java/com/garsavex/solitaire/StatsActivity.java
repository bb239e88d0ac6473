/*
 * Shows the statistics screen as a swipeable ViewPager whose pages come from StatsPagerAdapter,
 * with a page title, four indicator dots and two arrows kept in step with the current page.
 * onCreate attaches the adapter before initViews, because initViews reads page 0's title and the
 * arrow handlers move mViewPager. Every page change, whether from a swipe or an arrow tap, goes
 * through refreshNavigation, which redraws the dots, the arrows and the title. The window is kept
 * in sticky immersive mode, which is reapplied on resume and whenever the system bars change
 * visibility.
 */
package com.garsavex.solitaire;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.garsavex.solitaire.analytics.FlurryManager;
import com.garsavex.solitaire.stats.StatsPagerAdapter;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class StatsActivity extends AppCompatActivity {

    /**
     * Indicator dots in page order; refreshNavigation expects exactly four, one for each page
     * index from 0 to 3.
     */
    private List<ImageView> dots;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private TextView pageTitle;

    private StatsPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Showing the bars, for example after a swipe from the screen edge, fires this listener,
        // which puts the immersive flags back.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                StatsActivity.this.setSystemUiVisibilityMode();
            }
        });

        // Entry slide animation; onBackPressed plays the mirrored slide on exit.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_stats);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsActivity.this.onBackPressed();
            }
        });

        mPagerAdapter = new StatsPagerAdapter(getSupportFragmentManager(), this);
        mViewPager = (ViewPager)findViewById(R.id.stats_container);
        mViewPager.setAdapter(mPagerAdapter);
        initToolbar(toolbar);
        initViews();
        setSystemUiVisibilityMode();

        // Only onPageSelected reacts, and both swipes and arrow taps end here, so the navigation
        // state follows the pager rather than the buttons.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.d("stats", "Page " + position + " selected");
                StatsActivity.this.refreshNavigation(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initToolbar(Toolbar toolbar) {
        final Typeface typeFace = CustomFontsLoader.getTypeFace(StatsActivity.this,CustomFontsLoader.CustomFont.RUDA_BOLD);

        // Clears the ActionBar title so that only the custom toolbar_title TextView shows text, in
        // the bold Ruda face at a size converted from 20 sp.
        toolbar.setTitle("");
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setTypeface(typeFace);
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).
                setTextSize(Tools.convertSpToSp(20f, this));
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Toolbar styling and immersive flags are reapplied on every resume, not only at creation.
        initToolbar((Toolbar)findViewById(R.id.toolbar));
        setSystemUiVisibilityMode();
        FlurryManager.logPage("statistics");
    }

    private void initViews(){
        pageTitle = (TextView)findViewById(R.id.stats_page_title);
        leftArrow = (ImageView)findViewById(R.id.stats_arrow_left);
        rightArrow = (ImageView)findViewById(R.id.stats_arrow_right);
        Typeface typeFace = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BLACK);
        pageTitle.setTypeface(typeFace);
        // Page 0 is shown first, so its title is set here, before any onPageSelected call.
        CharSequence title = mPagerAdapter.getPageTitle(0);
        pageTitle.setText(title);
        dots = new ArrayList<>();
        dots.add((ImageView)findViewById(R.id.stats_dot_1));
        dots.add((ImageView)findViewById(R.id.stats_dot_2));
        dots.add((ImageView)findViewById(R.id.stats_dot_3));
        dots.add((ImageView)findViewById(R.id.stats_dot_4));

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // refreshNavigation dims an arrow to 0.3 on the first or last page, so a tap only
                // moves the pager while the arrow is at full alpha.
                if (v.getAlpha() >= 1){
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                }
            }
        });

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getAlpha() >= 1){
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
            }
        });
    }

    private void refreshNavigation(int position){
        // Does nothing until initViews has filled in the four dots.
        if (dots == null || dots.size() < 4){
            return;
        }

        // Positions are clamped to the four dot slots; for example, position 5 is treated as 3, so
        // the last dot and the title of index 3 are shown.
        if (position < 0){
            position = 0;
        }else if (position > 3){
            position = 3;
        }

        // The selected dot is at full alpha and the others at half; at position 0, dot 0 is 1,
        // dots 1 to 3 are 0.5, the left arrow is 0.3 and the right arrow is 1.
        for (int i = 0; i < 4; i++){
            dots.get(i).setAlpha(position == i ? 1f : 0.5f);
        }

        if (position <= 0){
            leftArrow.setAlpha(0.3f);
        }else{
            leftArrow.setAlpha(1f);
        }

        if (position >= 3){
            rightArrow.setAlpha(0.3f);
        }else{
            rightArrow.setAlpha(1f);
        }

        pageTitle.setText(mPagerAdapter.getPageTitle(position));
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Called after super so that the reverse slide replaces the default closing animation.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Combines hide-navigation and fullscreen with IMMERSIVE_STICKY, so bars revealed by a swipe
     * hide again on their own; the decor view is returned to the caller.
     */
    private View setSystemUiVisibilityMode(){
        // Get the decor view
        View view = getWindow().getDecorView();

        // Set the sticky immersive flags.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        return  view;
    }
}
