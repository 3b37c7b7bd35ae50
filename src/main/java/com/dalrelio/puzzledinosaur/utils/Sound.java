package com.dalrelio.puzzledinosaur.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/**
 * The short sounds of the app, kept in one SoundPool by name. They play only while
 * MusicManager.isSoundEnable().
 */
public class Sound {
    private static final int MAX_STREAMS = 4;
    private static SoundPool soundPool;
    private static final Map<String, Integer> map = new HashMap<>();

    public static void enableSoundPool() {
        // The old pool is released, since the map is filled again with ids of the new one.
        if (soundPool != null) soundPool.release();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder().setMaxStreams(MAX_STREAMS).setAudioAttributes(attributes).build();
    }

    public static Map<String, Integer> getMap() {
        return map;
    }

    public static int loadSound(int resId, Context context) {
        return soundPool.load(context, resId, 1);
    }

    public static void playSound(Integer id) {
        if (id != null && MusicManager.isSoundEnable()) {
            soundPool.play(id, 1, 1, 1, 0, 1);
        }
    }
}
