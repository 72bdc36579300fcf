// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

public class TransportConfig {
    private long port;
    private TlsConfig tlsConfig = new TlsConfig();

    public long getPort() {
        return port;
    }

    public void setPort(long port) {
        this.port = port;
    }

    public TlsConfig getTlsConfig() {
        return tlsConfig;
    }

    public void setTlsConfig(TlsConfig tlsConfig) {
        this.tlsConfig = tlsConfig;
    }
}
