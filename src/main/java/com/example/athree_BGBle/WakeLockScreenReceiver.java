/*
 * A broadcast receiver that keeps a caller-supplied wake lock held only while the screen is dark.
 * Screen-off acquires it, and screen-on or user-present releases it. Any other action is ignored.
 */
package com.example.athree_BGBle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

// 屏幕关闭时持有wakeLock，屏幕打开或解锁时释放
public class WakeLockScreenReceiver extends BroadcastReceiver {
    private final PowerManager.WakeLock wakeLock;

    public WakeLockScreenReceiver(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // Wake locks count references by default, so a second acquire on a repeated screen-off
            // would need two releases before the lock was freed.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
