// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

/**
 * A handle on one call of SipNetwork. Created with a call id (an incoming call) it takes that
 * call's callbacks; created with INVALID_ID it gets its call from makeCall. The callbacks run on
 * the thread whose action changed the call, before that action returns.
 */
public class Call {
    private final Account acc;
    private SipNetwork.CallRecord call;

    public Call(Account acc, int call_id) {
        this.acc = acc;
        if (call_id != pjsua2Constants.INVALID_ID) {
            call = SipNetwork.find(call_id);
            if (call != null)
                call.handle = this;
        }
    }

    public int getId() {
        return call == null ? pjsua2Constants.INVALID_ID : call.id;
    }

    public CallInfo getInfo() throws Exception {
        if (call == null)
            throw new Exception("Nieprawidłowy identyfikator połączenia");
        return new CallInfo(call);
    }

    public boolean hasMedia() {
        return call != null && call.mediaActive;
    }

    /** The call has one medium, audio at index 0, once it is answered. */
    public Media getMedia(long med_idx) {
        return hasMedia() && med_idx == 0 ? new AudioMedia(call) : null;
    }

    /**
     * Sends an INVITE with the headers of prm's SipTxOption; the call is CALLING when this returns.
     */
    public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
        if (call != null)
            throw new Exception("Połączenie już istnieje");
        if (acc == null || !acc.created)
            throw new Exception("Konto nie zostało utworzone");
        if (dst_uri == null || (!dst_uri.startsWith("sip:") && !dst_uri.startsWith("sips:")))
            throw new Exception("Nieprawidłowy URI: " + dst_uri);
        call = SipNetwork.newCall(true, dst_uri);
        SipHeaderVector headers = prm.getTxOption().getHeaders();
        for (int i = 0; i < headers.size(); i++)
            call.headers.put(headers.get(i).getHName(), headers.get(i).getHValue());
        call.handle = this;
        SipNetwork.setState(call, pjsip_inv_state.PJSIP_INV_STATE_CALLING, 100);
        SipNetwork.autoAnswer(call);
    }

    /**
     * Answers an incoming call still ringing: 1xx keeps it ringing (EARLY), 2xx connects it, 3xx
     * and above reject it. No code means 200.
     */
    public void answer(CallOpParam prm) throws Exception {
        if (call == null || call.outgoing || (call.state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING
                && call.state != pjsip_inv_state.PJSIP_INV_STATE_EARLY))
            throw new Exception("Tego połączenia nie można odebrać");
        int status = prm.getStatusCode() == null ? 200 : prm.getStatusCode().swigValue();
        call.lastAnswer = status;
        SipNetwork.respond(call, status);
    }

    /**
     * Ends the call: BYE when connected, CANCEL (487) for an outgoing call not yet answered, and
     * for an incoming one not yet answered the rejection code of prm (603 when none).
     */
    public void hangup(CallOpParam prm) throws Exception {
        if (call == null || call.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
            throw new Exception("Połączenie nie jest aktywne");
        call.hungUpByApp = true;
        SipNetwork.hangup(call, prm.getStatusCode() == null ? 0 : prm.getStatusCode().swigValue());
    }

    public void dialDtmf(String digits) throws Exception {
        if (!hasMedia())
            throw new Exception("Połączenie nie ma aktywnego audio");
        call.dtmf += digits;
    }

    /**
     * Releases this handle: its callbacks stop, and a call still in progress is ended.
     */
    public void delete() {
        if (call == null || call.handle != this)
            return;
        call.handle = null;
        if (call.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
            SipNetwork.hangup(call, 0);
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }
}
