/*
 * Shows one interstitial element fullscreen, as an image or a video, with a close button that a
 * countdown locks for a few seconds. onCreate takes the element from the kit's pending slot, or
 * picks one from the first placement, applies the system UI flags passed by the launcher, and
 * reports show, click and close events to the kit, which acts as its delegate. A video plays on a
 * TextureView once its surface exists, and only if transient audio focus is granted. Focus is
 * given back on close or touch while the video plays, on completion and in onDestroy. A shake
 * opens a debug dialog while resumed, and an orientation change reloads the image for the new
 * orientation.
 */
package com.garsavex.gpcpkit;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class GPCPAdFullscreenActivity extends AppCompatActivity implements ShakeDetector.OnShakeListener {
    private ImageView imageView;
    private TextureView videoView;
    private MediaPlayer mediaPlayer;
    private RelativeLayout closeLayout;
    private TextView countdownText;
    private ImageView closeIcon;
    /**
     * Starts true, so close works until the first layout starts the countdown, which keeps it
     * locked until the countdown ends.
     */
    private boolean closeEnabled = true;
    private CountDownTimer countdown;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioManager audioManager;

    /**
     * The element on screen; it stays null when nothing was picked or the pending element was not
     * an interstitial.
     */
    private PlacementElementInterstitial element;
    /**
     * Set to the kit singleton in onCreate, after the content is loaded; the click and close
     * listeners read it.
     */
    private GPCPElementDelegate delegate;


    /**
     * Null on devices without an accelerometer, which is why onPause and onResume check it.
     */
    private ShakeDetector shakeDetector;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the image is swapped for the new orientation; a playing video is left alone, since
        // displayContent only handles the "image" key.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            loadElementForOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            loadElementForOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SensorManager sensorManager;

        setContentView(R.layout.adview);

        imageView = findViewById(R.id.gpcpkit_adview_imageview);
        videoView = findViewById(R.id.gpcpkit_adview_videoview);
        closeLayout = findViewById(R.id.gpcpkit_adview_close_layout);
        countdownText = findViewById(R.id.gpcpkit_adview_close_countdown_text);
        closeIcon = findViewById(R.id.gpcpkit_adview_close_icon);
        // While the countdown runs closeEnabled is false and taps are ignored. The kit hears of
        // the close before finish, and focus is abandoned here only while the video is still
        // playing; onDestroy abandons it again in any case.
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeEnabled) {
                    delegate.didCloseElement(element);
                    if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                        if (audioManager != null && focusListener != null) {
                            Log.d("RequestAudio", "onCrossclick");
                            int result = audioManager.abandonAudioFocus(focusListener);
                            Log.d("RequestAudio", "isFailed? " + (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED));
                        }
                    }
                    finish();
                }
            }
        });

        // The same listener instance is passed to requestAudioFocus and abandonAudioFocus, which
        // the platform needs to match the release to the request.
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Each change is only logged, and playback is not paused or resumed.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS: {
                        Log.d("RequestAudio", "listener AUDIOFOCUS LOSS");
                        break;
                    }
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                        Log.d("RequestAudio", "listener AUDIOFOCUS LOSS TRANSIENT");
                        break;
                    }
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                        Log.d("RequestAudio", "listener AUDIOFOCUS LOSS TRANSIENT CAN DUCK");
                        break;
                    }
                    case AudioManager.AUDIOFOCUS_GAIN: {
                        Log.d("RequestAudio", "listener AUDIOFOCUS GAIN");
                        break;
                    }
                }
            }
        };
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // The element comes from the first source that applies: one already set on this instance,
        // the element the kit stored in pendingPlacement before launching, or a random pick from
        // the first registered placement. The pending slot is cleared after use so a later launch
        // does not show it again.
        PlacementElement pendingElement;
        if (element != null) {
            loadElementForOrientation(getResources().getConfiguration().orientation);
        } else if ((pendingElement = GPCPKit.shared.pendingPlacement) != null) {
            setFile(pendingElement);
            GPCPKit.shared.pendingPlacement = null;
        } else {
            ArrayList<GPCPPlacement> placements = GPCPKit.getPlacements();
            setFile(placements.get(0));
        }

        // "options" carries the system UI flags read from the launching activity's decor view, so
        // the ad keeps the same fullscreen state.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null && extras.containsKey("options")) {
            setSystemUiVisibilityMode(extras.getInt("options"));
        }

        delegate = GPCPKit.shared;

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.didClickElement(GPCPAdFullscreenActivity.this, element);
            }
        });
        // Only ACTION_DOWN counts as a click; it returns true to consume the gesture, and every
        // other action returns false.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        delegate.didClickElement(GPCPAdFullscreenActivity.this, element);
                        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                            if (audioManager != null && focusListener != null) {
                                Log.d("RequestAudio", "onCrossclick");
                                int result = audioManager.abandonAudioFocus(focusListener);
                                Log.d("RequestAudio", "isFailed? " + (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED));
                            }
                        }
                        return true;
                }
                return false;
            }
        });
        // The detector exists only with an accelerometer; it is started in onResume, which runs
        // after onCreate.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            shakeDetector = new ShakeDetector(this);
        }

        // This runs even with no element; the kit finds no placement for null and does nothing.
        delegate.didShowElement(element);
        // The countdown starts on the first layout pass, and the listener removes itself so later
        // layouts do not restart it. Below Jelly Bean only the older removal method exists.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                startCountdown();
            }
        });
    }

    /**
     * The video starts only when transient focus is granted; if it is refused the prepared player
     * is never started. Focus is handed back when playback completes.
     */
    private void playAudio() {
        Log.d("RequestAudio", "goes in");
        int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d("RequestAudio", "onCompletion");
                    audioManager.abandonAudioFocus(focusListener);
                }
            });
        }
    }

    /**
     * showImage and playVideo each keep exactly one of the two views visible.
     */
    private void showImage(Bitmap image) {
        imageView.setImageBitmap(image);
        imageView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
    }

    /**
     * The player is built only once the texture's surface exists, because setSurface needs it. Any
     * earlier player is released first so a new surface does not leave two players. prepare runs
     * synchronously in the callback, and any failure is printed while the video view stays visible
     * with nothing playing.
     */
    private void playVideo(final String videoURI) {
        videoView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                try {
                    releaseMediaPlayer();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(videoURI);
                    mediaPlayer.setSurface(new Surface(surface));
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            playAudio();
                        }
                    });
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    System.err.println("Error playing intro video: " + e.getMessage());
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            // The player is released in onDestroy, before the view lets the texture go, so the
            // view may release the texture itself.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * Returns false only when there is no element, otherwise whatever displayContent returns.
     */
    private boolean loadElementForOrientation(int orientation) {
        if (element == null) return false;
        HashMap<String, Object> contentMap = FileManager.buildMediaMap(element, orientation);
        return displayContent(orientation, contentMap);
    }

    /**
     * Returns true for any non-null map, even one with no image; a missing or null image leaves
     * the current view as it is.
     */
    private boolean displayContent(int orientation, HashMap<String, Object> contentMap) {
        if (contentMap == null) return false;
        if (contentMap.containsKey("image")) {
            Bitmap image = (Bitmap) contentMap.get("image");
            if (image != null) {
                showImage(image);
            }
        }
        return true;
    }

    /**
     * Hides the close icon and locks closing while the remaining seconds are shown.
     */
    private void showCountdown() {
        closeIcon.setVisibility(View.GONE);
        countdownText.setVisibility(View.VISIBLE);
        closeEnabled = false;
    }

    /**
     * Swaps the countdown text for the icon and unlocks closing.
     */
    private void showCloseIcon() {
        closeIcon.setVisibility(View.VISIBLE);
        countdownText.setVisibility(View.GONE);
        closeEnabled = true;
    }

    // The close button only becomes usable once the countdown has run out
    private void startCountdown() {
        showCountdown();
        // A 6030 ms timer with 1000 ms ticks: the first tick sees about 6030, so 6030 / 1000 - 1
        // shows 5; later ticks show 4, 3, 2, 1, and the tick near 1030 gives 0 and calls onFinish
        // directly, unlocking close after about five seconds. The 30 ms margin keeps that last
        // tick at least one interval from the end, so it fires; the timer's own onFinish then
        // repeats the same update.
        countdown = new CountDownTimer(6030, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long current = millisUntilFinished / 1000 - 1;
                if (current != 0) {
                    countdownText.setText(Long.toString(current));
                } else {
                    onFinish();
                }
            }

            @Override
            public void onFinish() {
                countdownText.setText("0");
                showCloseIcon();
            }
        }.start();
    }

    /**
     * Does nothing without a player and nulls the field afterwards, so a second call does not stop
     * or release again.
     */
    private void releaseMediaPlayer() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countdown != null) {
            // Cancelling keeps the timer from updating views after the activity is gone.
            countdown.cancel();
        }
        // Leaving with back while the video plays must give the audio focus back too.
        audioManager.abandonAudioFocus(focusListener);
        releaseMediaPlayer();
    }

    @Override
    protected void onPause() {
        // The detector is stopped before super.onPause and restarted after super.onResume, so it
        // only listens while the activity is in front.
        if (shakeDetector != null) {
            shakeDetector.stop();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shakeDetector != null) {
            shakeDetector.start();
        }
    }

    @Override
    public void onShake() {
        String dialogMessageFormat = "<b>Placement #%s</b><br/><b>Type:</b> %s<br/>";
        String dialogMessageFormatAd = "<b>App: </b>%s";
        String dialogMessageFormatIcon = "<b>Icon URL:</b> %s";

        // Debug dialog opened by a shake, about the element shown (none with the bundled
        // background). Only the last path segment of the icon URL is shown, for example
        // ".../x/icon.png" becomes "icon.png".
        if (element == null) {
            return;
        }
        String message = String.format(dialogMessageFormat, element.id, element.type);
        String adMessage = String.format(dialogMessageFormatAd + "<br/>" + dialogMessageFormatIcon
                , element.ad.getStoreId(),
                element.ad.getIconUrl().toString().split("/")[element.ad.getIconUrl().toString().split("/").length - 1]);
        message += adMessage;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("GPCPKit DebugShake©");
        // The message is HTML, so the bold tags and line breaks render in the dialog.
        dialog.setMessage(Html.fromHtml(message));
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Shows the first of the randomly picked elements. Any other non-null result is a video path
     * string; null leaves the views as they are. If nothing is picked, the bundled portrait
     * background is shown and element stays null.
     */
    public void setFile(GPCPPlacement placement) {
        ArrayList<PlacementElement> elements = PlacementManager.instance.pickRandomElements(placement);
        Object data;

        if (elements != null) {
            element = (PlacementElementInterstitial) elements.get(0);
            // Media is loaded for the current orientation; an image shows at once, while a path
            // goes to playVideo, which waits for the texture.
            data = FileManager.loadMedia(element, getResources().getConfiguration().orientation);
            if (data instanceof Bitmap) {
                showImage((Bitmap) data);
            } else if (data != null) {
                playVideo((String) data);
            }
        } else {
            imageView.setImageResource(R.drawable.bg_portrait);
            imageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        }

    }

    /**
     * Used with the kit's pending element. Anything that is not an interstitial is ignored and
     * leaves element and the views untouched; non-Bitmap media is taken as a video path, and null
     * media leaves the views as they are.
     */
    public void setFile(PlacementElement element) {
        if (!(element instanceof PlacementElementInterstitial)) {
            return;
        }

        this.element = (PlacementElementInterstitial) element;
        Object data = FileManager.loadMedia(this.element, getResources().getConfiguration().orientation);

        if (data != null) {
            if (data instanceof Bitmap) {
                showImage((Bitmap) data);
            } else {
                playVideo((String) data);
            }
        }
    }

    /**
     * Applies the given flags unchanged to the decor view and returns that view.
     */
    protected View setSystemUiVisibilityMode(int visibilityMode) {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(visibilityMode);

        return decorView;
    }
}
