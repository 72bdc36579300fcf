/*
 * The host's part under Robolectric (not app code): what an Android device does around the app.
 * A fresh process (static fields back to their start values), the manifest's Firebase provider,
 * granted permissions, the HTTPS service replacement, and starting whatever activity or service
 * the app asks the system to start.
 */
package stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.firebase.provider.FirebaseInitProvider;

import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.SipNetwork;
import org.pjsip.pjsua2.TransportConfig;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.rs.sip.softphone.CallDetailsActivity;
import pl.rs.sip.softphone.MainActivity;
import pl.rs.sip.softphone.call.CallActivity;
import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.extra.fonts.FontManager;
import pl.rs.sip.softphone.fragments.MyNumbersFragment;
import pl.rs.sip.softphone.history.HistoryFragment;
import pl.rs.sip.softphone.model.RsEndpoint;
import pl.rs.sip.softphone.notifications.RsNotificationManager;
import pl.rs.sip.softphone.notifications.ToneGeneratorHelper;
import pl.rs.sip.softphone.onboarding.InfoActivity;
import pl.rs.sip.softphone.onboarding.OnboardingActivity;
import pl.rs.sip.softphone.service.SipService;
import pl.rs.sip.softphone.service.SipServiceBroker;
import pl.rs.sip.softphone.wakelock.ProximityWakeLock;
import pl.rs.sip.softphone.wakelock.SipWakeLock;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    public static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    static final Set<Activity> resumed = new HashSet<>();
    static final Set<Activity> stopped = new HashSet<>();
    /** Activities started for a result: who asked, and with which request code. */
    static final Map<Activity, Activity> callers = new HashMap<>();
    static final Map<Activity, Integer> requestCodes = new HashMap<>();

    /** A new process of the app on a device with the service replacement reachable. */
    public static void boot(boolean grantPermissions) throws Exception {
        ActionServer.start();
        freshProcess();
        SipNetwork.reset();
        activities.clear();
        services.clear();
        resumed.clear();
        stopped.clear();
        callers.clear();
        requestCodes.clear();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "pl.rs.sip.softphone.firebaseinitprovider");
        Application device = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(device.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf((TelephonyManager) device.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // the device's default hostname verifier (the JDK's refuses every name): Android's own
        javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
        for (android.net.Uri sound : new android.net.Uri[]{Settings.System.DEFAULT_NOTIFICATION_URI, Settings.System.DEFAULT_RINGTONE_URI}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(device, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        if (grantPermissions) {
            Application app = RuntimeEnvironment.getApplication();
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
    }

    /** Static fields start as a new process has them. */
    static void freshProcess() throws Exception {
        // the old process's receivers die with it
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            receiver.getContext().unregisterReceiver(receiver.getBroadcastReceiver());
        }
        // and so do its ringback threads (a call left ringing when a test ends)
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ToneGeneratorHelper) {
                ((ToneGeneratorHelper) thread).stopRingBack();
            }
        }
        Class<?>[] classes = {SipService.class, SipServiceBroker.class, MainActivity.class, CallActivity.class,
                CallDetailsActivity.class, HistoryFragment.class, MyNumbersFragment.class, DatabaseHelper.class,
                SipWakeLock.class, ProximityWakeLock.class, FontManager.class, RsNotificationManager.class};
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
        SipService.lastRegStatus = "";
        SipService.snMyNumberList = new ArrayList<>();
        SipServiceBroker.sipTpConfig = new TransportConfig();
        if (RsEndpoint.ep != null) {
            RsEndpoint.ep.delete(); // the old process's library goes with it
        }
        RsEndpoint.ep = new Endpoint();
        RsEndpoint.epConfig = new EpConfig();
    }

    /** Launches the app as its launcher icon does. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(intent);
        settle();
        return activities.get(0);
    }

    /**
     * A user's first start: launcher, splash, onboarding closed by its finish button, terms agreed
     * and their screen touched away.
     * Returns the main screen.
     */
    public static MainActivity firstStart() throws Exception {
        launch();
        later(700);
        OnboardingActivity onboarding = current(OnboardingActivity.class);
        if (onboarding != null) {
            onboarding.onFinish(null);
            settle();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            // the terms screen closes on a touch
            current(InfoActivity.class).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            settle();
        }
        return MainActivity.activity;
    }

    /**
     * Runs the main looper and starts what the app asked to start until all is quiet: nothing
     * started and no main-looper work for a while (network replies arrive from io threads).
     */
    public static void settle() throws Exception {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        while (System.currentTimeMillis() < end) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowApp.getNextStartedActivity()) != null) {
                start(next);
                busy = true;
            }
            while ((next = shadowApp.getNextStartedService()) != null) {
                start(next);
                busy = true;
            }
            busy |= closeFinished();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 400) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** Moves the clock on, for delayed posts such as the splash screen's. */
    public static void later(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** The activity on top: the newest one not finishing. */
    static ActivityController<? extends Activity> top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    /**
     * As the system does with finished activities: paused and destroyed, the result handed to the
     * activity that asked for it, and the activity now on top shown again.
     */
    static boolean closeFinished() {
        boolean closed = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity finished = controller.get();
            if (!finished.isFinishing() || finished.isDestroyed()) {
                continue;
            }
            if (resumed.remove(finished)) {
                controller.pause();
            }
            Activity caller = callers.get(finished);
            if (caller != null) {
                shadowOf(caller).callOnActivityResult(requestCodes.get(finished), shadowOf(finished).getResultCode(),
                        shadowOf(finished).getResultIntent());
            }
            if (stopped.add(finished)) {
                controller.stop();
            }
            controller.destroy();
            closed = true;
        }
        ActivityController<? extends Activity> top = top();
        if (top != null && !resumed.contains(top.get())) {
            if (stopped.remove(top.get())) {
                top.restart();
            }
            top.resume();
            resumed.add(top.get());
            closed = true;
        }
        return closed;
    }

    @SuppressWarnings("unchecked")
    static void start(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            return; // an intent for another app (SMS, contacts, chooser): a test reads it itself
        }
        Class<?> c = Class.forName(intent.getComponent().getClassName());
        if (Activity.class.isAssignableFrom(c)) {
            ActivityController<? extends Activity> below = top();
            if (below != null && resumed.remove(below.get())) {
                below.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) c, intent);
            activities.add(controller);
            // started for a result by the activity on top
            ShadowActivity.IntentForResult asked = below == null ? null : shadowOf(below.get()).peekNextStartedActivityForResult();
            if (asked != null && asked.intent.filterEquals(intent)) {
                shadowOf(below.get()).getNextStartedActivityForResult();
                callers.put(controller.get(), below.get());
                requestCodes.put(controller.get(), asked.requestCode);
            }
            // The services an activity starts while it starts are created before its first layout.
            controller.create().start();
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                start(service);
            }
            controller.postCreate(null).resume().visible();
            resumed.add(controller.get());
            if (below != null && stopped.add(below.get())) {
                below.stop();
            }
        } else if (Service.class.isAssignableFrom(c)) {
            ServiceController<? extends Service> controller = services.get(c);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) c, intent).create();
                services.put(c, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** The newest started activity of that class. */
    public static <T extends Activity> T current(Class<T> c) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (c.isInstance(activities.get(i).get())) {
                return c.cast(activities.get(i).get());
            }
        }
        return null;
    }
}
