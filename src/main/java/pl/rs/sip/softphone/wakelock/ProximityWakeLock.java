package pl.rs.sip.softphone.wakelock;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen off while the proximity sensor is covered (the phone at the ear) during a call.
 */
public class ProximityWakeLock {

    private static ProximityWakeLock instance;
    private final PowerManager.WakeLock wakeLock;

    private ProximityWakeLock(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "softphone:ProximityWakeLock");
    }

    public static synchronized ProximityWakeLock getInstance(Activity activity) {
        if (instance == null) {
            instance = new ProximityWakeLock(activity.getApplicationContext());
        }
        return instance;
    }

    public void acquire() {
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Safe when not held: the call screen releases it on close, also after a call never answered.
     */
    public void release() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
