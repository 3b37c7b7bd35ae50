package com.dalrelio.puzzledinosaur.utils;

import android.app.KeyguardManager;
import android.content.Context;

public class ScreenLockCheck {

    /**
     * Whether the keyguard is showing, so that no music starts behind the lock screen.
     */
    public static boolean isDeviceLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }
}
