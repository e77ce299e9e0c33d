/*
 * Plays short notification sounds from a fixed set of raw resources through one shared SoundPool.
 * load must run before play has any effect. It fills mArrSoundId in the same order as
 * NOTIFY_SOUNDS, so the SOUND_ID_* constants index both arrays, and release drops the pool so a
 * later load builds it again.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.velsadex.slib.R;

public class SNotifySounds {
    private static final boolean DEBUG = false;
    private static final String TAG = "SNotifySounds";

    private static SNotifySounds sNotifySounds = null;
    private SNotifySounds() {
    }

    /**
     * Lazily creates the single shared instance on the first call.
     */
    public static SNotifySounds getInstance() {
        if (sNotifySounds == null) {
            sNotifySounds = new SNotifySounds();
        }
        return sNotifySounds;
    }

    private static final int[] NOTIFY_SOUNDS = new int[] {
            R.raw.adorable,
            R.raw.crash,
            R.raw.ice,
            R.raw.fresh,
            R.raw.ding
    };
    public static final int SOUND_ID_ADORABLE = 0;
    public static final int SOUND_ID_CRASH = 1;
    public static final int SOUND_ID_ICE = 2;
    public static final int SOUND_ID_FRESH = 3;
    public static final int SOUND_ID_DING = 4;
    /**
     * Equals the number of sounds and is one past the last valid id.
     */
    public static final int SOUND_ID_MAX = 5;

    private SoundPool mSoundPool;
    /**
     * Sample ids returned by SoundPool.load, by sound index; they are 0 until load runs.
     */
    private final int[] mArrSoundId = new int[NOTIFY_SOUNDS.length];
    /**
     * Only the most recent stream is kept, so stop halts only the last sound started.
     */
    private int mPlayingStreamId;
    public void load(Context context) {
        // Loads happen once per pool, and a second call while the pool exists does nothing.
        // Loading is asynchronous, and the listener only logs each result when DEBUG is on.
        if (mSoundPool == null) {
            final AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // One stream per sound lets all five play at once.
            mSoundPool = new SoundPool.Builder()
                    .setMaxStreams(NOTIFY_SOUNDS.length)
                    .setAudioAttributes(attr).build();
            int index = 0;
            for (int soundResourceId : NOTIFY_SOUNDS) {
                mArrSoundId[index] = mSoundPool.load(context, soundResourceId, 1);
                index++;
            }
            mSoundPool.setOnLoadCompleteListener((SoundPool soundPool, int sampleId, int status) -> {
                log("sampleId = " + sampleId + ", status = " + status);
            });
        }
    }

    @SuppressWarnings("deprecation")
    private static SoundPool newSoundPoolBeforeL(int maxStreams) {
        return new SoundPool(maxStreams, AudioManager.STREAM_NOTIFICATION, 0);
    }

    public void release() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    public void play(int soundId) {
        play(soundId, 1.0f);
    }

    public void play(int soundId, float volume) {
        // Ids outside 0..4 are ignored.
        if (soundId < 0 || soundId >= NOTIFY_SOUNDS.length) {
            return;
        }
        if (mSoundPool == null) {
            return;
        }
        // Same volume on both channels, priority 0, no loop and normal rate 1.
        mPlayingStreamId = mSoundPool.play(mArrSoundId[soundId], volume, volume, 0, 0, 1);
    }

    public void stop() {
        if (mSoundPool == null) {
            return;
        }
        mSoundPool.stop(mPlayingStreamId);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
