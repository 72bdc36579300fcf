// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

public enum pjmedia_srtp_use {
    PJMEDIA_SRTP_DISABLED(0),
    PJMEDIA_SRTP_MANDATORY(2);

    private final int value;

    pjmedia_srtp_use(int value) {
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }
}
