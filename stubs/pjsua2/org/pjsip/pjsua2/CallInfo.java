// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

/**
 * A snapshot of a call, taken by Call.getInfo(); later changes of the call do not alter it.
 */
public class CallInfo {
    private final pjsip_role_e role;
    private final pjsip_inv_state state;
    private final String remoteUri;
    private final pjsip_status_code lastStatusCode;
    private final CallMediaInfoVector media = new CallMediaInfoVector();

    CallInfo(SipNetwork.CallRecord call) {
        role = call.outgoing ? pjsip_role_e.PJSIP_ROLE_UAC : pjsip_role_e.PJSIP_ROLE_UAS;
        state = call.state;
        remoteUri = call.remoteUri;
        lastStatusCode = pjsip_status_code.swigToEnum(call.lastStatus);
        if (call.mediaActive)
            media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
    }

    public pjsip_role_e getRole() {
        return role;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    /** In SipNetwork the far end is reached at its own URI. */
    public String getRemoteContact() {
        return remoteUri;
    }

    public pjsip_status_code getLastStatusCode() {
        return lastStatusCode;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
