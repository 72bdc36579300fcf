/*
 * Shows the screen for a single SIP call. onCreate builds the ringing layout, reads the current
 * call from SipService and passes its CallInfo to updateCallState, which then receives each later
 * state change posted through the static handler_ as a CALL_STATE message. Before the call is
 * confirmed it drives ringing, vibration or the ringback tone. From confirmation on it swaps to
 * the answered layout, wires the speaker, mute and keypad toggles and starts a CountTimeWorker.
 * Accepting or hanging up records the outcome in the call record row with the call's CDR id, and
 * onDestroy stores the counted duration in that row and requests a refresh of the account numbers.
 */
package pl.rs.sip.softphone.call;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

import pl.rs.sip.softphone.MainActivity;
import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.commons.PhoneNumberFormater;
import pl.rs.sip.softphone.commons.SipUriManipulator;
import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.extra.callslider.CallSlider;
import pl.rs.sip.softphone.extra.callslider.OnCallEventListener;
import pl.rs.sip.softphone.https.HttpsObservableCallableFactory;
import pl.rs.sip.softphone.keyboard.CustomKeyboard;
import pl.rs.sip.softphone.model.CallStatus;
import pl.rs.sip.softphone.model.RsCall;
import pl.rs.sip.softphone.model.SnMyNumber;
import pl.rs.sip.softphone.notifications.RsNotificationManager;
import pl.rs.sip.softphone.notifications.ToneGeneratorHelper;
import pl.rs.sip.softphone.service.SipService;
import pl.rs.sip.softphone.wakelock.ProximityWakeLock;

/**
 * Implements Handler.Callback so the Handler built below routes its messages to handleMessage; the
 * SurfaceHolder and touch callbacks do nothing.
 */
