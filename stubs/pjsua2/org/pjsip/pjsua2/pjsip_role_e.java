// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

public enum pjsip_role_e {
    PJSIP_ROLE_UAC(0),
    PJSIP_ROLE_UAS(1);

    private final int value;

    pjsip_role_e(int value) {
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }
}
