/*
 * Shows a full-screen interstitial ad: an image or video, the promoted app's icon, title, star
 * rating and review count, plus a download button and a close control that unlocks after a
 * countdown. onCreate reads the intent extras and builds the views. onResume then picks the
 * element (restored, pending or from the first placement) and either slides the layout up before
 * starting a 5030 ms countdown or starts a 7030 ms one at once. Clicks, closes and the end of the
 * slide are reported to the delegate taken from GPCPKit.shared. When the activity is recreated,
 * the element passes through a static field, while the video position and remaining close time go
 * through the saved-state bundle.
 */
package com.garsavex.gpcpkit;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The constructor of ShakeDetector in onCreate receives this activity, so onShake here is the
 * listener it is given.
 */
public class GPCPAdCustomActivity extends AppCompatActivity implements ShakeDetector.OnShakeListener {
    /**
     * The view that the entry animation slides up from below; for an app page it and
     * subGlobalLayout are stretched to fill their parent.
     */
    private RelativeLayout globalLayout;
    private LinearLayout subGlobalLayout;

    // Views
    private ImageView adImage;
    private VideoView videoView;
    private RelativeLayout closeLayout;
    private TextView closeCountdownText;
    private ImageView closeIcon;
    private ImageView iconImage;
    private Button downloadButton;
    private TextView titleText, reviewsText;
    private ImageView star1, star2, star3, star4, star5;

    // Video
    private int seekPosition = -1;
    /**
     * Static, so it outlives the activity instance; it is overwritten each time showVideo runs.
     */
    private static String savedVideoPath;

    // Close
    private boolean closeEnabled = true;
    /**
     * Milliseconds left as of the last tick that displayed a nonzero number; stays -1 until a
     * countdown ticks, and is what onSaveInstanceState stores under "close".
     */
    private long closeTimeLeft = -1L;
    /**
     * Stays null until a countdown starts; onResume treats a non-null timer as "countdown already
     * under way or restored" and does not start another.
     */
    private CountDownTimer closeTimer;

    // Model
    private PlacementElementInterstitial currentElement;
    /**
     * Static hand-off of the element from onSaveInstanceState to onRestoreInstanceState of the
     * recreated instance, which reads it and sets it back to null.
     */
    private static PlacementElementInterstitial savedElement;

    // Delegate
    private GPCPElementDelegate delegate;

    private ShakeDetector shakeDetector;

    /**
     * Set only from the "type" extra in onCreate; it selects the layout and suppresses the entry
     * slide.
     */
    private boolean isAppPage;

    /**
     * True means the next onResume plays the slide instead of starting the countdown directly;
     * onResume and onRestoreInstanceState both clear it.
     */
    private boolean animateIn;

