/*
 * Tracks the device's cellular call state and, while a SIP call is active, turns away a ringing
 * cellular call by playing the call-waiting tone and ending that call. On each phone-state
 * broadcast, onReceive reads the current state from TelephonyManager and stores it in callState.
 * Before SipService accepts an incoming SIP call, it reads that state through getPhoneState. Until
 * the first broadcast arrives, callState is 0, which equals CALL_STATE_IDLE.
 */
package pl.rs.sip.softphone.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

import pl.rs.sip.softphone.notifications.ToneGeneratorHelperCallWaiting;

public class GenericPhoneStateReceiver extends BroadcastReceiver {

    Context context;
    private int callState;

    public int getPhoneState() {
        return callState;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            context = ctx;
            TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            callState = mTelephonyManager.getCallState();
            // Each case stores the value that was just read, so only the ringing branch changes
            // behaviour.
            switch (callState) {
                case TelephonyManager.CALL_STATE_RINGING:
                    callState = TelephonyManager.CALL_STATE_RINGING;
                    if (SipService.currentCall != null) {
                        TelephonyManager telephonyService = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                        // The tone runs on its own thread, so onReceive does not wait for it to
                        // finish.
                        new Thread(new ToneGeneratorHelperCallWaiting()).start();
                        // A SIP call is active, so the incoming cellular call is ended via the hidden telephony interface
                        try {
                            Method m = Class.forName(telephonyService.getClass().getName()).getDeclaredMethod("getITelephony");
                            m.setAccessible(true);
                            ITelephony telephonyServices = (ITelephony) m.invoke(telephonyService);
                            telephonyServices.getClass().getMethod("endCall").invoke(telephonyServices);
                        } catch (Exception e) {
                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callState = TelephonyManager.CALL_STATE_OFFHOOK;
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    callState = TelephonyManager.CALL_STATE_IDLE;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
