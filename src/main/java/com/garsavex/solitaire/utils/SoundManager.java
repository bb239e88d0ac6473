package com.garsavex.solitaire.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.options.Options;

import java.util.HashMap;

/**
 * SoundManager : Manages all sounds for the game and the music (references if difference of music)
 */

public class SoundManager {

    /**
     * Each constant is mapped to a loaded SoundPool ID in loadSounds, so adding a sound needs both
     * a constant and a matching load call.
     */
    public enum GameSound {
        FLIP,
        UNDO,
        RELOAD,
        HEAP,
        STOCKED,
        JUMP
    }

    /**
     * Public so other code can reach the pool directly; playSound plays all effects through it.
     */
    public SoundPool pool;
    private HashMap<GameSound, Integer> IDs;

    private MediaPlayer music;
    private String musicID;

    /**
     * API 21 and later use the builder with up to 12 simultaneous streams and media usage; older
     * devices use the legacy constructor with 8 streams on the music stream.
     */
    public SoundManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Builds SoundPool according to API level
            pool = new SoundPool.Builder()
                    .setMaxStreams(12)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
        } else {
            pool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        }
    }

    /**
     * Must be called before playSound, because IDs is null until then. SoundPool.load returns an
     * ID at once while decoding goes on in the background, so a sound played right after loading
     * may stay silent.
     */
    public void loadSounds(Context context) {
        IDs = new HashMap<>();

        // Load sounds IDs
        IDs.put(GameSound.FLIP, pool.load(context, R.raw.sound_flip, 1));
        IDs.put(GameSound.UNDO, pool.load(context, R.raw.sound_undo, 1));
        IDs.put(GameSound.RELOAD, pool.load(context, R.raw.sound_reload, 1));
        IDs.put(GameSound.HEAP, pool.load(context, R.raw.sound_heap, 1));
        IDs.put(GameSound.STOCKED, pool.load(context, R.raw.sound_stocked, 1));
        IDs.put(GameSound.JUMP, pool.load(context, R.raw.sound_jump, 1));
    }

    public void playSound(GameSound gameSound) {
        // Sound Options
        if(!Options.isSoundEnabled()) {
            return;
        }

        // Ignores flips played less than 200 ms apart
        if(gameSound == GameSound.FLIP) {
            // lastFlip starts at 0, so the first flip always plays; it updates only when a flip
            // plays, so flips every 150 ms from 1000 ms play at 1000, 1300 and so on.
            if(System.currentTimeMillis() - lastFlip < 200) {
                return;
            } else {
                lastFlip = System.currentTimeMillis();
            }
        }

        // Plays at half volume on both channels, lowest priority, no loop, normal rate.
        pool.play(IDs.get(gameSound), 0.5f, 0.5f, 0, 0, 1);
    }

    private long lastFlip;

    /**
     * With no player a new one is created; the same track as the current one is left untouched, so
     * a paused player stays paused; a different track stops and releases the old player first.
     * MediaPlayer.create returns null on failure, which leaves musicID unset and music null, so
     * the next call tries again.
     */
    public void startMusic(Context context, String trackID) {
        // Avoid interruption
        if(music == null) {
            int resId = Tools.getResId(context, trackID, "raw");
            music = MediaPlayer.create(context, resId);
        } else if(trackID.equals(musicID)) {
            return;
        } else {
            stopMusic();

            int resId = Tools.getResId(context, trackID, "raw");
            music = MediaPlayer.create(context, resId);
        }

        if(music != null) {
            musicID = trackID;

            music.setLooping(true);
            music.start();
        }
    }

    public void pauseMusic() {
        if(music != null) {
            music.pause();
        }
    }

    public void resumeMusic() {
        if(music != null) {
            if(!music.isPlaying()) {
                music.seekTo(music.getCurrentPosition());
                music.start();
            }
        }
    }

    /**
     * Releasing the player frees its native resources, and clearing both fields makes the next
     * startMusic build a fresh player even for the same track.
     */
    public void stopMusic() {
        if(music != null) {
            music.stop();
            music.release();
        }
        music = null;
        musicID = null;
    }
}
