// Stand-in for the native pjsua2 library (not the real one). This class is NOT pjsua2 API: it is
// the far side of the SIP network (registrar, callers, callees) for the start example and tests.
package org.pjsip.pjsua2;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SIP network the stand-in library talks to. It delivers an incoming INVITE or MESSAGE to the
 * account registered last, answers or hangs up calls as the remote party, and keeps what the app
 * sent. Everything is delivered on the calling thread, before the method returns, except the
 * automatic answer of outgoing calls, which runs on the main looper.
 */
public class SipNetwork {
    /** Final status the registrar gives a REGISTER that carries credentials. */
    public static int registrarStatus = 200;
    /** When true an outgoing call rings (180) at once and is answered (200) a second later. */
    public static boolean autoAnswer = true;
    /** Every call, incoming and outgoing, in the order they began. */
    public static final List<CallRecord> calls = new ArrayList<>();
    /** Every MESSAGE the app sent. */
    public static final List<SentMessage> sentMessages = new ArrayList<>();

    static final List<Account> registered = new ArrayList<>();
    private static int nextCallId = 0;
    private static int nextSeq = 1;

    /** One call as the network sees it; also the library's own state of that call. */
    public static class CallRecord {
        public final int id;
        public final boolean outgoing;
        /** The far end, as "<sip:...>". */
        public final String remoteUri;
        /** Headers of the incoming INVITE, or the ones the app put on its outgoing INVITE. */
        public final Map<String, String> headers = new LinkedHashMap<>();
        public pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
        public int lastStatus;
        /** Last response the app gave this incoming call (answer, or a reject by hangup); 0: none. */
        public int lastAnswer;
        public boolean hungUpByApp;
        public boolean mediaActive;
        /** The app sent audio into the call / played the call's audio. */
        public boolean audioSent;
        public boolean audioPlayed;
        /** DTMF digits the app sent. */
        public String dtmf = "";
        Call handle;

        CallRecord(int id, boolean outgoing, String remoteUri) {
            this.id = id;
            this.outgoing = outgoing;
            this.remoteUri = remoteUri;
        }
    }

    public static class SentMessage {
        public final String from;
        public final String to;
        public final String content;

        SentMessage(String from, String to, String content) {
            this.from = from;
            this.to = to;
            this.content = content;
        }
    }

    /**
     * An INVITE from fromUri ("sip:48500100200@host" or "\"Name\" <sip:...>") with extra headers
     * given as "Name: value" (X-Msg-Type, X-Used-Nr ...). The account's onIncomingCall gets it in
     * state INCOMING. Returns the call id.
     */
    public static int incomingCall(String fromUri, String... headers) {
        Account acc = target();
        CallRecord call = newCall(false, fromUri);
        putHeaders(call.headers, headers);
        call.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        call.lastStatus = 100;
        String msg = wholeMsg("INVITE", acc, call.remoteUri, call.headers, null, null);
        acc.onIncomingCall(new OnIncomingCallParam(call.id, new SipRxData(msg)));
        return call.id;
    }

    /**
     * A MESSAGE from fromUri with body as its raw text (the app's messages carry Base64) and extra
     * headers given as "Name: value" (X-Msg-Type, X-Msg-Id, X-Msg-Ac ...), to the account's
     * onInstantMessage.
     */
    public static void incomingMessage(String fromUri, String contentType, String body, String... headers) {
        Account acc = target();
        Map<String, String> hdrs = new LinkedHashMap<>();
        putHeaders(hdrs, headers);
        String from = nameAddr(fromUri);
        String msg = wholeMsg("MESSAGE", acc, from, hdrs, contentType, body);
        acc.onInstantMessage(new OnInstantMessageParam(from, contentType, body, new SipRxData(msg)));
    }

    /**
     * The callee of an outgoing call still ringing responds: 1xx rings (EARLY), 2xx answers
     * (media, then CONFIRMED), 3xx and above rejects (DISCONNECTED).
     */
    public static void remoteAnswer(int callId, int status) {
        CallRecord call = find(callId);
        if (call == null || !call.outgoing || (call.state != pjsip_inv_state.PJSIP_INV_STATE_CALLING
                && call.state != pjsip_inv_state.PJSIP_INV_STATE_EARLY))
            throw new IllegalStateException("Połączenie " + callId + " nie czeka na odpowiedź");
        pjsip_status_code.swigToEnum(status);
        respond(call, status);
    }

