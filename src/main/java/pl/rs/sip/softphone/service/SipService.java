/*
 * Hosts the SIP stack as a foreground Android service. onCreate starts the SipServiceBroker, takes
 * the first restored account or creates a placeholder one, and registers the phone-state and
 * deinit receivers. The stack reports registration, calls, media, buddies and instant messages
 * through the CallStateObserver callbacks. Each callback wraps its event in a Message for handler,
 * so handleMessage does the work on the main thread. Static fields such as currentCall, account,
 * accCfg and app carry the shared state. deinit ends everything by killing the process.
 */
package pl.rs.sip.softphone.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

import java.util.ArrayList;

import org.json.JSONObject;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

import pl.rs.sip.softphone.Constant;
import pl.rs.sip.softphone.MainActivity;
import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.call.CallActivity;
import pl.rs.sip.softphone.commons.ConfigManager;
import pl.rs.sip.softphone.commons.SipUriManipulator;
import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.https.HttpsObservableCallableFactory;
import pl.rs.sip.softphone.model.CallStatus;
import pl.rs.sip.softphone.model.HttpMsgAttributes;
import pl.rs.sip.softphone.model.RsAccount;
import pl.rs.sip.softphone.model.RsBuddy;
import pl.rs.sip.softphone.model.RsCall;
import pl.rs.sip.softphone.model.RsIm;
import pl.rs.sip.softphone.model.SnMyNumber;
import pl.rs.sip.softphone.model.interfaces.CallStateObserver;
import pl.rs.sip.softphone.notifications.RsNotificationManager;
import pl.rs.sip.softphone.notifications.ToneGeneratorHelperCallWaiting;
import pl.rs.sip.softphone.observers.MyNumbersObserver;
import pl.rs.sip.softphone.wakelock.SipWakeLock;

public class SipService extends Service implements Handler.Callback, CallStateObserver {
    /**
     * Message.what values. CALL_STATE and MEDIA_STATE are forwarded to CallActivity with the same
     * value.
     */
    private static class Operations {
        static final int INCOMING_IM = 7;
        static final int CALL_STATE = 2;
        static final int MEDIA_STATE = 5;
        static final int CALL_INCOMING = 1;
        static final int REG_STATE = 3;
        static final int BUDDY_STATE = 4;
        static final int BROKER_STATUS = 6;
        static final int CLOSE_APP = 10;
    }

    /**
     * Either the first account restored by the broker or the placeholder created in onCreate; it
     * is null if that creation failed.
     */
    public static RsAccount account = null;
    /**
     * Its SIP auth credentials supply the username and data for the numbers refresh after each
     * incoming IM.
     */
    public static AccountConfig accCfg;
    /**
     * Static, so a service recreated in the same process reuses an already initialised broker;
     * deinit clears it.
     */
    public static SipServiceBroker app;
    /**
     * At most one active SIP call. It is set when an incoming call is accepted (main thread) and
     * cleared when that call disconnects (the SIP stack's thread), hence volatile.
     */
    public static volatile RsCall currentCall = null;
    /**
     * Scanned by FriendlyReminder; this class does not fill it.
     */
    public static ArrayList<SnMyNumber> snMyNumberList = new ArrayList<>();
    private NotificationManager mNotificationManager;
    private DeinitReceiver deinitReceiver;
    private static final String TAG = "SipService";
    /**
     * Latest registration text built in notifyRegState and stored by handleMessage.
     */
    public static String lastRegStatus = "";
    /**
     * True only while the last registration returned 2xx with a non-zero expiration.
     */
    public static boolean isConnected = false;
    public static MyNumbersObserver numbersObserver;
    /**
     * The service is constructed on the main thread, so this handler uses the main looper, and the
     * notify callbacks hand their events over to it.
     */
    private final Handler handler = new Handler(this);
    DatabaseHelper db;
    /**
     * Created in onCreate; handleMessage checks it before taking an incoming SIP call, so a
     * message must not arrive before onCreate.
     */
    private GenericPhoneStateReceiver genericPhoneStateReceiver;

