/*
 * Test helpers that reset static app state before launching MainActivity, read private static
 * fields by reflection, and pump the main looper while waiting on a condition.
 */
package com.dalrelio.puzzledinosaur;

import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import com.dalrelio.puzzledinosaur.utils.MusicManager;
import com.dalrelio.puzzledinosaur.utils.Sound;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Starts the app's screens as the app does. The app's own static state lives on between tests in
 * one Robolectric sandbox, so the level screen starts on its first page with sound on each time.
 */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static ActivityController<MainActivity> startMain() {
        // The field is private and static, so it is set by reflection; without this reset a test
        // would open on whatever page an earlier test left.
        setStaticField(MainActivity.class, "positionVP", 0);
        MusicManager.setSoundEnable(true);
        // Every media source reports a one-second duration with no preparation delay, so the app's
        // music player can be created and played.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static boolean soundPlayed(int resId) {
        return shadowOf((SoundPool) staticField(Sound.class, "soundPool")).wasResourcePlayed(resId);
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds; on timeout it returns without failing,
        // leaving the caller's own assertion to fail.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Object staticField(Class<?> owner, String name) {
        try {
            return field(owner, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStaticField(Class<?> owner, String name, Object value) {
        try {
            field(owner, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that class itself, and setAccessible
        // opens private ones.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
