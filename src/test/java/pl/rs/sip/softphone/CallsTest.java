/*
 * Drives the softphone's call handling end to end under Robolectric: each test boots through Host,
 * lets SipNetwork place or receive calls, then checks the SIP answers and states it recorded, the
 * call screen's views, the call-history row in the database, and platform state such as wake
 * locks, vibration, audio mode and notifications. Incoming calls are taken or refused with touch
 * flings on the slider. Outgoing calls start from the voicemail notice, the number editor or
 * SipTelephonyHelper. The helpers at the bottom turn gestures, cellular line changes and
 * reservation requests into calls on Host, SipNetwork and ActionServer, and read texts and records
 * back.
 */
package pl.rs.sip.softphone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.SipNetwork;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import pl.rs.sip.softphone.call.CallActivity;
import pl.rs.sip.softphone.call.CountTimeWorker;
import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.https.DialogueRequest;
import pl.rs.sip.softphone.https.HttpClientWorker;
import pl.rs.sip.softphone.https.HttpsObservableCallableFactory;
import pl.rs.sip.softphone.model.SipTelephonyHelper;
import pl.rs.sip.softphone.model.SnMyNumber;
import pl.rs.sip.softphone.notifications.RsNotificationManager;
import pl.rs.sip.softphone.service.SipService;
import stubs.ActionServer;
import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Caller URI used by most incoming calls; the expected extension 500100200 and the shown
     * 500-100-200 both come from its user part.
     */
    private static final String CALLER = "sip:500100200@service.example";
    /**
     * Main activity from the first start, used as the Context for resources, the database
     * singleton and the HTTP requests.
     */
    private MainActivity main;

    /**
     * Runs before every test so each one begins from a fresh boot and first start, with the SIP
     * service already holding its wake lock.
     */
    @Before
    public void start() throws Exception {
        Host.boot(true);
        main = Host.firstStart();
    }

    /**
     * Follows one incoming call from ringing to hangup: the rightward fling answers, the in-call
     * toggles and keypad are used, and the hangup stores the duration and the read flag.
     */
    @Test
    public void incomingCallRingsIsTakenByTheSliderAndEndsWithItsDuration() throws Exception {
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld()); // while the service runs
        assertEquals("softphone:SipService", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
        // Reserved and refreshed before the call arrives, so the number list already holds it and
        // its name can be checked on the call screen.
        String number = reserve("Praca");
        refreshNumbers();

        // The display name and angle brackets around CALLER mean the screen must reduce the peer
        // to its user part; X-Used-Nr names the own number being called.
        SipNetwork.CallRecord net = SipNetwork.find(SipNetwork.incomingCall("\"Jan\" <" + CALLER + ">", "X-Used-Nr: " + number));
        Host.settle();
        // 180 is SIP Ringing, the answer sent while the screen waits for the user.
        assertEquals(180, net.lastAnswer);
        CallActivity screen = Host.current(CallActivity.class);
        long cdr = SipService.currentCall.getCdrId();
        // call_status is 0 while ringing; later checks see 1 once answered and 2 for refused or
        // busy calls.
        assertEquals(0, (int) record(cdr).getAsInteger("call_status"));
        assertEquals("incoming_call", record(cdr).getAsString("cdr_type"));
        assertEquals("500-100-200", text(screen, R.id.textViewPeer));
        // Expected form is groups of 3-3-rest joined by dashes, e.g. 600700800 shows as
        // 600-700-800.
        assertEquals(number.substring(0, 3) + "-" + number.substring(3, 6) + "-" + number.substring(6), text(screen, R.id.textViewUsedNumber));
        assertEquals("Praca", text(screen, R.id.textViewUsedNumberName));
        // The hangup button stays hidden while ringing, so the slider is what acts on the call
        // here.
        assertEquals(View.GONE, screen.findViewById(R.id.btnhangup).getVisibility());
        Vibrator vibrator = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        // A 400-pixel fling to the right answers; the network state is read only after the
        // one-second wait that follows.
        fling(screen.findViewById(R.id.callslider), 400);
        fling(screen.findViewById(R.id.callslider), -400); // a second fling within the second changes nothing
        Host.later(1000);
        // 200 OK and the CONFIRMED state show the call was accepted at the SIP level.
        assertEquals(200, net.lastAnswer);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, net.state);
        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // The in-progress notification must sit on a channel whose importance is not
        // IMPORTANCE_NONE, or it would not be shown.
        String channel = shadowOf(nm).getNotification(RsNotificationManager.NOTIFY_CALL_IN_PROGRESS_ID).getChannelId();
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, nm.getNotificationChannel(channel).getImportance());
        assertEquals(1, (int) record(cdr).getAsInteger("call_status"));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld()); // ProximityWakeLock
        // After answering, the latest wake lock is the proximity one rather than the service's
        // lock checked at the start.
        assertEquals("softphone:ProximityWakeLock", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());

        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // Answering switches audio to MODE_IN_CALL; the speaker and mute toggles are then checked
        // straight on AudioManager.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        screen.findViewById(R.id.tbLoudSpeaker).performClick();
        screen.findViewById(R.id.tbMuteSound).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(audio.isMicrophoneMute());
        screen.findViewById(R.id.tbKeyboard).performClick();
        KeyboardView keypad = screen.findViewById(R.id.keyboardview);
        assertEquals(View.VISIBLE, keypad.getVisibility());
        StringBuilder labels = new StringBuilder();
        // Keys are pressed in layout order; the joined labels must read as a 12-key pad, and the
        // network must have received the same digits as DTMF in that order.
        for (Keyboard.Key key : keypad.getKeyboard().getKeys()) {
            press(keypad, key);
            labels.append(key.label);
        }
        assertEquals("123456789*0#", labels.toString());
        assertEquals(labels.toString(), net.dtmf);

        // Reserved mid-call with no refreshNumbers afterwards, so finding it in numbers() at the
        // end depends on the call screen's own refresh.
        String second = reserve("Dom");
        // Waits until the screen shows 2 s, giving the stored call_duration a lower bound to
        // check.
        waitForTimer(screen, 2);
        screen.findViewById(R.id.btnhangup).performClick();
        Host.settle();
        ContentValues row = record(cdr);
        assertEquals(1, (int) row.getAsInteger("call_status"));
        // Checked with >= because the timer can keep counting between the wait and the click.
        assertTrue(row.getAsInteger("call_duration") >= 2);
        assertEquals(1, (int) row.getAsInteger("is_read"));
        assertEquals("500100200", row.getAsString("extension"));
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, net.state);
        // The hangup releases the proximity lock, and the service drops its current call.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(SipService.currentCall);
        assertTrue(numbers().contains(second)); // numbers refreshed when the screen closed
    }

    /**
     * Three incoming calls from CALLER in a row: one refused by a left fling, one cancelled by the
     * far end while ringing, and one hung up by the far end after answering.
     */
    @Test
    public void sliderLeftRejectsAndARemoteHangupShowsMissedOrEnded() throws Exception {
        SipNetwork.CallRecord refused = SipNetwork.find(SipNetwork.incomingCall(CALLER));
        Host.settle();
        CallActivity screen = Host.current(CallActivity.class);
        long cdr = SipService.currentCall.getCdrId();
        // A leftward fling declines; 603 is SIP Decline.
        fling(screen.findViewById(R.id.callslider), -400);
        Host.later(1000);
        assertEquals(603, refused.lastAnswer);
        assertTrue(screen.isFinishing());
        Host.settle();
        // A refused call is stored with call_status 2 and zero duration.
        assertEquals(2, (int) record(cdr).getAsInteger("call_status"));
        assertEquals(0, (int) record(cdr).getAsInteger("call_duration"));
        assertEquals("500100200", record(cdr).getAsString("extension"));
        assertNull(SipService.currentCall);

        SipNetwork.CallRecord cancelled = SipNetwork.find(SipNetwork.incomingCall(CALLER));
        Host.settle();
        screen = Host.current(CallActivity.class);
        cdr = SipService.currentCall.getCdrId();
        // The far end gives up while it still rings: the screen shows the missed text and the row
        // keeps the ringing status 0 rather than 2.
        SipNetwork.remoteHangup(cancelled.id);
        Host.settle();
        assertEquals(main.getString(R.string.callactivity_text_missed), text(screen, R.id.tvCallTime));
        assertEquals(0, (int) record(cdr).getAsInteger("call_status"));
        // The hangup click closes the screen left showing the missed text before the next call
        // arrives.
        screen.findViewById(R.id.btnhangup).performClick();
        Host.settle();

        SipNetwork.CallRecord talked = SipNetwork.find(SipNetwork.incomingCall(CALLER));
        Host.settle();
        screen = Host.current(CallActivity.class);
        fling(screen.findViewById(R.id.callslider), 400);
        Host.later(1000);
        // A remote hangup after answering shows the ended text instead of the missed one.
        SipNetwork.remoteHangup(talked.id);
        Host.settle();
        assertEquals(main.getString(R.string.callactivity_text_ended), text(screen, R.id.tvCallTime));
        assertNull(SipService.currentCall);
    }

    /**
     * Checks the busy replies: a second call while one rings, and a call while the cellular line
     * is off-hook, get 486; a call cancelled before the service takes it leaves no current call,
     * and once idle again a call rings with 180.
     */
    @Test
    public void busyWhileACallIsActiveOrTheCellularLineIsNotIdle() throws Exception {
        SipNetwork.CallRecord first = SipNetwork.find(SipNetwork.incomingCall(CALLER));
        Host.settle();
        SipNetwork.CallRecord second = SipNetwork.find(SipNetwork.incomingCall("sip:600700800@service.example"));
        Host.settle();
        // 486 is SIP Busy Here; the first call must stay EARLY, untouched by the rejection of the
        // second.
        assertEquals(486, second.lastAnswer);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_EARLY, first.state);
        // The busy call still gets a history row, found by its extension, with the refused status
        // 2.
        Cursor busy = DatabaseHelper.getInstance(main).getHistoryRecordsForExtension("600700800");
        assertTrue(busy.moveToFirst()); // stored with the caller
        assertEquals(2, busy.getInt(busy.getColumnIndex("call_status")));
        busy.close();

        cellular(TelephonyManager.CALL_STATE_RINGING); // ended through ITelephony where the platform lets it
        // The cellular ring leaves the ringing SIP call as it was.
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_EARLY, first.state);
        // The remote hangup plus the hangup click clear the first call, so the next calls meet no
        // active SIP call.
        SipNetwork.remoteHangup(first.id);
        Host.current(CallActivity.class).findViewById(R.id.btnhangup).performClick();
        Host.settle();

        // With the cellular line off-hook the next call is refused busy and no current call is
        // created.
        cellular(TelephonyManager.CALL_STATE_OFFHOOK);
        SipNetwork.CallRecord third = SipNetwork.find(SipNetwork.incomingCall(CALLER));
        Host.settle();
        assertEquals(486, third.lastAnswer);
        assertNull(SipService.currentCall);
        cellular(TelephonyManager.CALL_STATE_IDLE);
        SipNetwork.CallRecord gone = SipNetwork.find(SipNetwork.incomingCall(CALLER));
        SipNetwork.remoteHangup(gone.id); // before the service takes the call
        Host.settle();
        // Cancelling before the service picks the call up must leave no current call behind.
        assertNull(SipService.currentCall);
        SipNetwork.CallRecord fourth = SipNetwork.find(SipNetwork.incomingCall(CALLER));
        Host.settle();
        // With the line idle and no active call, a new call rings again.
        assertEquals(180, fourth.lastAnswer);
    }

    /**
     * Without RECORD_AUDIO an incoming call only produces the no-microphone toast; comparing the
     * size of Host.activities before and after shows no screen was opened.
     */
    @Test
    public void withoutTheMicrophoneTheCallScreenIsNotOpened() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        int opened = Host.activities.size();
        SipNetwork.incomingCall(CALLER);
        Host.settle();
        assertEquals(main.getString(R.string.priv_no_mic), ShadowToast.getTextOfLatestToast());
        assertEquals(opened, Host.activities.size());
    }

    /**
     * A voicemail notice arrives as a SIP MESSAGE with an empty body and X-Msg headers; its call
     * button on the details screen dials out with X-Msg-Id and X-Msg-Ac copied into the outgoing
     * call's headers.
     */
    @Test
    public void voicemailIsCalledFromItsNoticeWithTheMessageHeaders() throws Exception {
        SipNetwork.incomingMessage(CALLER, "text/plain", "", "X-Msg-Type: vm", "X-Msg-Id: 17", "X-Msg-Ac: 4321");
        Host.settle();
        // The usednumber extra selects the history of 500100200, so the list should hold the
        // voicemail notice from CALLER.
        main.startActivityForResult(new Intent(main, CallDetailsActivity.class).putExtra("usednumber", "500100200"), 5567);
        Host.settle();
        ListView list = Host.current(CallDetailsActivity.class).findViewById(R.id.messagesContainer);
        list.getChildAt(0).findViewById(R.id.ibCallVM).performClick();
        Host.settle();

        // calls.get(0) is the first call SipNetwork recorded in this test, here the outgoing
        // voicemail call.
        SipNetwork.CallRecord net = SipNetwork.calls.get(0);
        assertTrue(net.outgoing);
        assertTrue(net.remoteUri.startsWith("<sip:2nr@"));
        assertEquals("4321", net.headers.get("X-Msg-Ac"));
        assertEquals("17", net.headers.get("X-Msg-Id"));
        CallActivity screen = Host.current(CallActivity.class);
        // An outgoing call has no slider or answer hint; the hangup button is shown from the
        // start.
        assertEquals(View.GONE, screen.findViewById(R.id.callslider).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tvTextAnswer).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnhangup).getVisibility());
        Host.later(1000);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, net.state);
        // For the voicemail call the whole mute row is hidden, unlike the greeting recording,
        // where only the mute toggle is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.llMuteSound).getVisibility());

        waitForTimer(screen, 3);
        long cdr = SipService.currentCall.getCdrId();
        screen.findViewById(R.id.btnhangup).performClick();
        Host.settle();
        // The row is typed outgoing_vm and keeps the timed duration.
        assertEquals("outgoing_vm", record(cdr).getAsString("cdr_type"));
        assertTrue(record(cdr).getAsInteger("call_duration") >= 3);
        assertNull(SipService.currentCall);
    }

    /**
     * The record button in the number editor calls the recorder address and passes the own number
     * in X-Used-Nr.
     */
    @Test
    public void greetingIsRecordedFromTheNumberEditor() throws Exception {
        String number = reserve("Praca");
        refreshNumbers();
        // Keeps the last SnMyNumber whose number equals the reserved one; own stays null if none
        // matches.
        SnMyNumber own = null;
        for (SnMyNumber n : SipService.snMyNumberList)
            own = number.equals(n.getMyNumber()) ? n : own;
        main.startActivity(new Intent(main, ReservationDetailActivity.class).putExtra("editnumber", own));
        Host.settle();
        Host.current(ReservationDetailActivity.class).findViewById(R.id.btnVMRecord).performClick();
        Host.settle();

        SipNetwork.CallRecord net = SipNetwork.calls.get(0);
        assertTrue(net.remoteUri.startsWith("<sip:2nrRecorder@"));
        assertEquals(number, net.headers.get("X-Used-Nr"));
        Host.later(1000);
        CallActivity screen = Host.current(CallActivity.class);
        // The peer line shows a fixed label instead of a number for the recording call.
        assertEquals(main.getString(R.string.call_activity_record_vm_number), text(screen, R.id.textViewPeer));
        assertEquals(View.GONE, screen.findViewById(R.id.tbMuteSound).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llMuteSound).getVisibility());
        screen.findViewById(R.id.btnhangup).performClick();
        Host.settle();
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, net.state);
    }

    /**
     * With autoAnswer off the test plays the far end, answering 180, 183 and then 200; the
     * ringback must repeat while ringing and stop after the 200, and the helper's text message
     * must reach the network.
     */
    @Test
    public void placeCallAndSendSmMessageWorkWhenCalled() throws Exception {
        SipNetwork.autoAnswer = false;
        new SipTelephonyHelper().placeCall(main, "500100200");
        Host.settle();
        SipNetwork.CallRecord net = SipNetwork.calls.get(0);
        for (int status : new int[]{180, 183, 200}) { // each provisional answer reports EARLY again
            SipNetwork.remoteAnswer(net.id, status);
            Host.settle();
            if (status == 180) { // the ringback repeats while it rings: 1 s of tone every 2 s
                // 3.5 s of real time covers at least two 2 s ringback cycles, e.g. tones starting
                // at 0 s and 2 s.
                Thread.sleep(3500);
                assertTrue(ringbackTones() >= 2);
            }
        }
        // Count taken after the 200; the 2.5 s wait is longer than one 2 s cycle, so a ringback
        // still running would add a tone.
        int ringbacks = ringbackTones();
        Thread.sleep(2500);
        assertEquals(ringbacks, ringbackTones()); // none after the 200
        assertTrue(net.remoteUri.startsWith("<sip:500100200@"));
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, net.state);
        CallActivity screen = Host.current(CallActivity.class);
        assertEquals("500-100-200", text(screen, R.id.textViewPeer));
        screen.findViewById(R.id.btnhangup).performClick();
        Host.settle();
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, net.state);

        // sendSmMessage must return true, and the message must be addressed to the number's SIP
        // URI with the body unchanged, Polish letters included.
        assertTrue(new SipTelephonyHelper().sendSmMessage(main, "500100200", "Cześć"));
        assertTrue(SipNetwork.sentMessages.get(0).to.startsWith("sip:500100200@"));
        assertEquals("Cześć", SipNetwork.sentMessages.get(0).content);
    }

    /**
     * Zero parts are left out except the seconds, which are always shown, and units run d, g, m,
     * s; e.g. 3725 s = 1 g of 3600 s + 2 m of 60 s + 5 s, and 86400 s gives 1d 0s. getCallTime
     * adds the localized prefix.
     */
    @Test
    public void callTimeText() {
        assertEquals("0s", CountTimeWorker.countDuration(0));
        assertEquals("59s", CountTimeWorker.countDuration(59));
        assertEquals("1m 0s", CountTimeWorker.countDuration(60));
        assertEquals("1g 2m 5s", CountTimeWorker.countDuration(3725));
        assertEquals("1d 1g 1m 1s", CountTimeWorker.countDuration(90061));
        assertEquals("1d 0s", CountTimeWorker.countDuration(86400));
        assertEquals("Czas rozmowy: 1m 1s", CountTimeWorker.getCallTime(main, 61));
    }

    // --- helpers: what the user and the far end do ---

    private static int ringbackTones() {
        // Counts only played tones of the ringback type, so other tone types are ignored.
        int n = 0;
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones())
            n += tone.type() == ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK ? 1 : 0;
        return n;
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * One history row by its CDR id, read from the app's database singleton.
     */
    private ContentValues record(long id) {
        return DatabaseHelper.getInstance(main).getRecord(id);
    }

    /** A finger fling across the slider, dx pixels to the right (negative: to the left). */
    static void fling(View slider, float dx) {
        // Starts at x 20 for a right fling and at 20 - dx for a left one, so both stay at x >= 20:
        // for dx = -400 the down is at 420 and the up lands at 20.
        long t = SystemClock.uptimeMillis();
        float x = dx > 0 ? 20 : 20 - dx;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 40, 0));
        // A move to the midpoint between down and up, 30 ms apart, gives the slider a drag before
        // the release.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x + dx / 2, 40, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, 40, 0));
    }

    /** A tap on one key of the keypad. */
    private static void press(KeyboardView keypad, Keyboard.Key key) {
        long t = SystemClock.uptimeMillis();
        // The key's centre in keyboard coordinates, shifted by the view padding so the touch lands
        // inside that key.
        float x = key.x + key.width / 2f + keypad.getPaddingLeft();
        float y = key.y + key.height / 2f + keypad.getPaddingTop();
        keypad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        keypad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits (on the call's own timer thread) until the screen shows at least this many seconds. */
    private static void waitForTimer(CallActivity screen, int seconds) throws Exception {
        // The expected text comes from the same formatter the screen uses, so the strings compare
        // exactly; after 30 settles the loop gives up silently and the later asserts report the
        // failure.
        String shown = CountTimeWorker.getCallTime(screen, seconds);
        for (int i = 0; i < 30 && !text(screen, R.id.tvCallTime).equals(shown); i++)
            Host.settle();
    }

    /**
     * The broadcast carries no state extra, so the new state must be read from the shadowed
     * TelephonyManager set just before.
     */
    private static void cellular(int state) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        Host.settle();
    }

    private String numbers() {
        // Space-joined list of the service's current own numbers, for simple contains checks.
        StringBuilder all = new StringBuilder();
        for (SnMyNumber n : SipService.snMyNumberList)
            all.append(n.getMyNumber()).append(' ');
        return all.toString();
    }

    private void refreshNumbers() throws Exception {
        AuthCredInfo cred = SipService.getUserCredentials().get(0);
        // The reply goes to SipService.numbersObserver, the observer the service keeps for the
        // number list; the settle lets it update before returning.
        HttpsObservableCallableFactory.createRefreshNumbersObservableCallable(cred.getUsername(), cred.getData(), main)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(SipService.numbersObserver);
        Host.settle();
    }

    /** Reserves a number for this user through the service, as the numbers tab does. */
    private String reserve(String name) throws Exception {
        AuthCredInfo cred = SipService.getUserCredentials().get(0);
        String login = cred.getUsername();
        // Three requests in order: reserve_random_number returns a free msisdn, change_captcha
        // prepares a captcha for it, and create_reservation books it with the captcha ActionServer
        // reports for this login and number.
        String msisdn = ask("reserve_random_number", login, cred.getData()).getString("msisdn");
        ask("change_captcha", login, cred.getData(), "msisdn", msisdn);
        // The reservation covers every day of the week (daymap 1111111) from 00:00 to 23:59.
        JSONObject r = ask("create_reservation", login, cred.getData(), "msisdn", msisdn, "color", "1", "name", name,
                "daymap", "1111111", "from", "00:00", "to", "23:59", "can_adv", "1", "captcha", ActionServer.start().captcha(login, msisdn));
        // Any return_code other than 0 fails the test here.
        assertEquals(0, r.getInt("return_code"));
        return msisdn;
    }

    private JSONObject ask(String action, String login, String password, String... fields) {
        Map<String, String> query = new HashMap<>();
        query.put("action", action);
        query.put("login", login);
        query.put("password", password);
        // Extra fields alternate key and value, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < fields.length; i += 2)
            query.put(fields[i], fields[i + 1]);
        // The JSON reply is returned directly from HttpClientWorker.execute.
        return HttpClientWorker.execute(new DialogueRequest(query), main);
    }
}
