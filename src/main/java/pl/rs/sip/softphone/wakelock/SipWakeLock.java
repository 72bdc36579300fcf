package pl.rs.sip.softphone.wakelock;

import android.app.Service;
import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU running while SipService runs, so the SIP stack can take calls and messages with
 * the screen off. Nothing releases it: SipService ends by killing its process, which drops the
 * lock.
 */
public class SipWakeLock {

    private static SipWakeLock instance;
    private final PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    private SipWakeLock(Context ctx) {
        powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    }

    public static synchronized SipWakeLock getInstance(Context ctx) {
        if (instance == null) {
            instance = new SipWakeLock(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * The lock is tagged with the service holding it, and held once however often the service is
     * created.
     */
    public synchronized void acquire(Service service) {
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "softphone:" + service.getClass().getSimpleName());
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }
}
