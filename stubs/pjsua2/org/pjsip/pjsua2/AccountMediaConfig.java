// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    private pjmedia_srtp_use srtpUse = pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED;

    public pjmedia_srtp_use getSrtpUse() {
        return srtpUse;
    }

    public void setSrtpUse(pjmedia_srtp_use srtpUse) {
        this.srtpUse = srtpUse;
    }
}
