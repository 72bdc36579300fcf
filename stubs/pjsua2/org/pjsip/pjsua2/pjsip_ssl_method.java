// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

public enum pjsip_ssl_method {
    PJSIP_SSL_UNSPECIFIED_METHOD(0),
    PJSIP_TLSV1_2_METHOD(33);

    private final int value;

    pjsip_ssl_method(int value) {
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }
}