    /**
     * The far end ends the call: BYE (200) when connected, CANCEL (487) of an incoming call still
     * ringing, a decline (603) of an outgoing call still ringing.
     */
    public static void remoteHangup(int callId) {
        CallRecord call = find(callId);
        if (call == null || call.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
            throw new IllegalStateException("Połączenie " + callId + " nie trwa");
        end(call, call.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED ? 200 : call.outgoing ? 603 : 487);
    }

    /** The call with this id, or null. */
    public static CallRecord find(int callId) {
        for (CallRecord call : calls) {
            if (call.id == callId)
                return call;
        }
        return null;
    }

    /** Forgets all calls, messages and registrations and restores the defaults (between tests). */
    public static void reset() {
        calls.clear();
        sentMessages.clear();
        registered.clear();
        nextCallId = 0;
        nextSeq = 1;
        registrarStatus = 200;
        autoAnswer = true;
    }

    private static Account target() {
        if (registered.isEmpty())
            throw new IllegalStateException("Żadne konto nie jest zarejestrowane");
        return registered.get(registered.size() - 1);
    }

    private static void putHeaders(Map<String, String> map, String[] headers) {
        for (String header : headers)
            map.put(header.substring(0, header.indexOf(':')).trim(), header.substring(header.indexOf(':') + 1).trim());
    }

    private static String nameAddr(String uri) {
        return uri.contains("<") ? uri : "<" + uri + ">";
    }

    private static String wholeMsg(String method, Account acc, String from, Map<String, String> headers,
                                   String contentType, String body) {
        int seq = nextSeq++;
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(acc.idUri).append(" SIP/2.0\r\n");
        sb.append("From: ").append(from).append(";tag=").append(seq).append("\r\n");
        sb.append("To: <").append(acc.idUri).append(">\r\n");
        sb.append("Call-ID: ").append(seq).append("@sipnetwork\r\n");
        sb.append("CSeq: 1 ").append(method).append("\r\n");
        if (method.equals("INVITE"))
            sb.append("Contact: ").append(from).append("\r\n");
        for (Map.Entry<String, String> header : headers.entrySet())
            sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        if (body != null)
            sb.append("Content-Type: ").append(contentType).append("\r\n");
        sb.append("Content-Length: ").append(body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
        if (body != null)
            sb.append(body);
        return sb.toString();
    }

    static CallRecord newCall(boolean outgoing, String uri) {
        CallRecord call = new CallRecord(nextCallId++, outgoing, nameAddr(uri));
        calls.add(call);
        return call;
    }

    static void setState(CallRecord call, pjsip_inv_state state, int status) {
        call.state = state;
        call.lastStatus = status;
        Endpoint.log(4, "Połączenie " + call.id + ": " + state + " (" + status + ")");
        if (call.handle != null)
            call.handle.onCallState(new OnCallStateParam());
    }

    /** A response to the INVITE, from either end. */
    static void respond(CallRecord call, int status) {
        if (status < 200) {
            setState(call, pjsip_inv_state.PJSIP_INV_STATE_EARLY, status);
        } else if (status < 300) {
            call.mediaActive = true;
            if (call.handle != null)
                call.handle.onCallMediaState(new OnCallMediaStateParam());
            setState(call, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, status);
        } else {
            end(call, status);
        }
    }

    /** This side ends the call; status 0 lets the library choose, as pjsua does. */
    static void hangup(CallRecord call, int status) {
        boolean confirmed = call.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
        if (!confirmed && call.outgoing)
            status = 487;
        else if (status == 0)
            status = confirmed ? 200 : 603;
        if (!confirmed && !call.outgoing)
            call.lastAnswer = status;
        end(call, status);
    }

    static void end(CallRecord call, int status) {
        call.mediaActive = false;
        setState(call, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, status);
    }

    /** Outgoing calls are answered by the far end on the main looper unless autoAnswer is off. */
    static void autoAnswer(final CallRecord call) {
        if (!autoAnswer)
            return;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (call.state == pjsip_inv_state.PJSIP_INV_STATE_CALLING)
                    respond(call, 180);
            }
        });
        handler.postDelayed(new Runnable() {
            public void run() {
                if (call.state == pjsip_inv_state.PJSIP_INV_STATE_EARLY)
                    respond(call, 200);
            }
        }, 1000);
    }

    /** libDestroy: ends the calls in progress and drops the registrations. */
    static void shutdown() {
        for (CallRecord call : new ArrayList<>(calls)) {
            if (call.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
                hangup(call, 0);
        }
        registered.clear();
    }
}
