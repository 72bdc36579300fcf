/*
 * A callback contract for SIP events: call media and state changes, incoming calls, buddy state,
 * registration results with status, reason and expiry, and incoming instant messages.
 */
package pl.rs.sip.softphone.model.interfaces;

import org.pjsip.pjsua2.pjsip_status_code;

import pl.rs.sip.softphone.model.RsBuddy;
import pl.rs.sip.softphone.model.RsCall;
import pl.rs.sip.softphone.model.RsIm;

public interface CallStateObserver {
    void notifyCallMediaState(RsCall call);

    void notifyIncomingCall(RsCall call);

    void notifyCallState(RsCall call);

    void notifyBuddyState(RsBuddy buddy);

    void notifyRegState(pjsip_status_code code, String reason, int expiration);

    void notifyIncomingIM(RsIm rsIm);
}
