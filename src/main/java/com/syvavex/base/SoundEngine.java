/*
 * Plays short game sound effects through one shared instance. The constructor loads every Sound
 * asset into a SoundPool, keeping each pool id in an array indexed by ordinal, and starts a
 * background looper thread. playSound posts the id as a message to that thread, which does the
 * playback. The enabled flag is read from default shared preferences at construction and written
 * back by setSoundEnabled, so it persists.
 */
package com.syvavex.base;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;

import com.zenberel.utils.Log;

public enum SoundEngine {

    INSTANCE;

    /**
     * Each constant pairs an asset path under sound/ with whether a failed load is tolerated.
     */
    public static enum Sound {

        MOVE("28/drop.ogg", false),
        NO_MOVES("28/level.ogg", false),
        SELECT("28/move.ogg", false),
        NOT_SELECTED("warn.ogg", false),

        HINT("28/hint.ogg", false),
        MUTE("mute.ogg", false),
        NEW_LINE("25/level.ogg", true),
        SHUFFLING1("25/shuffling1.ogg", true),
        SHUFFLING2("25/shuffling2.ogg", true),
        SHUFFLING3("25/shuffling3.ogg", true),
        SHUFFLING4("25/shuffling4.ogg", true),
        PYRAMID_FINISH("25/mosaic.ogg", true),

        GAME_FINISH("28/magic.ogg", true),
        ;

        private final String filename;
        private final boolean optional;

        Sound(String filename, boolean optional) {
            this.filename = filename;
            this.optional = optional;
        }

    }

    private SoundPool pool;

    private int soundIds[]; // индексы совпадают с ordinal() соответствующего enum'a
    /**
     * Marker stored for optional sounds that failed to load; playSound throws rather than play
     * such an entry.
     */
    private int SOUND_NOT_LOADED = Integer.MIN_VALUE;

    private Handler soundHandler;
    private HandlerThread soundThread;

    public static SoundEngine getInstance()
    {
        return INSTANCE;
    }

    SoundEngine() {
        pool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
        soundIds = new int[Sound.values().length];
        AssetManager assets = BaseApplication.getInstance().getAssets();
        for (int i=0; i<Sound.values().length; i++) {
            Sound sound = Sound.values()[i];
            // A required sound that cannot be opened or loaded aborts construction with a
            // RuntimeException, while an optional one is logged and marked as not loaded.
            try {
                AssetFileDescriptor fd = assets.openFd("sound/" + sound.filename);
                soundIds[i] = pool.load(fd, 1);
            } catch (Exception e) {
                if (!sound.optional) {
                    throw new RuntimeException("Cannot load sounds", e);
                } else {
                    Log.i("Skipping optional sound " + sound);
                    soundIds[i] = SOUND_NOT_LOADED;
                }
            }
        }
        soundThread = new HandlerThread("sound");
        soundThread.start();
        // Playback runs on the sound thread: the message's what field carries the pool id, played
        // at full volume on both channels, without looping, at normal rate.
        soundHandler = new Handler(soundThread.getLooper()) {
            public void handleMessage(Message msg) {
                pool.play(msg.what, 1.0f, 1.0f, 0, 0, 1.0f);
            }
            ;
        };
        // Defaults to enabled when the preference has never been written.
        soundEnabled = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance()).getBoolean("soundEnabled", true);

    }

    private boolean soundEnabled;

    public void playSound(Sound sound) {
        if (this.soundEnabled) {
            int id = soundIds[sound.ordinal()];
            if (id == SOUND_NOT_LOADED) {
                throw new RuntimeException("Sound " + sound + " was not loaded");
            }
            // Removing any still-queued request for the same id first makes rapid repeated calls
            // for one sound collapse into a single pending play.
            soundHandler.removeMessages(id);
            soundHandler.sendEmptyMessage(id);
        }
    }

    public void playRandomSound(Sound... sounds) {
        // Math.random() is in [0,1), so the index stays within the array; with three sounds, 0.7
        // gives floor(2.1) = 2, the last one.
        playSound(sounds[(int) Math.floor(Math.random() * sounds.length)]);
    }

    public Sound getNewLineSound(int step) {
        // Steps 0 to 3 map onto SHUFFLING1 to SHUFFLING4; any other step yields null.
        switch (step) {
        case 0:
            return Sound.SHUFFLING1;
        case 1:
            return Sound.SHUFFLING2;
        case 2:
            return Sound.SHUFFLING3;
        case 3:
            return Sound.SHUFFLING4;
        default:
            return null;
        }
    }

    public boolean isSoundEnabled() {
        return this.soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
        PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance()).edit().putBoolean("soundEnabled", soundEnabled).commit();
    }
}
