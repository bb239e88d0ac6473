/*
 * Builds and runs the content of the appearance screen's tabs. load empties the given title and
 * content containers, inflates a layout for the requested design type and fills it with thumbnail
 * grids for card fronts, background colors and patterns, music, or card backs grouped by category.
 * Each tab's id list comes from AppearanceDictionnary, extended by updateTabID with unlocked
 * reward gifts, and each filled grid ends with a daily-challenge block. A click on a thumbnail
 * goes through a select method: it unmarks the thumbnail last selected of that kind, marks the new
 * one and hands the id to the hosting AppearanceActivity for its profile and preview. The
 * card-back tab keeps a TabLayout and the scroll position in step through the shared fields
 * scrollTops, destination and ignore, which are only filled in after layout.
 */
package com.garsavex.solitaire.appearance;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.garsavex.solitaire.AppearanceActivity;
import com.garsavex.solitaire.Gift;
import com.garsavex.solitaire.GiftList;
import com.garsavex.solitaire.GiftManager;
import com.garsavex.solitaire.LobbyActivity;
import com.garsavex.solitaire.NewThingCircle;
import com.garsavex.solitaire.R;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.appearance.AppearanceDictionnary.DesignType;
import com.garsavex.solitaire.appearance.thumbnails.ThumbnailBackCard;
import com.garsavex.solitaire.appearance.thumbnails.ThumbnailColor;
import com.garsavex.solitaire.appearance.thumbnails.ThumbnailFrontCard;
import com.garsavex.solitaire.appearance.thumbnails.ThumbnailPattern;
import com.garsavex.solitaire.appearance.thumbnails.ThumbnailSound;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * View for all appearance tabs
 *
 */
@SuppressWarnings("ResourceType")
public class TabAdapter {
    public static boolean comingFromOption = false;

    /**
     * The hosting screen. It is cast to Activity and to AppearanceActivity, so it must be an
     * AppearanceActivity for selections to reach the profile and preview; unload sets it to null.
     */
    private Context context;

    /**
     * Thumbnails currently marked as selected, one field per grid. Each select method unmarks the
     * stored thumbnail before storing the clicked one, so only the latest click of each kind stays
     * marked.
     */
    private ThumbnailColor currentColor;
    private ThumbnailPattern currentPattern;
    private ThumbnailFrontCard currentFront;
    private ThumbnailBackCard currentBack;
    private ThumbnailSound currentSound;

    /**
     * Type whose content is shown. load compares against it to skip rebuilding, and the title
     * listener and selectSound read it when they run instead of capturing a value.
     */
    private DesignType currentType;

    /**
     * Music preview player. It is stopped and released when another tab loads, another sound is
     * chosen, or in unload().
     */
    private MediaPlayer sound;

    //cardback fields
    private ScrollView backCardScroll;
    /**
     * Category tabs built by prepareCardBackTab. Tab position i, categoryTitles index i and
     * scrollTops index i refer to the same category, because a tab and a title are added together
     * and only for categories that have elements.
     */
    private TabLayout tabLayout;
    /**
     * One title view per shown card-back category, in tab order; measureTabLimits reads their y
     * positions after layout.
     */
    private List<TextView> categoryTitles;
    /**
     * Scroll offset where each category starts, plus one closing bound after the last. Until the
     * layout pass runs it is a zero-filled array sized to the enum. After that, measureTabLimits
     * replaces it with categoryTitles.size() + 1 entries.
     */
    private int[] scrollTops;
    /**
     * Tab position that a click-started smooth scroll is heading to, or -1 when there is none.
     * While it is set, the scroll listener leaves the selected tab alone as the scroll passes
     * other categories.
     */
    private int destination = -1;
    /**
     * Set by the scroll listener just before it selects a tab in code. onTabSelected consumes it
     * and skips the smooth scroll that a user click would start.
     */
    private boolean ignore = false;
    private Rect dailyChallengeRect;
    /**
     * The card-back scroll listener in the window, replaced when the card-back tab loads again.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * Only stores the context; all views are built on each load.
     */
    public TabAdapter(Context context) {
        this.context = context;
    }