    public SipService() {
    }

    /**
     * Listens for the "pl.rs.deinit.app" broadcast registered in onCreate and shuts the process
     * down through deinit.
     */
    private class DeinitReceiver extends BroadcastReceiver {
        public DeinitReceiver() {
        }

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            deinit();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    /**
     * Unregisters the deinit receiver, lets the broker save the account config and stop the
     * endpoint, then stops the service. super.onDestroy is called directly because onDestroy
     * itself delegates here.
     */
    public void deinit() {
        super.onDestroy();
        SipService.this.unregisterReceiver(deinitReceiver);
        if (app != null) {
            app.deinit();
            app = null;
        }
        stopSelf();
        // Killing the process also resets every static field, so a later start begins with app ==
        // null and a fresh broker.
        Process.killProcess(Process.myPid());
    }

    private static DisposableObserver<JSONObject> getDisposableObserver() {
        return new DisposableObserver<JSONObject>() {
            @Override
            public void onNext(JSONObject msg) {
                try {
                    if (msg == null) {
                        throw new Exception("json obj is null");
                    }
                    if (msg.has(HttpMsgAttributes.RETURN_CODE)) {
                        msg.getInt(HttpMsgAttributes.RETURN_CODE);
                    }
                } catch (Exception exception) {

                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }

    /**
     * Returns true for every what value it handles and false for the rest, including BUDDY_STATE,
     * which has no case here.
     */
    @Override
    public boolean handleMessage(Message m) {
        Timber.d("Sip service message.");
        Message newMsg;
        switch (m.what) {
            case Operations.CALL_INCOMING:
                RsCall call = (RsCall) m.obj;
                CallOpParam prm = new CallOpParam();
                // An incoming SIP call is taken only when no SIP call is active and the cellular
                // line is idle; a ringing or off-hook cellular call makes it busy.
                if (currentCall == null && genericPhoneStateReceiver.getPhoneState() == TelephonyManager.CALL_STATE_IDLE) {
                    prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
                    try {
                        call.answer(prm);
                    } catch (Exception e) {
                        // e.g. the caller has already hung up: the call is not taken
                        return true;
                    }
                    // currentCall is set only after answer succeeds, so notifyCallState ignores
                    // calls that were never taken.
                    currentCall = call;
                    showCallActivity();
                    return true;
                }
                // Busy: reject the new call and mark its record as rejected
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
                new Thread(new ToneGeneratorHelperCallWaiting()).start();
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("call_status", CallStatus.getValue(CallStatus.REJECTED));
                    // getInfo can throw once the native call is gone; the catch lets the hangup
                    // below still run.
                    String extension = SipUriManipulator.extractExtension(call.getInfo().getRemoteContact());
                    cv.put("extension", extension);
                    db.updateToCallRecords(call.getCdrId(), cv);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    call.hangup(prm);
                } catch (Exception e) {
                }
                // Frees the native call object; this call was never stored in currentCall.
                call.delete();
                return true;
            case Operations.CALL_STATE:
                CallInfo info = (CallInfo) m.obj;
                // If CallActivity has no handler, the state is dropped. info may be null when
                // getInfo failed in notifyCallState.
                if (CallActivity.handler_ != null) {
                    newMsg = Message.obtain(CallActivity.handler_, Operations.CALL_STATE, info);
                    newMsg.sendToTarget();
                }
                return true;
            case Operations.MEDIA_STATE:
                if (CallActivity.handler_ != null) {
                    newMsg = Message.obtain(CallActivity.handler_, Operations.MEDIA_STATE, null);
                    newMsg.sendToTarget();
                }
                return true;
            case Operations.REG_STATE:
                String msg_str = (String) m.obj;
                lastRegStatus = msg_str;
                Timber.d("REG_STATE: %s", msg_str);
                return true;
            case Operations.BROKER_STATUS:
                Timber.d("BROKER_STATUS %s", m.obj);
                // m.obj is the Boolean computed in notifyRegState.
                isConnected = (Boolean) m.obj;
                if (MainActivity.activity != null) {
                    MainActivity.activity.updateConnectivityState(isConnected);
                }
                return true;
            case Operations.CLOSE_APP:
                Timber.d("CLOSE_APP");
                SipService.this.deinit();
                return true;
            case Operations.INCOMING_IM:
                RsIm rsIm = (RsIm) m.obj;
                Timber.d("im %s", rsIm);
                if (MainActivity.activity != null) {
                    MainActivity.activity.updateNewMessagesIndicator();
                }
                // The first credential's username and data drive the numbers refresh. The HTTPS
                // call runs on an io thread, and numbersObserver gets the result on the main
                // thread.
                AuthCredInfoVector accList = getUserCredentials();
                // Before any config exists, getUserCredentials gives an empty vector, so the
                // refresh is skipped.
                if (accList.size() > 0) {
                    HttpsObservableCallableFactory.createRefreshNumbersObservableCallable(accList.get(0).getUsername(), accList.get(0).getData(), this)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(numbersObserver);
                }
                RsNotificationManager.showIMNotification(this);
                RsNotificationManager.signalIM(this);
                return true;
        }
        return false;
    }

    /**
     * Synchronized on the class. Returns an empty vector instead of null when there is no config
     * or SIP config, so callers can test size.
     */
    public static synchronized AuthCredInfoVector getUserCredentials() {
        if (accCfg == null || accCfg.getSipConfig() == null)
            return new AuthCredInfoVector();
        return accCfg.getSipConfig().getAuthCreds();
    }

    @Override
    public void notifyRegState(pjsip_status_code code, String reason, int expiration) {
        // An expiration of 0 means the account was unregistered. Any 2xx code counts as success,
        // for example 200 / 100 == 2 but 401 / 100 == 4.
        String msg_str = expiration == 0 ? this.getString(R.string.unreg_text) : this.getString(R.string.reg_text);

        if (code.swigValue() / 100 == 2)
            msg_str += " " + this.getString(R.string.reg_success);
        else
            msg_str += " " + this.getString(R.string.reg_unsuccess) + reason;

        Message m = Message.obtain(handler, Operations.REG_STATE, msg_str);
        m.sendToTarget();
        // Example: a 200 reply to an unregister (expiration 0) gives success text but
        // broker_status false.
        boolean broker_status = (expiration != 0) && (code.swigValue() / 100 == 2);

        // Posted after REG_STATE, so the text is stored before connectivity is updated.
        m = Message.obtain(handler, Operations.BROKER_STATUS, broker_status);
        m.sendToTarget();
    }

    @Override
    public void notifyIncomingCall(RsCall call) {
        Message m = Message.obtain(handler, Operations.CALL_INCOMING, call);
        m.sendToTarget();
    }

    @Override
    public void notifyCallState(RsCall call) {

        // Events for any call other than currentCall, including calls rejected as busy, are
        // dropped.
        if (currentCall == null || call.getId() != currentCall.getId())
            return;

        CallInfo ci = null;
        try {
            ci = call.getInfo();
        } catch (Exception e) {
        }
        Message m = Message.obtain(handler, Operations.CALL_STATE, ci);
        m.sendToTarget();
        // On disconnect, the record is marked read and given the remote extension, and an outgoing
        // (UAC) call's type becomes outgoing_vm. currentCall is cleared after the catch, so it is
        // cleared even if the update throws.
        if (ci != null && ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            try {
                ContentValues cv = new ContentValues();
                if (currentCall.getInfo().getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
                    cv.put("cdr_type", "outgoing_vm");
                }
                cv.put("is_read", 1);
                String extension = SipUriManipulator.extractExtension(call.getInfo().getRemoteContact());
                cv.put("extension", extension);
                db.updateToCallRecords(call.getCdrId(), cv);
                if (MainActivity.activity != null) {
                    MainActivity.activity.updateNewMessagesIndicator();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentCall = null;
        }
    }

    @Override
    public void notifyBuddyState(RsBuddy buddy) {
        Message m = Message.obtain(handler, Operations.BUDDY_STATE, buddy);
        m.sendToTarget();
    }

    @Override
    public void notifyIncomingIM(RsIm rsIm) {
        Message m = Message.obtain(handler, Operations.INCOMING_IM, rsIm);
        m.sendToTarget();
    }

    @Override
    public void notifyCallMediaState(RsCall call) {
        Message m = Message.obtain(handler, Operations.MEDIA_STATE, null);
        m.sendToTarget();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("Sip service created.");
        db = DatabaseHelper.getInstance(this);
        SipWakeLock.getInstance(getApplicationContext()).acquire(this);
        // app survives in the static field across service recreations within one process, so init
        // runs once per process.
        if (app == null) {
            app = new SipServiceBroker();
            app.init(this, getFilesDir().getAbsolutePath(), getApplicationContext());
        }
        // With no restored account, a placeholder sip:localhost account is created with ICE,
        // automatic video and mandatory SRTP.
        if (app.accList.size() == 0) {
            accCfg = new AccountConfig();
            accCfg.setIdUri("sip:localhost");
            accCfg.getNatConfig().setIceEnabled(true);
            accCfg.getVideoConfig().setAutoTransmitOutgoing(true);
            accCfg.getVideoConfig().setAutoShowIncoming(true);
            accCfg.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY);
            accCfg.getRegConfig().setRetryIntervalSec(Constant.SIP_SERVICE_RETRY_INTERVAL);
            account = app.addAcc(accCfg, this);
        } else {
            account = app.accList.get(0);
            accCfg = account.cfg;
        }

        // Must be registered before handleMessage runs, because CALL_INCOMING calls getPhoneState
        // on it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        genericPhoneStateReceiver = new GenericPhoneStateReceiver();
        registerReceiver(genericPhoneStateReceiver,intentFilter);

        ConfigManager.configureAccount(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("pl.rs.deinit.app");
        deinitReceiver = new DeinitReceiver();
        registerReceiver(deinitReceiver, filter);
        db.deleteOldRecords();
        if (MainActivity.activity != null) {
            MainActivity.activity.updateNewMessagesIndicator();
        }
        // Messages posted during onCreate run only after it returns, since they share the main
        // thread, so numbersObserver is set before any INCOMING_IM is handled.
        numbersObserver = new MyNumbersObserver(this);
    }

    /**
     * From Android 6 on, a missing microphone permission shows a toast and CallActivity is not
     * opened, while currentCall stays set.
     */
    private void showCallActivity() {
        Intent i;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean micPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (!micPerm) {
                Toast.makeText(this, R.string.priv_no_mic, Toast.LENGTH_LONG).show();
                return;
            }
            i = new Intent(getBaseContext(), CallActivity.class);
        } else {
            i = new Intent(getBaseContext(), CallActivity.class);
        }
        // NEW_TASK is needed to start an activity from a service context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(i);
    }

    @Override
    public void onDestroy() {
        this.deinit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start creates the channel and posts the foreground notification; tapping the
        // notification opens MainActivity.
        String CHANNEL_ID = "pl.rs.notification";
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "2nr";
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        long when = System.currentTimeMillis();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) when, notificationIntent, 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(getString(R.string.sip_service_bringtofront_text));
        mBuilder.setOngoing(true);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_stat_2nr : R.mipmap.ic_launcher);
        // Running in the foreground with SIP_SERVICE_NOTIFICATION_ID keeps the service alive. START_STICKY asks the
        // system to recreate it after it is killed.
        startForeground(Constant.SIP_SERVICE_NOTIFICATION_ID, mBuilder.build());

        return START_STICKY;
    }
}