public class CallActivity extends Activity
        implements Handler.Callback,
        SurfaceHolder.Callback,
        View.OnTouchListener {

    /**
     * Set to this activity's handler in onCreate so other code can post call events here; set back
     * to null on hangup and when the call reaches DISCONNECTED.
     */
    public static Handler handler_;
    /**
     * Read from the intent extras in onCreate; being static, they keep the values of the last
     * created screen until the next onCreate overwrites them.
     */
    private static boolean isConsultVm;
    private static boolean isRecordVm;
    /**
     * Most recent CallInfo seen; static so a new screen with no current call can redraw the last
     * known state, and the DISCONNECTED branch reads its final status code.
     */
    private static CallInfo lastCallInfo;
    private static CallActivity callActivity;
    private final Handler handler = new Handler(this);
    /**
     * Silences ringing and vibration when the screen turns off; registered at the end of onCreate
     * and unregistered in onDestroy.
     */
    private final BroadcastReceiver stopSoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                stopCallSignalling();
            }
        }
    };
    private Vibrator vibrator = null;
    /**
     * CDR row id of the call, taken in onCreate; it stays -1 when there was no current call, and
     * onDestroy writes the duration against it either way.
     */
    long call_id = -1;
    DatabaseHelper db_helper;
    private MediaPlayer mp;
    private ToneGeneratorHelper toneGeneratorHelper = new ToneGeneratorHelper();
    CountTimeWorker countTimeWorker;
    CustomKeyboard mCustomKeyboard;
    private TextView tvPeer;
    ProximityWakeLock proximityWakeLock;
    /**
     * Vibration length in milliseconds for one ring: 120000 ms is two minutes.
     */
    private static final long MAX_NOTIFY_DURATION = 120000;

    /**
     * Redraws the state from a fresh CallInfo, or from lastCallInfo when no call is current, marks
     * the record ANSWERED, stops ringing and answers with 200 OK. Any exception from answer ends
     * the method without further action.
     */
    private void acceptCall() {
        Call call = SipService.currentCall;
        if (call != null) {
            try {
                lastCallInfo = SipService.currentCall.getInfo();
                updateCallState(lastCallInfo);
                ContentValues call_records = new ContentValues();
                call_records.put("call_status", CallStatus.getValue(CallStatus.ANSWERED));
                db_helper.updateToCallRecords(SipService.currentCall.getCdrId(), call_records);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            updateCallState(lastCallInfo);
        }
        stopCallSignalling();
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
        try {
            SipService.currentCall.answer(prm);
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Replaces the ringing layout, so tvPeer must be looked up again because the old view is gone.
     * The proximity wake lock taken here is held until onDestroy releases it.
     */
    private void answerCall() {
        setContentView(R.layout.activity_call_answered);

        mCustomKeyboard = new CustomKeyboard(this, R.id.keyboardview, R.xml.hexkbd);

        proximityWakeLock.acquire();
        tvPeer = findViewById(R.id.textViewPeer);

        LinearLayout mute_sound_layout = findViewById(R.id.llMuteSound);
        if (isConsultVm)
            mute_sound_layout.setVisibility(View.GONE);
    }

    /**
     * Maps the five states before CONFIRMED to the connecting text, CONFIRMED to connected and
     * DISCONNECTED to ended; any other value gives null.
     */
    private String callState2String(pjsip_inv_state s) {
        String result = null;
        if (s == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
            result = getString(R.string.call_activity_call_state_connecting);
        }
        if (s == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
            result = getString(R.string.call_activity_call_state_connecting);
        }
        if (s == pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
            result = getString(R.string.call_activity_call_state_connecting);
        }
        if (s == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            result = getString(R.string.call_activity_call_state_connecting);
        }
        if (s == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
            result = getString(R.string.call_activity_call_state_connecting);
        }
        if (s == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            result = getString(R.string.call_activity_call_state_connected);
        }
        if (s == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            result = getString(R.string.call_activity_call_state_call_ended);
        }
        return result;
    }

    /**
     * Returns the most recently created screen, or null once it has been destroyed and no newer
     * one exists.
     */
    public static CallActivity getInstance() {
        return callActivity;
    }

    /**
     * Declines with 603 and, unless the stored record already says ANSWERED, marks it REJECTED; a
     * hangup failure is ignored. With or without a call, it then clears handler_, broadcasts the
     * disconnected action and closes the screen.
     */
    private void hangupCall() {
        Call call = SipService.currentCall;
        if (call != null) {
            stopCallSignalling();
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
            ContentValues cdr = db_helper.getRecord(SipService.currentCall.getCdrId());
            // The status column is read as an Integer; a record with no status is left unchanged.
            if (cdr.get("call_status") != null && CallStatus.getCallStatus((Integer) cdr.get("call_status")) != CallStatus.ANSWERED) {
                System.out.println("Setting rejected for id:" + SipService.currentCall.getCdrId());
                ContentValues call_records = new ContentValues();
                call_records.put("call_status", CallStatus.getValue(CallStatus.REJECTED));
                db_helper.updateToCallRecords(SipService.currentCall.getCdrId(), call_records);
            }
            try {
                SipService.currentCall.hangup(prm);
            } catch (Exception exception) {
            }
        }
        handler_ = null;
        Intent intent = new Intent("pl.rs.call.disconnected");
        sendBroadcast(intent);
        finish();
    }

    /**
     * Chooses a branch by the pjsip invite state; states numerically below CONFIRMED are the early
     * ones. Example: an outgoing call going CALLING, EARLY, CONFIRMED first stops a silent
     * ringback, then starts the tone thread, then stops it and shows the answered layout with the
     * timer.
     */
    private void updateCallState(CallInfo info) {
        if (info == null)
            return;
        if (info.getRole() != pjsip_role_e.PJSIP_ROLE_UAC) {
            ;
        }
        // Before CONFIRMED: an incoming (UAS) call rings while INCOMING or EARLY. An outgoing call
        // plays the ringback tone only in EARLY and stops it in every other early state. Each
        // provisional response (180, 183) reports EARLY again; the tone thread starts only once.
        if (info.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
            if (info.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
                if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_INCOMING || info.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY)
                    sygnalCall();
            } else if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                if (toneGeneratorHelper.getState() == Thread.State.NEW)
                    toneGeneratorHelper.start();
            } else
                toneGeneratorHelper.stopRingBack();
        } else if (info.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue() || info.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            // From CONFIRMED on, ringing and the ringback tone must stop before answerCall swaps
            // the layout. Every findViewById below resolves against the answered layout, so
            // answerCall has to run first.
            stopCallSignalling();
            toneGeneratorHelper.stopRingBack();
            answerCall();

            // Switches audio to in-call mode on the earpiece; the toggles below change the speaker
            // and microphone on this same AudioManager.
            final AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(false);

            ToggleButton tbLoudSpeaker = findViewById(R.id.tbLoudSpeaker);
            tbLoudSpeaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    audioManager.setSpeakerphoneOn(isChecked);
                }
            });
            ToggleButton tbMuteSound = findViewById(R.id.tbMuteSound);
            tbMuteSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    audioManager.setMicrophoneMute(isChecked);
                }
            });
            ToggleButton tbKeyboard = findViewById(R.id.tbKeyboard);
            tbKeyboard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        mCustomKeyboard.showCustomKeyboard(null);
                    else
                        mCustomKeyboard.hideCustomKeyboard();
                }
            });

            // In both voicemail modes the human icon is replaced and the mute toggle and its label
            // are hidden.
            ImageView ivHuman = findViewById(R.id.ivHuman);
            TextView tvMute = findViewById(R.id.tvMute);
            if (isConsultVm || isRecordVm) {
                ivHuman.setImageResource(R.drawable.dark_ludek_voicemail);
                tbMuteSound.setVisibility(View.GONE);
                tvMute.setVisibility(View.GONE);
            }

            // Only CONFIRMED shows the ongoing-call notification and starts the counter; each
            // CONFIRMED message creates and starts a new CountTimeWorker.
            if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                RsNotificationManager.showCallInProgressNotification(this);
                TextView tvCallTime = findViewById(R.id.tvCallTime);
                countTimeWorker = new CountTimeWorker(this, tvCallTime);
                countTimeWorker.start();
            } else if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {

                // Null when the call ended without ever being confirmed.
                if (countTimeWorker != null)
                    countTimeWorker.stop();

                // Removes the lock-screen and screen-on flags added in onCreate, so the device can
                // sleep again once the call is over.
                getWindow().clearFlags(
                        LayoutParams.FLAG_DISMISS_KEYGUARD |
                                LayoutParams.FLAG_KEEP_SCREEN_ON |
                                LayoutParams.FLAG_TURN_SCREEN_ON |
                                LayoutParams.FLAG_SHOW_WHEN_LOCKED);

                String peerString = SipUriManipulator.uriToName(info.getRemoteUri());
                TextView tvCallTime = findViewById(R.id.tvCallTime);

                if (peerString != null)
                    peerString = PhoneNumberFormater.formatPhoneNumber(peerString);
                if (!isRecordVm)
                    tvPeer.setText(peerString);
                else
                    tvPeer.setText(R.string.call_activity_record_vm_number);

                toneGeneratorHelper.stopRingBack();
                String call_ended = getString(R.string.callactivity_text_ended);
                // A last status of 487 Request Terminated or 603 Decline shows the missed text
                // instead of the ended text.
                if (lastCallInfo.getLastStatusCode() == pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED ||
                        lastCallInfo.getLastStatusCode() == pjsip_status_code.PJSIP_SC_DECLINE)
                    call_ended = getString(R.string.callactivity_text_missed);
                tvCallTime.setText(call_ended);


                // Cleared so the ended screen no longer publishes a handler for new call events.
                handler_ = null;
            }
        }

        // Runs for every non-null info, so the peer label shows the formatted remote number, or
        // the fixed voicemail text in record mode, in whichever layout is current.
        String peerString = SipUriManipulator.uriToName(info.getRemoteUri());
        if (peerString != null)
            peerString = PhoneNumberFormater.formatPhoneNumber(peerString);
        if (!isRecordVm)
            tvPeer.setText(peerString);
        else
            tvPeer.setText(R.string.call_activity_record_vm_number);
    }


    /**
     * CALL_STATE carries a new CallInfo in obj. CALL_MEDIA_STATE re-applies the configuration only when
     * the current call has a video window. Any other code returns false, so the Handler falls back
     * to its own handling.
     */
    public boolean handleMessage(Message m) {
        if (m.what == MainActivity.MsgType.CALL_MEDIA_STATE) {
            if (SipService.currentCall.vidWin != null)
                onConfigurationChanged(getResources().getConfiguration());
            return true;
        } else if (m.what == MainActivity.MsgType.CALL_STATE) {
            // Stored before redrawing so acceptCall and the DISCONNECTED branch see the newest
            // info.
            lastCallInfo = (CallInfo) m.obj;
            updateCallState(lastCallInfo);
            return true;
        } else {
            return false;
        }
    }

    /**
     * View-taking form, the signature click callbacks use; it delegates to the private hangupCall.
     */
    public void hangupCall(View view) {
        hangupCall();
    }

    /**
     * The window flags let the screen show over the lock screen and wake the display. The
     * voicemail flags are read before updateCallState uses them. If updateCallState has already
     * reached CONFIRMED, it has swapped to the answered layout, so the used-number views below are
     * looked up in that layout.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db_helper = DatabaseHelper.getInstance(this);
        proximityWakeLock = ProximityWakeLock.getInstance(this);

        getWindow().addFlags(
                LayoutParams.FLAG_DISMISS_KEYGUARD |
                        LayoutParams.FLAG_KEEP_SCREEN_ON |
                        LayoutParams.FLAG_TURN_SCREEN_ON |
                        LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_call);
        // Published statically so getInstance can return the most recently created screen, until
        // it is destroyed.
        callActivity = this;
        tvPeer = findViewById(R.id.textViewPeer);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        isConsultVm = getIntent().getBooleanExtra("consult-vm", false);
        isRecordVm = getIntent().getBooleanExtra("record-vm", false);

        final CallSlider callslider = findViewById(R.id.callslider);
        ImageButton btnhangup = findViewById(R.id.btnhangup);

        ImageView ivHuman = findViewById(R.id.ivHuman);
        TextView tvTextReject = findViewById(R.id.tvTextReject);
        TextView tvTextAnswer = findViewById(R.id.tvTextAnswer);

        // Voicemail calls cannot be accepted or rejected by swiping, so only the hang-up button
        // remains; normal calls show the slider and hide the button.
        if (isConsultVm || isRecordVm) {
            callslider.setVisibility(View.GONE);
            tvTextReject.setVisibility(View.GONE);
            tvTextAnswer.setVisibility(View.GONE);
            ivHuman.setImageResource(R.drawable.call_voicemail_logo);
        } else {
            callslider.setOnEventListener(new OnCallEventListener() {
                @Override
                public void onSwipeLeft() {
                    hangupCall();
                }

                @Override
                public void onSwipeRight() {
                    acceptCall();
                }
            });
            btnhangup.setVisibility(View.GONE);
        }

        handler_ = handler;

        final RsCall call = SipService.currentCall;
        if (call != null) {
            call_id = SipService.currentCall.getCdrId();
            try {
                lastCallInfo = SipService.currentCall.getInfo();
                updateCallState(lastCallInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }

            TextView tvUsedNumber = this.findViewById(R.id.textViewUsedNumber);
            TextView tvUsedNumberName = this.findViewById(R.id.textViewUsedNumberName);

            // The used number from the call record is shown formatted, and its unformatted form is
            // matched against the account's numbers to show a name; with several matches the last
            // one wins.
            ContentValues cdr = db_helper.getRecord(SipService.currentCall.getCdrId());
            if (cdr != null && cdr.get("used_number") != null) {
                String used_number = PhoneNumberFormater.unformatPhoneNumber(cdr.get("used_number").toString());
                tvUsedNumber.setText(PhoneNumberFormater.formatPhoneNumber(cdr.get("used_number").toString()));
                for(SnMyNumber snMyNumber : SipService.snMyNumberList){
                    if(snMyNumber != null && snMyNumber.getMyNumber() != null && !snMyNumber.equals("")){
                        if(snMyNumber.getMyNumber().equals(used_number))
                            tvUsedNumberName.setText(snMyNumber.getNumberName());
                    }
                }
            }
        } else {
            updateCallState(lastCallInfo);
        }


        IntentFilter stopSoundFilter = new IntentFilter();
        stopSoundFilter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(stopSoundReceiver, stopSoundFilter);
    }

    /**
     * Releases the receiver, notification, tone thread, timer, wake lock and player. It clears the
     * static instance only if it still points here, so a newer screen is kept. It then writes the
     * duration in seconds, or 0 without a timer, and with the first credential fetches the numbers
     * on an IO thread, delivering them to SipService.numbersObserver on the main thread.
     */
    @SuppressLint("Wakelock")
    protected void onDestroy() {
        this.unregisterReceiver(stopSoundReceiver);
        RsNotificationManager.cancelCallInProgressNotification(this);
        toneGeneratorHelper.stopRingBack();
        toneGeneratorHelper.interrupt();
        if (countTimeWorker != null)
            countTimeWorker.stop();
        proximityWakeLock.release();
        if (mp != null)
            mp.release();
        if (callActivity == this)
            callActivity = null;

        ContentValues cdr = new ContentValues();
        cdr.put("call_duration", countTimeWorker != null ? countTimeWorker.getDuration() : 0);
        db_helper.updateToCallRecords(call_id, cdr);

        AuthCredInfoVector creds = SipService.getUserCredentials();
        if (creds.size() > 0) {
            HttpsObservableCallableFactory.createRefreshNumbersObservableCallable(creds.get(0).getUsername(), creds.get(0).getData(), this)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(SipService.numbersObserver);
        }

        super.onDestroy();
    }

    /**
     * Back with no current call closes the screen through hangupCall; volume down while the call
     * has no media silences the ringing.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (SipService.currentCall == null &&
                keyCode == KeyEvent.KEYCODE_BACK) {
            hangupCall();
        }
        Call call = SipService.currentCall;
        if ((call == null || !call.hasMedia()) && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            stopCallSignalling();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns false so touches keep their normal handling.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Can be called repeatedly: with nothing playing, it only cancels any vibration.
     */
    public void stopCallSignalling() {
        if (this.mp != null && this.mp.isPlaying()) {
            this.mp.stop();
            // A stopped player does not start again unprepared, so the next ring makes a new one.
            this.mp.release();
            this.mp = null;
        }
        if (this.vibrator != null) {
            this.vibrator.cancel();
        }
    }

    /**
     * Surface callbacks are required by the interface and do nothing.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * The vibrator is created once and reused on later rings; the player too, until
     * stopCallSignalling releases it. MediaPlayer.create can fail, so mp stays null and only
     * vibration happens.
     */
    public void sygnalCall() {
        if (this.mp == null) {
            try {
                this.mp = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.vibrator == null) {
            this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Normal mode rings and vibrates, vibrate mode only vibrates, silent mode does nothing
        switch (manager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                if (this.mp != null && !this.mp.isPlaying())
                    this.mp.start();
            case AudioManager.RINGER_MODE_VIBRATE:
                this.vibrator.vibrate(MAX_NOTIFY_DURATION);

            case AudioManager.RINGER_MODE_SILENT:
                break;
        }
    }
}