    /**
     * Rebuilds both containers for designType. Calling it with the type already shown returns at
     * once and keeps the current views, the selection and any playing preview. The first call
     * always builds, since currentType starts as null.
     */
    public void load(DesignType designType, RelativeLayout title,
                     RelativeLayout content) {
        if(designType == currentType)
            return;

        currentType = designType;

        // Switching tabs drops the sound selection and stops and frees any playing preview, so
        // music doesn't keep playing under another tab.
        currentSound = null;

        if(sound != null) {
            sound.stop();
            sound.release();
            sound = null;
        }

        // Both containers are emptied first. The card-back tab then puts its TabLayout into title,
        // and every other tab puts in the simple title layout.
        content.removeAllViews();
        title.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The card-back tab gets its header from the TabLayout instead of this title layout.
        if(currentType != DesignType.CARD_BACK) {
            View titleView = inflater.inflate(R.layout.appearance_content_title_simple, null);
            title.addView(titleView);
            // The label is set after the first layout pass, and the listener removes itself first
            // so it runs only once. It reads currentType when it fires. Only CARD_FRONT,
            // BACKGROUND_PATTERN and MUSIC set text; any other type keeps the text from the
            // inflated layout, while font and size are applied in every case.
            titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //noinspection deprecation
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        titleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    Typeface rudaBold = CustomFontsLoader.getTypeFace(context,
                            CustomFontsLoader.CustomFont.RUDA_BOLD);

                    switch (currentType) {
                        case CARD_FRONT:
                            ((TextView) titleView.findViewById(R.id.appearance_tab_title_label)).setText(context.getString(R.string.cardFrontTitle));
                            break;
                        case BACKGROUND_PATTERN:
                            ((TextView) titleView.findViewById(R.id.appearance_tab_title_label)).setText(context.getString(R.string.colorsTitle));
                            break;
                        case MUSIC:
                            ((TextView) titleView.findViewById(R.id.appearance_tab_title_label)).setText(context.getString(R.string.soundTitle));
                            break;
                    }
                    ((TextView) titleView.findViewById(R.id.appearance_tab_title_label)).setTypeface(rudaBold);
                    ((TextView) titleView.findViewById(R.id.appearance_tab_title_label)).setTextSize(Tools.convertSpToSp(14, context));
                }
            });
        }

        View view;
        // Only the pattern tab has its own layout, which holds both the color and the pattern
        // lists. Every other type gets the simple layout, which is cast to ScrollView below.
        switch (currentType) {
            case BACKGROUND_PATTERN:
                view = inflater.inflate(R.layout.appearance_content_pattern, null);
                break;
            default:
                view = inflater.inflate(R.layout.appearance_content_simple, null);
                break;
        }
        content.addView(view);

        // A type not listed here, such as BACKGROUND_COLOR, leaves the inflated layout empty,
        // because no fill method matches it.
        switch (currentType) {
            case CARD_FRONT:
                fillFrontCardScrollview((ScrollView) view);
                break;
            case BACKGROUND_PATTERN:
                fillBackgroundScrolls((LinearLayout) view);
                break;
            case MUSIC:
                fillMusicScrollview((ScrollView) view);
                break;
            case CARD_BACK:
                // title is passed along because this tab puts its TabLayout in the header
                // container.
                prepareCardBackTab(title, (ScrollView) view);
                break;
        }
    }

    /**
     * On initialise la liste des categories, et tout le scrollView necessaire
     *
     * @param backCardScroll Element scrollView contenant la liste complete des cartes
     */
    private void prepareCardBackTab(RelativeLayout title, ScrollView backCardScroll) {
        //On initialise
        final LinearLayout scrollInner = (LinearLayout) backCardScroll.findViewById(R.id.appearance_content_scrollview_inner);
        // Kept in a field for the tab-click listener, the layout measurement and the scroll
        // listener, which all act on the card-back scroll view of the latest load.
        this.backCardScroll = backCardScroll;
        // A new TabLayout is made on each load. The id lets setTabsFont find it again through the
        // activity.
        tabLayout = new TabLayout(context);

        tabLayout.setId(R.id.back_cards_categories_tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        //Si on est pas en xxhdpi, je mets une marge negative
        if(!Tools.is411dp((Activity) context) && !Tools.isXXXHDPI((Activity) context)) {
            // On screens that Tools reports as neither 411dp nor xxxhdpi, the tab bar gets a
            // negative 8dp bottom margin, which pulls the next view up under it.
            param.bottomMargin = (int) Tools.convertDpToPixel(-8, context);
        }

        tabLayout.setLayoutParams(param);

        tabLayout.setBackgroundResource(R.drawable.nav_bar);
        tabLayout.setSelectedTabIndicatorColor(context.getResources().getColor(R.color.darkLabel));

        // Clears any pending click destination left over from an earlier card-back load.
        destination = -1;

        // The selection listener is attached before any tab is added. addTab selects the first tab
        // added, which runs this listener once with destination 0 and a scroll to scrollTops[0],
        // still 0 at that point.
        setTabSelectionBehaviour();


        categoryTitles = new ArrayList<>();
        // Sized to the enum only so that early tab selections can index it. measureTabLimits later
        // replaces it with one entry per shown title plus one.
        scrollTops = new int[AppearanceDictionnary.CardBackCategory.values().length];

        final Typeface typeFaceRudaBold = CustomFontsLoader.getTypeFace(context,
                CustomFontsLoader.CustomFont.RUDA_BOLD);
        //On parcourt chaque categorie
        for (final AppearanceDictionnary.CardBackCategory category : AppearanceDictionnary.CardBackCategory.values()) {
            // updateTabID reloads cardback.xml for each category and keeps a reward only when the
            // file maps it to this category.
            final String[] cardsIds = updateTabID(AppearanceDictionnary.getAvailableElementsForType(DesignType.CARD_BACK, category), "hasCardback", category);

            //On ne gere cette categorie que s'il y a des elements a faire figurer
            if (cardsIds.length > 0) {
                //On cree le bouton avec le nom de la categorie
                final TabLayout.Tab buttonCategory = tabLayout.newTab();
                // The tab and the in-list title show the same category name.
                buttonCategory.setText(AppearanceDictionnary.getCategoryName(context, category));
                //On cree les icons pop up (Daily Challenge et nouvelles cartes)
                final View viewPourLayoutListener = new View(context);
                RelativeLayout layoutPour_viewPourLayoutListener = new RelativeLayout(context);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutPour_viewPourLayoutListener.setLayoutParams(params);
                NewThingCircle new_layout = new NewThingCircle(context, null);

                //On ajoute le bouton a la liste
                tabLayout.addTab(buttonCategory);
                //On cree le titre de categorie pour delimiter les lignes
                TextView categoryTitle = new TextView(context);
                LinearLayout.LayoutParams paramTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramTitle.topMargin = (int) Tools.convertDpToPixel(4, context);
                categoryTitle.setLayoutParams(paramTitle);
                categoryTitle.setAllCaps(false);
                categoryTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                categoryTitle.setTextColor(Color.parseColor("#888888"));
                categoryTitle.setText(AppearanceDictionnary.getCategoryName(context, category));

                categoryTitle.setTextSize(Tools.convertSpToSp(10, context));

                categoryTitle.setTypeface(typeFaceRudaBold);

                // The title goes into the scroll content before its rows, so its y position marks
                // where the category starts.
                scrollInner.addView(categoryTitle);

                // Added in the same order as the tabs, so the list index equals the tab position.
                categoryTitles.add(categoryTitle);

                //Je fais le tableau de cartes en prenant en compte le nbre de lignes pour avoir un nombre ronds d'icons
                final int nbMaxBackIcon = cardsIds.length + (4 - (cardsIds.length - 1) % 5) - 1;
                // nbMaxBackIcon is the last cell index, so the grid has nbMaxBackIcon + 1 cells:
                // the smallest multiple of five that holds every id. With 7 ids, (7 - 1) % 5 = 1
                // and 7 + (4 - 1) - 1 = 9, so there are 10 cells. With 5 ids, 5 + 0 - 1 = 4, so
                // there are 5 cells. With 1 id, 1 + 4 - 1 = 4, also 5 cells.
                ThumbnailBackCard[] icons = new ThumbnailBackCard[nbMaxBackIcon + 1];

                //Je remplis le tableau
                for (int i = 0; i <= nbMaxBackIcon; i++) {
                    // Cells past the real ids get an invisible thumbnail with a null id and no
                    // click listener. The last row still has five slots, so its icons line up with
                    // the full rows above.
                    if (i < cardsIds.length) {
                        // Copied into a final local so the click listener keeps this cell's id.
                        final String backID = cardsIds[i];
                        ThumbnailBackCard t = new ThumbnailBackCard(context, cardsIds[i],
                                AppearanceDictionnary.isLocked(DesignType.CARD_BACK, cardsIds[i]), false);
                        t.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The clicked view is passed on so selectBackCard can mark it and
                                // remember it.
                                selectBackCard(backID, (ThumbnailBackCard) v);
                            }
                        });
                        icons[i] = t;
                    } else {
                        ThumbnailBackCard t = new ThumbnailBackCard(context, null, null, false);
                        t.setVisibility(View.INVISIBLE);
                       icons[i] = t;
                    }

                }
                // Five cells per row; cell i goes to row i / 5. With nbMaxBackIcon = 9 that gives
                // 9 / 5 + 1 = 2 rows.
                final LinearLayout[] lignes = new LinearLayout[nbMaxBackIcon / 5 + 1];
                //On ajoute les cartes
                for (int i = 0; i <= nbMaxBackIcon; i++) {
                    LinearLayout.LayoutParams params_linearPourCategorie = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    //On ajoute une nouvelle ligne toutes les 5 cartes
                    if (i % 5 == 0) {
                        // Every fifth cell opens a new row. A row holds a leading spacer, then
                        // each of the five cells' icon followed by a spacer, which gives six
                        // weight-1 spacers that fill weightSum 6 and share the width around the
                        // icons.
                        LinearLayout linearForCategorie = new LinearLayout(context);
                        linearForCategorie.setLayoutParams(params_linearPourCategorie);
                        linearForCategorie.setWeightSum(6);
                        linearForCategorie.setMinimumHeight((int) Tools.convertDpToPixel(80, context));
                        linearForCategorie.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);


                        View viewBlanche = new View(context);
                        LinearLayout.LayoutParams paramsViewBlanche = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                        viewBlanche.setLayoutParams(paramsViewBlanche);
                        linearForCategorie.addView(viewBlanche);

                        lignes[i / 5] = linearForCategorie;
                        // Rows are appended to the scroll content as they are created, right after
                        // this category's title.
                        scrollInner.addView(linearForCategorie);
                    }

                    //On ajoute chaque icon dans la ligne correspondante
                    lignes[i / 5].addView(icons[i]);

                    View viewBlanche = new View(context);
                    LinearLayout.LayoutParams paramsViewBlanche = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    viewBlanche.setLayoutParams(paramsViewBlanche);
                    lignes[i / 5].addView(viewBlanche);

                    //On ajoute une barre de separation entre les categories (sauf pour la derniere)
                    if (i == nbMaxBackIcon && category != AppearanceDictionnary.CardBackCategory.values()[AppearanceDictionnary.CardBackCategory.values().length - 1]) {
                        // The test compares against the last enum constant, not the last shown
                        // category. A separator therefore follows every shown category except the
                        // one that comes last in the enum.
                        ImageView separateur = new ImageView(context);
                        separateur.setImageResource(R.drawable.separator_cards);
                        LinearLayout.LayoutParams params_separateur = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params_separateur.topMargin = (int) Tools.convertDpToPixel(4, context);
                        params_separateur.bottomMargin = (int) Tools.convertDpToPixel(4, context);
                        params_separateur.leftMargin = (int) Tools.convertDpToPixel(16, context);
                        params_separateur.rightMargin = (int) Tools.convertDpToPixel(16, context);
                        separateur.setScaleType(ImageView.ScaleType.FIT_XY);
                        separateur.setLayoutParams(params_separateur);


                        scrollInner.addView(separateur);
                    }
                }

            } else {
                // An empty category gets neither a tab nor a title, so tab positions count only
                // the shown categories.
                Log.d("test_category", "We are in " + AppearanceDictionnary.getCategoryName(context, category));
            }

        }

        // Order matters here. The daily block is appended after the last category, so
        // measureTabLimits counts it among the last five children. The layout listener needs every
        // title in place when it fires. The scroll listener reads whatever scrollTops holds when a
        // scroll happens.
        title.addView(tabLayout);
        setDailyButton(false, scrollInner);
        measureTabLimits();
        setTabsFont();
        setScrollBehaviour();
    }

    private void setTabSelectionBehaviour() {
        //On definit le comportement de scroll lorsqu'on clique sur un onglet
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A selection made by the scroll listener only updates the tab and must not start
                // another scroll.
                if(ignore) {
                    ignore = false;
                    return;
                }
                // Remembering the target stops the scroll listener from switching tabs while the
                // smooth scroll passes the categories in between. For example, a jump from tab 0
                // to tab 3 leaves tab 3 selected throughout, instead of flicking through tabs 1
                // and 2.
                destination = tab.getPosition();
                backCardScroll.smoothScrollTo(0, scrollTops[tab.getPosition()]);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Runs once, after the next layout of the card-back scroll view, when the titles have real
     * positions. It needs at least one shown category and at least five children in the scroll
     * content.
     */
    private void measureTabLimits() {
        //Une fois le scrollView entierement charge, on mesure la position des titres de categorie, on stocke leur position en y, et on calcule la hauteur d'ecran libre a la fin
        backCardScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16 on; older versions use the
                // deprecated name.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    backCardScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    backCardScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                //on initialise les tops (= les noms de categorie + distance que j'ajouterai a chaque ligne)
                scrollTops = new int[categoryTitles.size() + 1];
                // Each category's start is 8dp above its title, so a tab click leaves a small gap
                // over the title. For example, a title at y 640 with 8dp equal to 24px gives a
                // start of 616.
                for (int i = 0; i < categoryTitles.size(); i++) {
                    scrollTops[i] = (int) (categoryTitles.get(i).getY() - Tools.convertDpToPixel(8, context));
                }
                //Je prends le conteneur interne du scrollView
                LinearLayout scrollContent = (LinearLayout) ((ScrollView) categoryTitles.get(0).getParent().getParent()).getChildAt(0);
                //Je regarde la hauteur de mon scrollview
                int hauteurScroll = ((ScrollView) categoryTitles.get(0).getParent().getParent()).getMeasuredHeight();
                //Je regarde sa hauteur moins celles des cinq dernieres lignes pour savoir la place qui reste en bas pour la largeur d'une ligne
                int hauteur = hauteurScroll
                        - scrollContent.getChildAt(scrollContent.getChildCount() - 1).getMeasuredHeight()
                        - scrollContent.getChildAt(scrollContent.getChildCount() - 2).getMeasuredHeight()
                        - scrollContent.getChildAt(scrollContent.getChildCount() - 3).getMeasuredHeight()
                        - scrollContent.getChildAt(scrollContent.getChildCount() - 4).getMeasuredHeight()
                        - scrollContent.getChildAt(scrollContent.getChildCount() - 5).getMeasuredHeight()
                        - ((LinearLayout.LayoutParams) scrollContent.getChildAt(scrollContent.getChildCount() - 5).getLayoutParams()).bottomMargin
                        - ((LinearLayout.LayoutParams) scrollContent.getChildAt(scrollContent.getChildCount() - 5).getLayoutParams()).topMargin;

                // hauteur is the scroll view's measured height minus the heights of the last five
                // children of its content (the daily block and what comes before it) and minus the
                // vertical margins of the fifth child from the end. For example, 1200px visible,
                // 950px of children and no margins give 250. The closing bound sits that far below
                // the last category's start, so the scroll listener maps any offset up to there to
                // the last category.
                scrollTops[scrollTops.length - 1] = scrollTops[scrollTops.length - 2] + hauteur;

                // A blank view of height hauteur is appended to the end of the content, which
                // lengthens the scrollable area by that amount.
                View explicationFinaleVuePourPlacer = new View(context);
                LinearLayout.LayoutParams paramViewTest = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, hauteur);

                ((LinearLayout) categoryTitles.get(0).getParent()).addView(explicationFinaleVuePourPlacer, paramViewTest);
            }
        });
    }

    /**
     * Places the daily button on the bottom of a tab
     * @param needSeparator Is a custom design separator needed ?
     * @param linearForCategorie Inner container where the DB will be placed
     */
    private void setDailyButton(boolean needSeparator, LinearLayout linearForCategorie) {
        // Used for the block's label; the separator above it is optional, because the card-back
        // list already ends its categories with its own separators.
        Typeface typeFaceRudaBlack = CustomFontsLoader.getTypeFace(context,
                CustomFontsLoader.CustomFont.RUDA_BLACK);

        //On pose une separation
        if(needSeparator) {
            ImageView separateur = new ImageView(context);
            separateur.setImageResource(R.drawable.separator_cards);
            LinearLayout.LayoutParams params_separateur = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params_separateur.topMargin = (int) Tools.convertDpToPixel(4, context);
            params_separateur.bottomMargin = (int) Tools.convertDpToPixel(4, context);
            params_separateur.leftMargin = (int) Tools.convertDpToPixel(16, context);
            params_separateur.rightMargin = (int) Tools.convertDpToPixel(16, context);
            separateur.setScaleType(ImageView.ScaleType.FIT_XY);
            separateur.setLayoutParams(params_separateur);


            linearForCategorie.addView(separateur);
        }


        // Inflated without a parent, so the layout's root layout params are dropped and the
        // container's defaults apply.
        linearForCategorie.addView(((Activity) context).getLayoutInflater().inflate(R.layout.apparence_crosspromo_dc, null));
        // The label and the button are found by id through the whole activity rather than through
        // the inflated view, so each resolves to the first view with that id in the window.
        TextView label_crosspromoDC = (TextView) ((Activity) context).findViewById(R.id.label_DCButton);
        label_crosspromoDC.setTypeface(typeFaceRudaBlack);
        label_crosspromoDC.setTextSize(Tools.convertSpToSp(12, context));
        ((ImageView) ((Activity) context).findViewById(R.id.bouton_crosspromoDC)).setOnClickListener(new View.OnClickListener() {
            // The click leaves this screen. It asks the lobby to show its daily-challenge popup,
            // reloads the saved appearance, finishes the activity and slides back out.
            @Override
            public void onClick(View v) {
                //On lance le daily challenge sur la page d'accueil
                LobbyActivity.forceShowDCPopup();
                //On quitte la page d'apparence
                // The saved choices are read back, so unsaved ones are dropped as "No" does on leaving.
                ((SolitaireApplication) context.getApplicationContext()).getChosenAppearance().load(context);
                ((Activity) context).finish();
                ((Activity) context).overridePendingTransition(R.anim.slide_in_from_left,
                        R.anim.slide_out_to_right);
            }
        });
    }

    /**
     * On applique la police Ruda aux onglets de catégories des dos de cartes
     */
    private void setTabsFont() {
        // Runs once, after the next layout, when the TabLayout has built its tab views.
        tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // pattern for removing OnGlobalLayoutListener
                //noinspection deprecation
                final TabLayout tabs = (TabLayout) ((Activity) context).findViewById(R.id.back_cards_categories_tabs);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    tabs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    tabs.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                int tabTextAppearance;
                if (Tools.isTablet())
                    tabTextAppearance = R.style.TabletTabTextAppearance;
                else
                    tabTextAppearance = R.style.TabTextAppearance;

                // Child 0 of the TabLayout is taken as the strip that holds one view per tab, and
                // child 1 of each tab view as its text label. This relies on the library's
                // internal view order.
                ViewGroup layoutTabs = (ViewGroup) tabs.getChildAt(0);
                for (int i = 0; i < layoutTabs.getChildCount(); i++) {
                    ViewGroup layoutTabIcon = (ViewGroup) layoutTabs.getChildAt(i);
                    TextView icon = ((TextView) layoutTabIcon.getChildAt(1));
                    // setTextAppearance(int) exists from API 23 on; older versions take the
                    // context as well. Because the typeface is set after the style, Ruda Bold
                    // overrides any font the style brings.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                        icon.setTextAppearance(tabTextAppearance);
                    else
                        icon.setTextAppearance(context, tabTextAppearance);

                    icon.setTypeface(CustomFontsLoader.getTypeFace(context,
                            CustomFontsLoader.CustomFont.RUDA_BOLD));
                }
            }
        });
    }

    /**
     * Change la selected tab au scroll
     */
    private void setScrollBehaviour()
    {
        // The listener is registered on the view tree observer, so the one from an earlier
        // card-back load is removed before its replacement is added. Without this, both listeners
        // would keep selecting tabs.
        backCardScroll.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = backCardScroll.getScrollY(); // For ScrollView
                Log.d("scrollAnalyse", "scrollY vaut " + scrollY);
                Log.d("scrollAnalyse", "scrollY vaut " + scrollTops.length);

                // Finds the first category whose next bound lies beyond scrollY, which is the
                // category showing at the top. For example, with scrollTops {0, 800, 1600, 1900},
                // scrollY 900 picks i = 1, while scrollY 1900 or more matches nothing and changes
                // nothing.
                for (int i = 0; i < scrollTops.length - 1; i++) {
                    //On verifie que scrollY est compris entre les tops de ce numero et du suivant
                    if (scrollY < scrollTops[i + 1]) {
                        //la destination programmee est atteinte, je la reinitialise pour eviter le bug
                        if (destination != -1) {
                            // While a clicked destination is pending, the categories passed on the
                            // way are skipped. Reaching the destination clears it, and normal
                            // syncing resumes.
                            Log.d("scrollAnalyse", "destination vaut " + destination);
                            if (destination == i) {
                                destination = -1;
                            } else {
                                return;
                            }
                        }
                        // ignore is set only when select() will actually change the tab and so
                        // fire onTabSelected, which then consumes the flag.
                        if (tabLayout.getSelectedTabPosition() != i) {
                            ignore = true;
                            tabLayout.getTabAt(i).select();
                        }
                        return;
                    }
                }
            }
        };
        backCardScroll.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    /**
     * back may be null. In that case the previous thumbnail is still unmarked and the id is still
     * saved, but currentBack keeps pointing at the old view.
     */
    public void selectBackCard(String backID, ThumbnailBackCard back) {
        if (currentBack != null)
            currentBack.select(false);

        if (back != null) {
            back.select(true);
            currentBack = back;
        }

        selectElement(backID, DesignType.CARD_BACK);
        Log.d("unlocked_card_name", "Card saved " + backID);
    }

    //region Card Front tab


    private ThumbnailFrontCard createFrontButton(final String frontID, int typeNumber) {
        // The thumbnail gets one of four letters for typeNumber 0 to 3; any other number keeps
        // "c". The fill loop passes i % 4, so the letters repeat every four cards, and index 5
        // gets "d".
        String type = "c";

        //Je calcule la type a partir du numero de colonne (le typeNumber)
        switch (typeNumber) {
            case 0:
                type = "c";
                break;
            case 1:
                type = "d";
                break;
            case 2:
                type = "h";
                break;
            case 3:
                type = "s";
                break;
        }

        //On cree finalement l'icon
        ThumbnailFrontCard front = new ThumbnailFrontCard(context, frontID, type);


        // The listener hands over the clicked view itself, which selectFrontCard marks.
        front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFrontCard(frontID, (ThumbnailFrontCard) v);
            }
        });

        return front;
    }

    /**
     * Unlike selectBackCard, this needs a non-null front, which it marks unconditionally.
     */
    public void selectFrontCard(String frontID, ThumbnailFrontCard front) {
        if (currentFront != null)
            currentFront.select(false);


        front.select(true);
        currentFront = front;

        selectElement(frontID, DesignType.CARD_FRONT);
    }

    private void fillFrontCardScrollview(ScrollView scrollView) {
        final LinearLayout scrollInner = (LinearLayout) scrollView.findViewById(R.id.appearance_content_scrollview_inner);
        // The ids are the dictionary's card fronts followed by any unlocked front rewards of the
        // day.
        final String[] frontsIds = updateTabID(AppearanceDictionnary.getAvailableElementsForType(DesignType.CARD_FRONT), "hasFront", null);
        GiftManager.hasRewardDaily(context, "hasFront");
        Log.d("UnlockedRewards", "nbFrontIds: " + frontsIds.length);
        final List<ThumbnailFrontCard> buttons = new ArrayList<>();
        final List<LinearLayout> lignes = new ArrayList<>();
        // Two cards per row, so ceil(n / 2) rows; 5 cards give 3 rows and 0 cards give none.
        int nbLignesEntieres = (int) Math.ceil((float) frontsIds.length / 2.0f);

        for (int i = 0; i < frontsIds.length; ++i) {
            final ThumbnailFrontCard temp = createFrontButton(frontsIds[i], i % 4);
            buttons.add(temp);
        }

        int marginVertical = (int) Tools.convertDpToPixel(8, context);
        LinearLayout.LayoutParams blanc_param = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams ligne_param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ligne_param.gravity = Gravity.CENTER;
        for (int j = 0; j < nbLignesEntieres; j++) {
            LinearLayout ligne = new LinearLayout(context);
            ligne.setOrientation(LinearLayout.HORIZONTAL);
            ligne.setPadding(0, marginVertical, 0, marginVertical);
            ligne.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // A full row is spacer, card, spacer, card, spacer. Its three weight-1 spacers fill
            // weightSum 3 and share the space beside the two cards.
            ligne.setWeightSum(3);
            ligne.setLayoutParams(ligne_param);
            lignes.add(ligne);
        }

        for (int i = 0; i < buttons.size(); i++) {
            // Card i goes into row i / 2. Even indices open their row with a leading spacer, and
            // every card is followed by a spacer.
            if (i % 2 == 0) {
                final View blanc = new View(context);
                blanc.setLayoutParams(blanc_param);
                lignes.get(i / 2).addView(blanc);
            }
            lignes.get(i / 2).addView(buttons.get(i));

            final View blanc = new View(context);
            blanc.setLayoutParams(blanc_param);
            lignes.get(i / 2).addView(blanc);

        }
        // With an odd count, the last row holds one card. An invisible copy of the last id between
        // two spacers fills the second slot, so the lone card sits where it would in a full row.
        // For example, 5 cards put card 4 and the copy in row 2. The copy's typeNumber is
        // frontsIds.length - 1, which falls back to "c" when above 3.
        if (buttons.size() % 2 != 0) {
            //Je cree une carte fantome invisible pour completer la derniere ligne

            View blanc = new View(context);
            blanc.setLayoutParams(blanc_param);
            lignes.get(buttons.size() / 2).addView(blanc);

            ThumbnailFrontCard t = createFrontButton(frontsIds[frontsIds.length - 1], frontsIds.length - 1);
            t.setVisibility(View.INVISIBLE);
            lignes.get(buttons.size() / 2).addView(t);

            blanc = new View(context);
            blanc.setLayoutParams(blanc_param);
            lignes.get(buttons.size() / 2).addView(blanc);
        }

        // Rows are added to the scroll content only once all are filled, followed by the daily
        // block with its separator.
        for (int i = 0; i < lignes.size(); i++) {
            scrollInner.addView(lignes.get(i));
        }

        setDailyButton(true, scrollInner);
    }

