// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

public class CallMediaInfo {
    private final pjmedia_type type;
    private final pjsua_call_media_status status;

    CallMediaInfo(pjmedia_type type, pjsua_call_media_status status) {
        this.type = type;
        this.status = status;
    }

    public pjmedia_type getType() {
        return type;
    }

    public pjsua_call_media_status getStatus() {
        return status;
    }

    /** Audio media has no video window. */
    public int getVideoIncomingWindowId() {
        return pjsua2Constants.INVALID_ID;
    }

    /** Audio media has no capture device. */
    public int getVideoCapDev() {
        return pjsua2Constants.INVALID_ID;
    }
}