    /**
     * Must run after isAppPage is known, since the layout resource depends on it; onCreate calls
     * it after reading the extras.
     */
    private void initViews() {
        if (isAppPage) {
            setContentView(R.layout.adcustomview_apppage);
        } else {
            setContentView(R.layout.adcustomview);
        }

        this.globalLayout = findViewById(R.id.gpcpkit_custom_adview_global_layout);
        this.subGlobalLayout = findViewById(R.id.gpcpkit_custom_adview_subglobal_layout);
        this.adImage = findViewById(R.id.gpcpkit_custom_adview_image);
        this.videoView = findViewById(R.id.gpcpkit_custom_adview_video);
        this.closeLayout = findViewById(R.id.gpcpkit_custom_adview_close_layout);
        this.closeCountdownText = findViewById(R.id.gpcpkit_custom_adview_close_countdown_text);
        this.closeIcon = findViewById(R.id.gpcpkit_custom_adview_close_icon);
        this.iconImage = findViewById(R.id.gpcpkit_custom_adview_icon);
        this.downloadButton = findViewById(R.id.gpcpkit_custom_adview_download_button);
        AppCompatTextView newGameText = findViewById(R.id.gpcpkit_custom_adview_new_game_by);
        // The font is loaded from the app's assets on each call; only this one text view gets it.
        newGameText.setTypeface(Typeface.createFromAsset(getAssets(), "monsterrat_bold.ttf"));
        this.titleText = findViewById(R.id.gpcpkit_custom_adview_title);
        this.reviewsText = findViewById(R.id.gpcpkit_custom_adview_reviews);
        this.star1 = findViewById(R.id.gpcpkit_custom_adview_star1);
        this.star2 = findViewById(R.id.gpcpkit_custom_adview_star2);
        this.star3 = findViewById(R.id.gpcpkit_custom_adview_star3);
        this.star4 = findViewById(R.id.gpcpkit_custom_adview_star4);
        this.star5 = findViewById(R.id.gpcpkit_custom_adview_star5);

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks during the countdown are ignored; once enabled, the delegate hears of the
                // close before the activity finishes.
                if (closeEnabled) {
                    delegate.didCloseElement(currentElement);
                    GPCPAdCustomActivity.this.finish();
                }
            }
        });

        // The app-page layout replaces whatever sizing the XML gives the two containers with
        // match-parent in both directions.
        if (this.isAppPage) {
            globalLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            subGlobalLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Close is locked first, so the countdown text is visible from the start; ticks arrive every
     * 1000 ms until the given time runs out.
     */
    private void startCloseCountdown(long time) {
        disableClose();
        closeTimer = new CountDownTimer(time, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // CountDownTimer gives milliseconds left, and integer division truncates, so any
                // millisUntilFinished from 5000 to 5999 gives wholeSeconds = 5. With 5030 ms the
                // display reads 4, 3, 2, 1.
                final long wholeSeconds = millisUntilFinished / 1000L;
                final long seconds = wholeSeconds - 1L;
                // When the displayed value would be 0, close is enabled at that tick, about a
                // second before the timer's end. With 5030 ms, the tick at roughly 1030 ms left
                // gives 1 - 1 = 0 and unlocks close.
                if (seconds != 0) {
                    closeTimeLeft = millisUntilFinished;
                    closeCountdownText.setText(Long.toString(seconds));
                } else {onFinish();}
            }
            @Override
            public void onFinish() {
                closeCountdownText.setText("" + 0);
                enableClose();
            }
        }.start();
    }

    /**
     * Image and video share the same slot, so showing one hides the other.
     */
    private void showImage(@NonNull Bitmap image) {
        adImage.setImageBitmap(image);
        adImage.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
    }

    private void showVideo(@NonNull String path) {
        // The controller is attached but hidden, so the video plays with no on-screen playback
        // controls.
        MediaController mediaController = new MediaController(this);
        mediaController.setVisibility(View.GONE);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        adImage.setVisibility(View.GONE);
        videoView.setVideoPath(path);
        // The path is also kept in the static field, alongside starting playback.
        savedVideoPath = path;
        final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                // Playback resumes 50 ms after the seek to the saved position completes; without a
                // saved position, onPrepared starts at once.
                SystemClock.sleep(50L);
                videoView.start();
            }
        };
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Resume from the saved position after a configuration change
                if (seekPosition != -1) {
                    mediaPlayer.seekTo(seekPosition);
                    mediaPlayer.setOnSeekCompleteListener(seekListener);
                } else {
                    videoView.start();
                }
            }
        });
    }

    /**
     * Returns false when there is no element; otherwise the media map built for the current
     * orientation decides what is shown.
     */
    private boolean showCurrentMedia(int orientation) {
        if (this.currentElement == null) {
            return false;
        }
        HashMap<String, Object> media = FileManager.buildMediaMap(this.currentElement, orientation);
        return showMedia(orientation, media);
    }
    /**
     * An "image" entry takes precedence over "video", and the icon and Ad details are applied
     * independently. The result is true for any non-null map, even if nothing in it was displayed.
     */
    private boolean showMedia(int orientation, HashMap<String, Object> media) {
        if (media == null) {
            return false;
        }
        if (media.containsKey("image")) {
            Bitmap bitmap = (Bitmap)media.get("image");
            if (bitmap != null) {
                showImage(bitmap);
            }
        } else if (media.containsKey("video")) {
            String videoPath = (String)media.get("video");
            if (videoPath != null) {
                showVideo(videoPath);
            }
        }
        if (media.containsKey("icon")) {
            Bitmap icon = (Bitmap)media.get("icon");
            if (icon != null) {
                setIcon(icon);
            }
        }
        // The instanceof check keeps a value of another type under "object" from being cast.
        if (media.containsKey("object") && media.get("object") instanceof Ad) {
            Ad ad = (Ad)media.get("object");
            titleText.setText(ad.getTitle());
            setStars(ad.getRating());
            reviewsText.setText(ad.getRatingCount() + "");
        }
        return true;
    }


    /**
     * The slide needs the laid-out height, so the animation is set up inside the first global
     * layout callback rather than immediately.
     */
    private void startEntryAnimation() {
        GPCPLogs.log("Should have an animation");
        this.globalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the slide is built only once; releases before
                // Jelly Bean only have the older method name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    globalLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    globalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                int height = globalLayout.getHeight();
                // The layout is moved off-screen before the animator starts, so it is not drawn at
                // its final position first.
                globalLayout.setTranslationY(height);
                GPCPLogs.log("preparing translation from " + height + " to 0");
                ObjectAnimator anim = ObjectAnimator.ofFloat(globalLayout, "translationY", height, 0);
                anim.setDuration(650L);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());

                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        GPCPLogs.log("starts animation");
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        globalLayout.setTranslationY(0);
                        GPCPLogs.log("ends animation");
                        // This is the only place in this class that reports a shown element, and
                        // it happens only after the slide ends.
                        delegate.didShowElement(currentElement);
                        startCloseCountdown(5030L);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                anim.start();
            }
        });
    }


    private void setIcon(Bitmap bitmap) {
        iconImage.setImageBitmap(bitmap);
    }

    /**
     * Swaps the close icon for the countdown text and makes close clicks no-ops until enableClose
     * runs.
     */
    private void disableClose() {
        closeIcon.setVisibility(View.GONE);
        closeCountdownText.setVisibility(View.VISIBLE);
        closeEnabled = false;
    }
    private void enableClose() {
        closeIcon.setVisibility(View.VISIBLE);
        closeCountdownText.setVisibility(View.GONE);
        closeEnabled = true;
    }

    /******************* L I F E C Y C L E   E V E N T S *******************/

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Reads the intent extras first, because the layout choice in initViews and the animation
        // choice in onResume depend on them.
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("type")) {
                if (bundle.getString("type") != null) {
                    // "app_page" means a full page with no slide. Any other non-null value or a
                    // null value means a slide; a missing "type" key leaves animateIn false.
                    if (bundle.getString("type").equals("app_page")) {
                        this.isAppPage = true;
                        this.animateIn = false;
                    } else {
                        this.animateIn = true;
                    }
                } else {
                    this.animateIn = true;
                }
            }
            if (bundle.containsKey("options")) {
                int options = bundle.getInt("options");
                // The "options" int is applied unchanged as system UI visibility flags on the
                // window's decor view.
                this.setSystemUiVisibilityMode(options);
            }
        }
        initViews();
        SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer shakeDetector stays null, and onPause and onResume skip it.
        if (accelerometer != null) shakeDetector = new ShakeDetector(this);
        // All delegate calls here (show, click, close) go to this shared instance.
        delegate = GPCPKit.shared;
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from touching the views of a destroyed activity.
        if (closeTimer != null) {
            closeTimer.cancel();
        }
        if (videoView != null) {
            videoView.pause();
            videoView.suspend();
            videoView.stopPlayback();
            // Nulling the field lets the null check here skip the video teardown if it is ever
            // reached again.
            videoView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The detector stops while the activity is in the background; onResume restarts it.
        if (shakeDetector != null) {
            shakeDetector.stop();
        }
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate (which may have set animateIn from the intent) and before
        // onResume, so the restored element and animateIn = false are what onResume sees.
        currentElement = savedElement;
        savedElement = null;
        seekPosition = savedInstanceState.getInt("video");
        long timeLeft = savedInstanceState.getLong("close");
        closeTimeLeft = timeLeft;
        animateIn = false;
        // Restarting the countdown here sets closeTimer, so onResume's direct-countdown branch
        // does not start a second one.
        startCloseCountdown(timeLeft);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // After a restore the element is already known, so only its media is redrawn; otherwise an
        // element is chosen now.
        if (currentElement != null) {
            showCurrentMedia(getResources().getConfiguration().orientation);
        } else {
            if (GPCPKit.shared.pendingPlacement != null) {
                setFile(GPCPKit.shared.pendingPlacement);
                GPCPKit.shared.pendingPlacement = null;
            } else {
                // With no pending placement, the first placement of GPCPKit.getPlacements() is
                // used.
                setFile(GPCPKit.getPlacements().get(0));
            }
        }
        // The click listener is reinstalled on every resume; it passes the element current at
        // click time.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.didClickElement(GPCPAdCustomActivity.this, currentElement);
            }
        });
        // App pages never slide, even if animateIn was set.
        if (this.isAppPage) this.animateIn = false;
        if (animateIn) {
            // Close is locked and shows 5 during the slide. The countdown itself starts only when
            // the slide ends. The slide runs on the first resume only.
            animateIn = false;
            disableClose();
            closeCountdownText.setText(5 + "");
            startEntryAnimation();
        } else if (closeTimer == null && closeEnabled) {
            // With no slide, the countdown is longer: 7030 ms displays 6 down to 1. It starts on
            // the first resume only; a later resume leaves a countdown (running, restored or
            // done) or a slide under way alone.
            startCloseCountdown(7030L);
        }
        if (shakeDetector != null) {
            shakeDetector.start();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The element is kept in a static field since it is not stored in the bundle
        savedElement = currentElement;
        // The position saved here becomes seekPosition after a restore; any saved value, including
        // 0, makes onPrepared seek instead of starting directly.
        outState.putInt("video", videoView.getCurrentPosition());
        outState.putLong("close", closeTimeLeft);
        super.onSaveInstanceState(outState);
    }

    /******************* L I F E C Y C L E   E V E N T S *******************/

    /******************* S H A K E   E V E N T   L I S T E N E R *******************/
    @Override
    public void onShake() {
        // With no current element (the fallback image is shown) there is nothing to describe.
        // Only the last path segment of the icon URL is shown, so ".../img/icon.png" appears as
        // "icon.png".
        if (currentElement == null) {
            return;
        }
        // The dialog lists the element's id, type, store id and the last segment of its icon URL,
        // formatted as HTML.
        String content = "<b>Placement #" + currentElement.id + "</b><br/>" +
                "<b>Type:</b> " + currentElement.type + "<br/>" +
                "<b>App: </b>" + currentElement.ad.getStoreId() + "<br/>" +
                "<b>Icon URL:</b> " + currentElement.ad.getIconUrl().toString().split("/")[currentElement.ad.getIconUrl().toString().split("/").length - 1] + "";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("GPCPKit DebugShake\u00A9");
        builder.setMessage(Html.fromHtml(content));
        builder.create().show();
    }
    /******************* S H A K E   E V E N T   L I S T E N E R *******************/

    /******************* P U B L I C   M E T H O D S *******************/
    public void setFile(GPCPPlacement placement) {
        // Only the first of the randomly picked elements is used, and it is cast to the
        // interstitial type.
        ArrayList<PlacementElement> elements = PlacementManager.instance.pickRandomElements(placement);
        if (elements != null) {
            currentElement = (PlacementElementInterstitial)elements.get(0);
            Object imageVideo = FileManager.loadMedia(currentElement, getResources().getConfiguration().orientation);
            // Any other non-null value is a video path string; null (a picture not cached or not
            // decodable) leaves the views as they are.
            if (imageVideo instanceof Bitmap) {
                showImage((Bitmap)imageVideo);
            } else if (imageVideo != null) {
                showVideo((String)imageVideo);
            }
            // The icon is loaded from its local file name derived from the icon URL, not from the
            // media map.
            String path = FileManager.mediaFileName(currentElement.ad.iconUrl, FileManager.FileType.ICON);
            Bitmap bitmap = FileManager.loadBitmap(path);
            iconImage.setImageBitmap(bitmap);
            titleText.setText(currentElement.ad.getTitle());
            setStars(currentElement.ad.getRating());
            reviewsText.setText(currentElement.ad.getRatingCount() + "");
        } else {
            // With no elements picked, the portrait background drawable is shown and the video
            // view is hidden.
            adImage.setImageResource(R.drawable.bg_portrait);
            adImage.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        }
    }

    /**
     * Same display steps as the placement overload, but any element that is not an interstitial is
     * ignored, leaving the views unchanged.
     */
    public void setFile(PlacementElement pe) {
        if (pe instanceof PlacementElementInterstitial) {
            currentElement = (PlacementElementInterstitial)pe;
            Object imageVideo = FileManager.loadMedia(currentElement, getResources().getConfiguration().orientation);
            if (imageVideo instanceof Bitmap) {
                showImage((Bitmap)imageVideo);
            } else if (imageVideo != null) {
                showVideo((String)imageVideo);
            }
            String path = FileManager.mediaFileName(currentElement.ad.iconUrl, FileManager.FileType.ICON);
            Bitmap bitmap = FileManager.loadBitmap(path);
            iconImage.setImageBitmap(bitmap);
            titleText.setText(currentElement.ad.getTitle());
            setStars(currentElement.ad.getRating());
            reviewsText.setText(currentElement.ad.getRatingCount() + "");
        }
    }

    /**
     * Stars are filled from the left: each whole point gives a full star, and a remainder of at
     * least .5 gives a half star next to them. For 3.7, stars 1–3 are full and star 4 is half; 4.5
     * gives four full and a half fifth; only exactly 5 fills star 5. Stars not reached are not
     * touched.
     */
    public void setStars(double rating) {
        if (rating >= 1) {
            star1.setImageResource(R.drawable.star_full);
            if (rating >= 2) {
                star2.setImageResource(R.drawable.star_full);
                if (rating >= 3) {
                    star3.setImageResource(R.drawable.star_full);
                    if (rating >= 4) {
                        star4.setImageResource(R.drawable.star_full);
                        if (rating == 5) {
                            star5.setImageResource(R.drawable.star_full);
                        } else if (rating >= 4.5) {
                            star5.setImageResource(R.drawable.star_half);
                        }
                    } else if (rating >= 3.5) {
                        star4.setImageResource(R.drawable.star_half);
                    }
                } else if (rating >= 2.5) {
                    star3.setImageResource(R.drawable.star_half);
                }
            } else if (rating >= 1.5) {
                star2.setImageResource(R.drawable.star_half);
            }
        } else if (rating >= 0.5) {
            star1.setImageResource(R.drawable.star_half);
        }
    }

    /**
     * Returns the decor view so callers can work further with the same view.
     */
    protected View setSystemUiVisibilityMode(int visibilityMode) {
        View decorView = this.getWindow().getDecorView();
        decorView.setSystemUiVisibility(visibilityMode);
        return decorView;
    }
    /******************* P U B L I C   M E T H O D S *******************/

}
