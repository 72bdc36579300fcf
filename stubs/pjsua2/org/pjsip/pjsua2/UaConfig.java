// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

/**
 * Stored only: this stub starts no worker threads and queries no STUN server.
 */
public class UaConfig {
    private String userAgent = "";
    private boolean stunTryIpv6;
    private StringVector stunServer = new StringVector();
    private long threadCnt = 1;
    private boolean mainThreadOnly;

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setStunTryIpv6(boolean stunTryIpv6) {
        this.stunTryIpv6 = stunTryIpv6;
    }

    public void setStunServer(StringVector stunServer) {
        this.stunServer = stunServer;
    }

    public void setThreadCnt(long threadCnt) {
        this.threadCnt = threadCnt;
    }

    public void setMainThreadOnly(boolean mainThreadOnly) {
        this.mainThreadOnly = mainThreadOnly;
    }
}