//-------------------------------------------------------------------------------------------------

    //region Background tab

    public void selectColor(String colorID, ThumbnailColor color) {
        if (currentColor != null)
            currentColor.select(false);

        // color must be non-null; it is marked before the id is saved.
        color.select(true);
        currentColor = color;

        selectElement(colorID, DesignType.BACKGROUND_COLOR);
    }

    private ThumbnailColor createColorButton(final String colorID) {
        // The lock state comes from the dictionary for each color id.
        ThumbnailColor color = new ThumbnailColor(context, colorID,
                AppearanceDictionnary.isLocked(DesignType.BACKGROUND_COLOR, colorID));

        color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColor(colorID, (ThumbnailColor) v);
            }
        });
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) Tools.convertDpToPixel(2, context);
        params.rightMargin = (int) Tools.convertDpToDoublePixel(2, context);
        color.setLayoutParams(params);


        return color;
    }

    /**
     * The pattern layout holds both lists. Colors are filled first, then patterns, and only the
     * pattern list gets the daily-challenge block.
     */
    private void fillBackgroundScrolls(LinearLayout view) {
        final LinearLayout colorList = (LinearLayout) view.findViewById(R.id.appearance_content_scrollview_color_inner);
        LinearLayout patternList = (LinearLayout) view.findViewById(R.id.appearance_content_scrollview_pattern_inner);
        fillBackgroundColorScroll(colorList);
        fillBackgroundPatternScroll(patternList);

        Typeface rudaBold = CustomFontsLoader.getTypeFace(context,
                CustomFontsLoader.CustomFont.RUDA_BOLD);

        // The first child of the subtitle layout is taken as its label.
        TextView pattern_title = (TextView) ((RelativeLayout) view.findViewById(
                R.id.appearance_tab_subtitle)).getChildAt(0);
        pattern_title.setTypeface(rudaBold);
    }

    private void fillBackgroundColorScroll(LinearLayout colorList) {
        // Each color adds one thumbnail to a single list in id order, with no grid padding.
        final String[] colorsIds = updateTabID(AppearanceDictionnary.getAvailableElementsForType(DesignType.BACKGROUND_COLOR), "hasColor", null);
        for (int i = 0; i < colorsIds.length; ++i) {
            colorList.addView(createColorButton(colorsIds[i]));
        }
    }

    public void selectPattern(String patternID, ThumbnailPattern pattern) {
        if (currentPattern != null)
            currentPattern.select(false);

        // pattern must be non-null; it is marked before the id is saved.
        pattern.select(true);
        currentPattern = pattern;

        selectElement(patternID, DesignType.BACKGROUND_PATTERN);
    }

    private ThumbnailPattern createPatternButton(final String patternID) {
        return createPatternButton(patternID, false);
    }

    /**
     * Ghost buttons get no click listener; they only hold empty slots in a row. They still use the
     * "none" id for their lock lookup and image.
     */
    private ThumbnailPattern createPatternButton(final String patternID, boolean forGhostButton) {
        ThumbnailPattern pattern = new ThumbnailPattern(context, patternID,
                AppearanceDictionnary.isLocked(DesignType.BACKGROUND_PATTERN, patternID));

        if (!forGhostButton)
            pattern.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPattern(patternID, (ThumbnailPattern) v);
                }
            });
        return pattern;

    }

    private void fillBackgroundPatternScroll(LinearLayout patternList) {
        final String[] patternsIds = updateTabID(AppearanceDictionnary.getAvailableElementsForType(DesignType.BACKGROUND_PATTERN), "hasPattern", null);
        final List<ThumbnailPattern> buttons = new ArrayList<>();
        final List<LinearLayout> lignes = new ArrayList<>();
        // Rows are sized for the real buttons, meaning the ids plus the leading "none" button,
        // five per row. For example, 7 ids give 8 buttons and ceil(8 / 5) = 2 rows.
        int nbLignesEntieres = (int) Math.ceil((float) (patternsIds.length + 1) / 5.0f);

        // Index -1 builds the "none" thumbnail first, so it is always the first cell of the first
        // row.
        for (int i = -1; i < patternsIds.length; ++i) {
            final ThumbnailPattern temp;
            if (i < 0) {
                temp = createPatternButton("none");
            } else {
                temp = createPatternButton(patternsIds[i]);
            }
            buttons.add(temp);
        }

        // Pads with invisible buttons up to the next multiple of five, and adds a full 5 when the
        // count already is one. Only rows × 5 buttons are placed below. With 7 ids, 8 buttons get
        // 2 ghosts and all 10 are placed; with 9 ids, 10 buttons get 5 ghosts that are built but
        // never placed.
        int nbBoutonsManquants = 5 - (buttons.size() % 5);
        for (int j = 0; j < nbBoutonsManquants; j++) {
            final ThumbnailPattern fantome = createPatternButton("none", true);
            fantome.setVisibility(View.INVISIBLE);
            buttons.add(fantome);
        }


        int marginVertical = (int) Tools.convertDpToPixel(8, context);
        LinearLayout.LayoutParams blanc_param = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams ligne_param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ligne_param.gravity = Gravity.CENTER;
        for (int j = 0; j < nbLignesEntieres; j++) {
            LinearLayout ligne = new LinearLayout(context);
            ligne.setOrientation(LinearLayout.HORIZONTAL);
            ligne.setPadding(0, marginVertical, 0, marginVertical);
            ligne.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // Each row is an outer spacer, then five groups of spacer, button, spacer, then
            // another outer spacer: twelve weight-1 spacers inside weightSum 14.
            ligne.setWeightSum(14);
            ligne.setLayoutParams(ligne_param);
            lignes.add(ligne);
        }

        for (int j = 0; j < lignes.size(); j++) {
            blanc_param = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            View blanc = new View(context);
            blanc.setLayoutParams(blanc_param);
            lignes.get(j).addView(blanc);
            for (int i = 0; i < 5; i++) {
                blanc = new View(context);
                blanc.setLayoutParams(blanc_param);
                lignes.get(j).addView(blanc);

                // Row j, slot i takes button j * 5 + i, so row 1, slot 2 takes button 7.
                lignes.get(j).addView(buttons.get(j * 5 + i));

                blanc = new View(context);
                blanc.setLayoutParams(blanc_param);
                lignes.get(j).addView(blanc);
            }
            blanc = new View(context);
            blanc.setLayoutParams(blanc_param);
            lignes.get(j).addView(blanc);
        }

        for (int j = 0; j < lignes.size(); j++) {
            patternList.addView(lignes.get(j));
        }

        // The daily block comes after the pattern rows, with a separator, and is the last view in
        // the pattern list.
        setDailyButton(true, patternList);
    }

