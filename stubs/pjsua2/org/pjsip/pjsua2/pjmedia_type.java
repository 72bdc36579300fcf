// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

public enum pjmedia_type {
    PJMEDIA_TYPE_AUDIO(1),
    PJMEDIA_TYPE_VIDEO(2);

    private final int value;

    pjmedia_type(int value) {
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }
}
