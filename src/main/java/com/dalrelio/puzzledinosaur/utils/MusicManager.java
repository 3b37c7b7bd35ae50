package com.dalrelio.puzzledinosaur.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.dalrelio.puzzledinosaur.R;

/**
 * The looping background music, shared by all screens. Sound is on at first.
 */
public class MusicManager {
    private static final int[] MUSIC = {R.raw.music};
    private static boolean soundEnable = true;
    private static MediaPlayer player;
    private static int currentMusic = -1;

    public static void setSoundEnable(boolean enable) {
        soundEnable = enable;
    }

    public static boolean isSoundEnable() {
        return soundEnable;
    }

    /**
     * Starts music number {@code music}, or resumes it where it was paused, while sound is enabled.
     */
    public static void start(Context context, int music) {
        if (!soundEnable) return;
        if (player != null && currentMusic == music) {
            if (!player.isPlaying()) player.start();
            return;
        }
        if (player != null) player.release();
        player = MediaPlayer.create(context.getApplicationContext(), MUSIC[music]);
        currentMusic = music;
        if (player == null) return;
        player.setLooping(true);
        player.start();
    }

    public static void pause() {
        if (player != null && player.isPlaying()) player.pause();
    }
}
