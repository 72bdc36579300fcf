// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

public class SipRxData {
    private final String wholeMsg;

    SipRxData(String wholeMsg) {
        this.wholeMsg = wholeMsg;
    }

    public String getWholeMsg() {
        return wholeMsg;
    }
}