//-------------------------------------------------------------------------------------------------

    //region Music tab

    public void selectSound(String name, ThumbnailSound sound) {
        // Marks the clicked sound, replaces any playing preview with the new one and saves the
        // choice. sound must be non-null.
        if (currentSound != null)
            currentSound.select(false);

        sound.select(true);
        currentSound = sound;

        // The previous player is stopped and released before a new one is created, so only one
        // preview plays at a time.
        if (this.sound != null) {
            this.sound.stop();
            this.sound.release();
            this.sound = null;
        }

        // An id with no resource path, which shows up here as null, saves the choice without
        // playing anything.
        String path = AppearanceDictionnary.getResource(DesignType.MUSIC, name);
        if (path != null) {
            int resID = Tools.getResId(context, path, "raw");
            // MediaPlayer.create returns an already prepared player for the raw resource, so
            // start() can follow directly.
            this.sound = MediaPlayer.create(context, resID);
            this.sound.start();
        }

        // currentType is MUSIC while this tab is shown, so the choice is saved under MUSIC.
        selectElement(name, currentType);
    }

    private ThumbnailSound createSoundButton(final String soundID) {
        // On regarde si ce son fait partie des sons offerts
        boolean possessed = false;

        // possessed becomes true when soundID matches any gift name in the sound gift list,
        // whether that gift is unlocked or not. It only changes which thumbnail image is picked.
        for (Gift gift : GiftList.soundList) {
            if (gift.getName().equals(soundID))
                possessed = true;
        }

        int buttonResc = Tools.getResId(context,
                AppearanceDictionnary.getThumbnail(DesignType.MUSIC, soundID, possessed), "drawable");
        String buttonName = AppearanceDictionnary.getSoundName(context, soundID);
        ThumbnailSound sound = new ThumbnailSound(context, soundID,
                buttonResc,
                buttonName);

        // The click passes the view so selectSound can mark it.
        sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSound(soundID, (ThumbnailSound) v);
            }
        });

        return sound;
    }

    private void fillMusicScrollview(ScrollView scrollView) {
        final LinearLayout scrollInner = (LinearLayout) scrollView.findViewById(R.id.appearance_content_scrollview_inner);
        final String[] soundsId = updateTabID(AppearanceDictionnary.getAvailableElementsForType(DesignType.MUSIC), "hasSound", null);

        final List<ThumbnailSound> buttons = new ArrayList<>();
        final List<LinearLayout> lignes = new ArrayList<>();
        // Three buttons per row after the leading "none" button. For example, 4 ids give 5 buttons
        // and ceil(5 / 3) = 2 rows.
        int nbLignesEntieres = (int) Math.ceil((float) (soundsId.length + 1) / 3.0f);

        // Index -1 builds the "none" thumbnail first, at the start of the first row.
        for (int i = -1; i < soundsId.length; ++i) {
            final ThumbnailSound temp;
            if (i < 0) {
                temp = createSoundButton("none");
            } else {
                temp = createSoundButton(soundsId[i]);
            }
            buttons.add(temp);
        }

        int marginVertical = (int) Tools.convertDpToPixel(8, context);
        LinearLayout.LayoutParams ligne_param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ligne_param.gravity = Gravity.CENTER;
        for (int j = 0; j < nbLignesEntieres; j++) {
            LinearLayout ligne = new LinearLayout(context);
            ligne.setOrientation(LinearLayout.HORIZONTAL);
            ligne.setPadding(0, marginVertical, 0, marginVertical);
            // weightSum 15 matches a full row: spacer 1, button 3, spacer 2, button 3, spacer 2,
            // button 3, spacer 1. A shorter last row keeps the same sum, so each button stays one
            // fifth of the width and in the same column rather than stretching.
            ligne.setWeightSum(15);
            ligne.setLayoutParams(ligne_param);
            lignes.add(ligne);
        }

        LinearLayout.LayoutParams blanc_param = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // One params object with weight 3 is shared by every sound button.
        LinearLayout.LayoutParams button_param = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 3);

        for (int i = 0; i < buttons.size(); i++) {
            // Slot 0 is preceded by a weight-1 spacer and slot 1 by a weight-2 spacer; slot 2 gets
            // none before it.
            if(i % 3 == 0) {
                View blanc = new View(context);
                blanc_param = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                blanc.setLayoutParams(blanc_param);
                lignes.get(i / 3).addView(blanc);
            } else if(i % 3 == 1) {
                View blanc = new View(context);
                blanc_param = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 2);
                blanc.setLayoutParams(blanc_param);
                lignes.get(i / 3).addView(blanc);
            }
            buttons.get(i).setLayoutParams(button_param);
            lignes.get(i / 3).addView(buttons.get(i));
            // Slot 1 is followed by a weight-2 spacer and slot 2 by a weight-1 spacer, closing the
            // row symmetrically.
            if(i % 3 == 1) {
                View blanc = new View(context);
                blanc_param = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 2);
                blanc.setLayoutParams(blanc_param);
                lignes.get(i / 3).addView(blanc);
            } else if(i % 3 == 2) {
                View blanc = new View(context);
                blanc_param = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                blanc.setLayoutParams(blanc_param);
                lignes.get(i / 3).addView(blanc);
            }
        }

        for (int i = 0; i < lignes.size(); i++) {
            scrollInner.addView(lignes.get(i));
        }

        setDailyButton(true, scrollInner);
    }

