/*
 * Shows a dialog announcing a won cosmetic gift (card back, board color, board pattern, card front
 * or sound) with one or three images, a title chosen by gift type, rotating light effects and two
 * actions. A createPopup factory packs the type, drawable resource ids and an optional name into
 * arguments; onCreateDialog unpacks them and picks single or three-gift mode; onCreateView builds
 * the views with the context stored by onAttach. Continue logs an analytics event, runs
 * continueRunnable and cancels the dialog. Try-it-out stores name as the chosen appearance
 * element, saves it, lowers a per-category counter in SharedPreferences, dismisses, then runs
 * tryItOutListener. showImmersive and onStart keep the host's immersive system UI while the dialog
 * is shown.
 */
package com.garsavex.solitaire.popups;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.solitaire.AppearanceActivity;
import com.garsavex.solitaire.LobbyActivity;
import com.garsavex.solitaire.R;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.analytics.FlurryManager;
import com.garsavex.solitaire.appearance.AppearanceDictionnary;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.Tools;

import java.util.HashMap;
import java.util.Map;

/**
 * Build instances through createPopup; onCreateDialog reads arguments that only those factories
 * set.
 */
public class GiftWinPopup extends DialogFragment {

    /**
     * Argument keys; writing ARG_ADDRESS2 is what switches the popup into three-gift mode.
     */
    public static final String ARG_TYPE = "type";
    public static final String ARG_ADDRESS1 = "address1";
    public static final String ARG_ADDRESS2 = "address2";
    public static final String ARG_ADDRESS3 = "address3";
    public static final String ARG_NAME = "name";

    /**
     * Gift categories; changeTitle and the try-it-out switch handle only these five values, and
     * setGiftImage treats any other value like TYPE_SOUND.
     */
    public static final int TYPE_BACK_CARD = 0;
    public static final int TYPE_BOARD_COLOR = 1;
    public static final int TYPE_BOARD_PATTERN = 2;
    public static final int TYPE_FRONT_CARD = 3;
    public static final int TYPE_SOUND = 4;

    /**
     * Drawable id shown in single-gift mode; addresses holds the three ids in three-gift mode, and
     * only the field for the active mode is filled.
     */
    private int address;
    private int[] addresses;
    private int type;
    /**
     * Host captured in onAttach; onCreateView and the image and animation helpers need it, so they
     * only work once the fragment is attached.
     */
    private Context context;
    private boolean isThreeGifts;
    private String name;

    private ImageView mainGift;
    private ImageView secondGift;
    private ImageView thirdGift;
    private TextView title;
    private Button continueButton;

    //Special Gifts
    private TextView plusSignLeft, plusSignRight;
    private ImageView leftGift, rightGift;
    private RelativeLayout leftGiftLayout, rightGiftLayout;

    private Runnable continueRunnable;
    private Runnable tryItOutListener;

    /**
     * Shared by both buttons and rebuilt on every ACTION_DOWN, so it always describes the button
     * most recently pressed.
     */
    private Rect pressedRect; // button bounds plus a margin; moving the finger outside it resets the pressed look