//-------------------------------------------------------------------------------------------------

    public void unload() {
        // Drops what the adapter holds: the context, the selected sound and its player, and the
        // scroll starts. After this, a load for a different type would have no context to inflate
        // with.
        context = null;
        currentSound = null;

        if (sound != null) {
            sound.stop();
            // release() frees the player's resources.
            sound.release();
            sound = null;
        }

        scrollTops = null;
    }

    //region Utils

    private void selectElement(String resID, DesignType type) {
        ((AppearanceActivity) context).updateProfile(type, resID);
        ((AppearanceActivity) context).updatePreview(type, resID);
    }

    /**
     * Returns elementIds, extended with unlocked reward gifts of the given kind when
     * GiftManager.hasRewardDaily is true. type selects the gift list; an unrecognised value leaves
     * it empty. With category set, a gift counts only if cardback.xml maps it to that category.
     * Without category, each counted gift is also marked as already given.
     */
    private String[] updateTabID(String[] elementIds, String type, AppearanceDictionnary.CardBackCategory category) {
        //Recuperer liste gifts pour chaque categorie
        String[] array = elementIds;

        // cardback.xml is read on every call, and the id-to-category map in
        // GiftList.listeCategorie is replaced. On an IOException the trace is printed and the
        // previous map stays.
        try {
            GiftList.listeCategorie = new GiftManager(context.getAssets().open("cardback.xml")).getCategoryListe();
        }catch (IOException e){
            e.printStackTrace();
        }
        for(AppearanceDictionnary.CardBackCategory cat : GiftList.listeCategorie.values()) {
            Log.d("listeCollection", cat.toString());
        }

        ArrayList<String> gotRewards = new ArrayList<>();
        List<Gift> gifts = new ArrayList<>();
        switch(type) {
            case "hasCardback":
                gifts = GiftList.cardbackList;
                break;
            case "hasColor":
                gifts = GiftList.colorList;
                break;
            case "hasPattern":
                gifts = GiftList.patternList;
                break;
            case "hasSound":
                gifts = GiftList.soundList;
                break;
            case "hasFront":
                gifts = GiftList.frontList;
                break;
        }

        // There is no check against ids already in elementIds, so a name present in both appears
        // twice.
        if (GiftManager.hasRewardDaily(context, type)) {
            // Only gifts that GiftManager reports as already unlocked are counted.
            for (Gift gift : gifts) {
                if (GiftManager.isAlreadyUnlocked(gift.getName(), context)) {
                    // With a category, gifts that the map doesn't cover are skipped, and the rest
                    // count only when their mapped category equals the one asked for.
                    if (category != null) {
                        if (GiftList.listeCategorie.get(gift.getName()) != null) {
                            Log.d("unlocked_card_name", gift.getName());
                            if (GiftList.listeCategorie.get(gift.getName()).equals(category))
                                gotRewards.add(gift.getName());
                        }
                    } else {
                        gift.setAlreadyGiven(true);
                        gotRewards.add(gift.getName());
                    }
                }
            }
            Log.d("UnlockedRewards", "" + gotRewards.size());

            // Rewards follow the dictionary ids in gift-list order. For example, ids {a, b} with
            // reward {g} return {a, b, g}.
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(array));
            list.addAll(gotRewards);

            Object[] objs = list.toArray();
            // toArray gives an Object[]; copyOf with String[].class turns it into the String[] the
            // callers expect.
            array = Arrays.copyOf(objs, objs.length, String[].class);
            Log.d("UnlockedRewards2", "" + array.length);

        }

        // When there are no rewards for the day, the input array itself is returned unchanged.
        return array;
    }

    /**
     * Maps 1 to 11 to lowercase category keys, alphabetical with "others" last. Any other number,
     * including 0, gives an empty string.
     */
    private String getCategoryName(Context context, int i) {
        switch (i) {
            case 1:
                return "animals";
            case 2:
                return "celebration";
            case 3:
                return "classics";
            case 4:
                return "food";
            case 5:
                return "fun";
            case 6:
                return "holidays";
            case 7:
                return "nature";
            case 8:
                return "retro";
            case 9:
                return "sports";
            case 10:
                return "travel";
            case 11:
                return "others";
            default:
                return "";
        }
    }

    //endregion
}