    /**
     * Single gift without a name: bundle.getString then returns null, so the analytics events and
     * the element set by try-it-out get null.
     */
    public static GiftWinPopup createPopup(int type, int gift){
        GiftWinPopup fragment = new GiftWinPopup();

        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putInt(ARG_ADDRESS1, gift);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * name becomes the appearance element that try-it-out selects and the value logged in the
     * analytics events.
     */
    public static GiftWinPopup createPopup(int type, int gift, String name){
        GiftWinPopup fragment = new GiftWinPopup();

        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putInt(ARG_ADDRESS1, gift);
        args.putString(ARG_NAME, name);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns null unless exactly three ids are given (a two-element array yields null), so
     * callers must check before showing; gifts[1] becomes the centre image and the others the side
     * images, and no name is stored.
     */
    public static GiftWinPopup createPopup(int type, int[] gifts){
        if(gifts.length == 3){
            GiftWinPopup fragment = new GiftWinPopup();

            Bundle args = new Bundle();
            args.putInt(ARG_TYPE, type);
            args.putInt(ARG_ADDRESS1, gifts[0]);
            args.putInt(ARG_ADDRESS2, gifts[1]);
            args.putInt(ARG_ADDRESS3, gifts[2]);

            fragment.setArguments(args);

            return fragment;
        }
        else
            return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // Requires arguments from one of the createPopup methods.
        Bundle bundle = getArguments();
        type = bundle.getInt(ARG_TYPE);
        // Only the array factory writes ARG_ADDRESS2, so its presence selects three-gift mode.
        if(bundle.containsKey(ARG_ADDRESS2)){
            isThreeGifts = true;
            addresses = new int[3];
            addresses[0] = bundle.getInt(ARG_ADDRESS1);
            addresses[1] = bundle.getInt(ARG_ADDRESS2);
            addresses[2] = bundle.getInt(ARG_ADDRESS3);
        }
        else{
            isThreeGifts = false;
            address = bundle.getInt(ARG_ADDRESS1);
            name = bundle.getString(ARG_NAME);
        }

        // Logged on every creation; in three-gift mode name is null here.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("display", name);
        FlurryManager.logEvent("gift_won_display", parameters, false);

        Dialog dialog = new Dialog(getActivity());

        // requestFeature has to run before the dialog's content view is set, which DialogFragment
        // does later, so it belongs here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The window starts non-focusable so showing it does not take focus; showImmersive clears
        // the flag after copying the activity's system UI flags.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return dialog;
    }

    /**
     * Use this instead of show() to keep immersive mode: executePendingTransactions makes
     * getDialog() non-null right after show, the activity's visibility flags are copied onto the
     * dialog, and only then is the window made focusable again. With plain show() the window stays
     * non-focusable.
     */
    public void showImmersive(Activity context){
        this.show(context.getFragmentManager(), null);
        getFragmentManager().executePendingTransactions(); // makes the dialog available right away
        getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        LinearLayout textLayout;

        // Not attached here; DialogFragment installs the returned view as the dialog's content.
        View view = inflater.inflate(R.layout.popup_win_gift, container, false );

        Typeface mainTypeFace = CustomFontsLoader.getTypeFace(getActivity(), CustomFontsLoader.CustomFont.RUDA_BLACK);
        Typeface secondTypeFace = CustomFontsLoader.getTypeFace(getActivity(), CustomFontsLoader.CustomFont.RUDA_BOLD);

        // Two light layers spin in opposite directions for as long as the popup is shown.
        view.findViewById(R.id.popup_win_gift_light_movement1).startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotation_clockwise));
        view.findViewById(R.id.popup_win_gift_light_movement2).startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotation_counter_clockwise));

        //Get the references of the views
        mainGift = (ImageView)view.findViewById(R.id.popup_win_gift_image1);
        secondGift = (ImageView)view.findViewById(R.id.popup_win_gift_image2);
        thirdGift = (ImageView)view.findViewById(R.id.popup_win_gift_image3);
        continueButton = (Button)view.findViewById(R.id.popup_won_gift_continue_button);
        continueButton.setTypeface(mainTypeFace);

        plusSignLeft = (TextView)view.findViewById(R.id.popup_win_gift_left_plus);
        plusSignRight = (TextView)view.findViewById(R.id.popup_win_gift_right_plus);
        plusSignLeft.setTypeface(mainTypeFace);
        plusSignRight.setTypeface(mainTypeFace);

        leftGiftLayout = (RelativeLayout)view.findViewById(R.id.popup_win_gift_left_gift_layout);
        rightGiftLayout = (RelativeLayout)view.findViewById(R.id.popup_win_gift_right_gift_layout);
        leftGift = (ImageView)view.findViewById(R.id.popup_win_gift_left_gift);
        rightGift = (ImageView)view.findViewById(R.id.popup_win_gift_right_gift);

        //set the continue button text, underlined
        String continueText = context.getString(R.string.ButtonContinue);
        // The underline span covers the whole label, from 0 to its length.
        SpannableString continueContent = new SpannableString(continueText);
        continueContent.setSpan(new UnderlineSpan(), 0, continueText.length(), 0);
        continueButton.setText(continueContent);
        // Order matters: log, run the caller's continue action, then cancel. setCancelable(false)
        // in onStart blocks only back and outside taps, not this programmatic cancel.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> param = new HashMap<>();
                param.put("continue", name);
                FlurryManager.logEvent("gift_won_click", param, false);
                if(continueRunnable != null)
                    continueRunnable.run();

                getDialog().cancel();
            }
        });

        // The touch listener only changes alpha and returns false, so the click listener above
        // still fires.
        touchButtonListener(continueButton);

        LinearLayout layout = (LinearLayout)view.findViewById(R.id.popup_won_gift_try_button);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> param = new HashMap<>();
                param.put("try", name);
                FlurryManager.logEvent("gift_won_click", param, false);

                // The "newThingCircle" preferences hold per-category counts of unseen new items.
                SharedPreferences checker = context.getSharedPreferences("newThingCircle",Context.MODE_PRIVATE);
                SharedPreferences.Editor checkerEditor = checker.edit();

                LobbyActivity.setIsAlreadyCalled(false);

                // Each known type stores name as the matching element of the app's chosen
                // appearance, saves it through the activity, lowers that category's counter and
                // dismisses; an unknown type changes nothing and leaves the dialog open.
                switch(type){
                    case TYPE_BACK_CARD:
                        ((SolitaireApplication)getActivity().getApplicationContext()).getChosenAppearance().setElement(AppearanceDictionnary.DesignType.CARD_BACK, name);
                        ((SolitaireApplication)getActivity().getApplicationContext()).getChosenAppearance().saveToFile(getActivity());

                        // Counter decrement with a default of 1, so a missing key is written as 0
                        // and a stored 3 becomes 2; commit writes synchronously, so the reread
                        // below sees the new value.
                        checkerEditor.putInt("new_cardback",checker.getInt("new_cardback", 1) - 1) ;
                        checkerEditor.commit();
                        AppearanceActivity.numberNewsInCardback = checker.getInt("new_cardback", 0);
                        Log.d("pastille", "numberNewsInCardback vaut " + AppearanceActivity.numberNewsInCardback);
                        dismiss();
                        break;
                    case TYPE_BOARD_COLOR:
                        ((SolitaireApplication)getActivity().getApplicationContext()).getChosenAppearance().setElement(AppearanceDictionnary.DesignType.BACKGROUND_COLOR, name);
                        ((SolitaireApplication)getActivity().getApplicationContext()).getChosenAppearance().saveToFile(getActivity());

                        // Board color and board pattern share the "new_background" counter.
                        checkerEditor.putInt("new_background",checker.getInt("new_background", 1) - 1) ;
                        checkerEditor.commit();
                        AppearanceActivity.numberNewsInBackground = checker.getInt("new_background", 0);
                        Log.d("pastille", "numberNewsInBackground vaut " + AppearanceActivity.numberNewsInBackground);
                        dismiss();
                        break;
                    case TYPE_BOARD_PATTERN:
                        ((SolitaireApplication)getActivity().getApplicationContext()).getChosenAppearance().setElement(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN, name);
                        ((SolitaireApplication)getActivity().getApplicationContext()).getChosenAppearance().saveToFile(getActivity());

                        checkerEditor.putInt("new_background",checker.getInt("new_background", 1) - 1) ;
                        checkerEditor.commit();
                        AppearanceActivity.numberNewsInBackground = checker.getInt("new_background", 0);
                        Log.d("pastille", "numberNewsInBackground vaut " + AppearanceActivity.numberNewsInBackground);

                        dismiss();
                        break;
                    case TYPE_FRONT_CARD:
                        ((SolitaireApplication)getActivity().getApplicationContext()).getChosenAppearance().setElement(AppearanceDictionnary.DesignType.CARD_FRONT, name);
                        ((SolitaireApplication)getActivity().getApplicationContext()).getChosenAppearance().saveToFile(getActivity());

                        checkerEditor.putInt("new_front",checker.getInt("new_front", 1) - 1) ;
                        checkerEditor.commit();
                        AppearanceActivity.numberNewsInFront = checker.getInt("new_front", 0);
                        Log.d("pastille", "numberNewsInFront vaut " + AppearanceActivity.numberNewsInFront);
                        dismiss();
                        break;
                    case TYPE_SOUND:
                        ((SolitaireApplication)getActivity().getApplicationContext()).getChosenAppearance().setElement(AppearanceDictionnary.DesignType.MUSIC, name);
                        ((SolitaireApplication)getActivity().getApplicationContext()).getChosenAppearance().saveToFile(getActivity());

                        checkerEditor.putInt("new_music",checker.getInt("new_music", 1) - 1) ;
                        checkerEditor.commit();
                        AppearanceActivity.numberNewsInMusic = checker.getInt("new_music", 0);
                        Log.d("pastille", "numberNewsInMusic vaut " + AppearanceActivity.numberNewsInMusic);
                        dismiss();
                        break;
                    default:
                        break;
                }
                // Runs after dismiss and also for an unknown type, since it sits outside the
                // switch.
                if(tryItOutListener != null){
                    tryItOutListener.run();
                }
            }
        });
        touchButtonListener(layout);

        ((TextView)view.findViewById(R.id.popup_won_gift_try_button_label)).setTypeface(secondTypeFace);

        title = (TextView)view.findViewById(R.id.popup_won_gift_title);
        title.setTypeface(mainTypeFace);
        changeTitle(); //set the right title according to the type of gift

        // Three-gift mode and both card types play the small card rotations, which fade in the
        // continue button when they end; other single gifts fade it in at once.
        if(isThreeGifts){
            setGiftsImages(addresses); // set the images of the three gifts
            animateThreeCards();
        }
        else {
            setGiftImage(address);
            if(type == TYPE_BACK_CARD || type == TYPE_FRONT_CARD)
                animateThreeCards(); // animate them so it seems they are moving
            else
                animateContinueButton();
        }

        textLayout = (LinearLayout)view.findViewById(R.id.popup_won_gift_text_layout);
        // Only in portrait, the text block is padded once layout has measured it.
        if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
          // to line up the text layout with the dialog when orientation is portrait
            textLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first stops the padding change, which triggers another
                    // layout pass, from running this again; before Jelly Bean the method had the
                    // older name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        textLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        textLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    float titleSize = title.getMeasuredHeight();
                    float continueSize = Tools.convertDpToPixel(108, getActivity());
                    float layoutSize = textLayout.getMeasuredHeight();

                    // Top padding = half the layout height minus (title height + half of 108 dp).
                    // For example, layout 1000 px, title 100 px, 108 dp = 216 px at density 2: 500
                    // - (100 + 108) = 292 px.
                    textLayout.setPadding(0, (int) (layoutSize / 2 - (titleSize + continueSize / 2)), 0, 0);
                }

            });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * On newer platforms super.onAttach(Context) also calls the Activity overload below; both
     * store the same host.
     */
    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        this.context = activity;
        super.onAttach(activity);
    }

    /**
     * DialogFragment.onStart shows the dialog, so the window settings below are applied after
     * super runs.
     */
    @Override
    public void onStart(){
        super.onStart();

        setSystemUiVisibilityMode();
        getDialog().getWindow().setDimAmount(0.8f);

        getDialog().getWindow().setBackgroundDrawableResource(R.color.empty);
        // The dialog's own cancelable flag: back and outside taps no longer close it, leaving the
        // two buttons as the ways out.
        getDialog().setCancelable(false);
        // Whenever the system bars change, for example when the user reveals them, the immersive
        // flags are set again.
        getDialog().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
            }
        });
    }

    /**
     * Applies sticky immersive full-screen flags to the dialog window and returns its decor view;
     * the callers shown ignore the return value.
     */
    protected View setSystemUiVisibilityMode()
    {
        View decorView = getDialog().getWindow().getDecorView();
        decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        return decorView;
    }

    /**
     * setAnimation schedules the animations instead of starting them at once, so they begin when
     * the views are next drawn. Only the second image's animation has an end listener, so the
     * continue button appears when that rotation finishes.
     */
    public void animateThreeCards(){
        Animation secRot = AnimationUtils.loadAnimation(context, R.anim.small_rotation_clockwise);
        Animation thirRot = AnimationUtils.loadAnimation(context, R.anim.small_rotation_counter_clockwise);

        secRot.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animateContinueButton();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        secondGift.setAnimation(secRot);
        thirdGift.setAnimation(thirRot);
    }

    /**
     * Sets full alpha, then plays a fade from 0 to 1 over 1000 ms.
     */
    public void animateContinueButton(){
        continueButton.setAlpha(1f);
        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(1000);
        continueButton.startAnimation(anim);
    }

    /**
     * Fills the three image slots by type: a card back shows the same image in all three; a card
     * front loads the ace image and finds its king and queen by name; board types add a stroke
     * overlay and hide the third slot; sound and any other type show the image with a circle and a
     * stroke.
     */
    public void setGiftImage(int address){
        if(type == GiftWinPopup.TYPE_BACK_CARD){
            mainGift.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), address));
            secondGift.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), address));
            thirdGift.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), address));
        }
        else if(type == GiftWinPopup.TYPE_FRONT_CARD){
            // Resource ids are turned into names and back: a name containing "_a_" gets "_k_" and
            // "_q_" swapped in, and getIdentifier accepts the full "package:type/entry" name, so
            // the type and package arguments can be null.
            String resName = getResources().getResourceName(address);
            int kingResId = getResources().getIdentifier(resName.replace("_a_", "_k_"), null, null);
            int queenResId = getResources().getIdentifier(resName.replace("_a_", "_q_"), null, null);
            mainGift.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), kingResId));
            secondGift.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), address));
            thirdGift.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), queenResId));

        }
        else if(type == GiftWinPopup.TYPE_BOARD_PATTERN || type  == GiftWinPopup.TYPE_BOARD_COLOR){
            mainGift.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), address));
            secondGift.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.stroke_win_pattern));
            thirdGift.setVisibility(View.GONE);

        }else{
            mainGift.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), address));
            thirdGift.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.stroke_win_sound));
            secondGift.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_sound));
        }
    }

    /**
     * The centre three slots all show addresses[1], the left side shows addresses[0] and the right
     * side addresses[2]; side layouts and plus signs are made visible only in this mode.
     */
    public void setGiftsImages(int[] addresses){
        // we set the images with the list
        plusSignRight.setVisibility(View.VISIBLE);
        plusSignLeft.setVisibility(View.VISIBLE);
        leftGiftLayout.setVisibility(View.VISIBLE);
        rightGiftLayout.setVisibility(View.VISIBLE);

        mainGift.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), addresses[1]));
        secondGift.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), addresses[1]));
        thirdGift.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), addresses[1]));

        leftGift.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), addresses[0]));
        rightGift.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), addresses[2]));
    }

    /**
     * A type outside the five cases keeps the title text from the layout.
     */
    private void changeTitle(){
        switch(type){
            case TYPE_BACK_CARD:
                title.setText(context.getString(R.string.WinGiftCard));
                break;
            case TYPE_BOARD_COLOR:
                title.setText(context.getString(R.string.WinGiftColor));
                break;
            case TYPE_BOARD_PATTERN:
                title.setText(context.getString(R.string.WinGiftPattern));
                break;
            case TYPE_FRONT_CARD:
                title.setText(context.getString(R.string.WinGiftFront));
                break;
            case TYPE_SOUND:
                title.setText(context.getString(R.string.WinGiftSound));
                break;
        }
    }

    /**
     * Must be set before the user taps Continue; it runs just before the dialog is cancelled.
     */
    public void setContinueListener(Runnable r){
        continueRunnable = r;
    }



    /**
     * Gives a pressed look by halving alpha, and drops it when the finger lifts, the gesture is
     * cancelled, or the finger moves out of the touch area.
     */
    private void touchButtonListener(View v){

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction() ;
                switch(action){
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_BUTTON_PRESS:
                        v.setAlpha(0.5f);

                        // create a rectangle which has a size of button plus ~8 dp around
                        pressedRect = new Rect(v.getLeft() - (int)Tools.convertDpToPixel(8, getActivity()), v.getTop() - (int)Tools.convertDpToPixel(8, getActivity()),
                                v.getRight() + (int) Tools.convertDpToPixel(8, getActivity()), v.getBottom() + (int) Tools.convertDpToPixel(8, getActivity()));
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1f);
                        break;

                    case MotionEvent.ACTION_CANCEL :
                    case MotionEvent.ACTION_OUTSIDE :
                    case MotionEvent.ACTION_BUTTON_RELEASE :
                        v.setAlpha(1f);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Touch coordinates are local to the view, so left and top are added to
                        // put them in the parent space. Example: bounds 100,200,300,260 and 8 dp =
                        // 16 px give 84,184,316,276; a move at local x -20 maps to 80, outside, so
                        // alpha returns to 1.
                        if(!pressedRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                            v.setAlpha(1f);
                        break;

                }
                // Returning false leaves the event for the view's own handling, which performs the
                // click.
                return false;
            }
        });
    }

    /**
     * Runs after the try-it-out switch has applied the gift and dismissed the dialog.
     */
    public void setTryItOutListener(Runnable runnable){
        tryItOutListener = runnable;
    }
}
