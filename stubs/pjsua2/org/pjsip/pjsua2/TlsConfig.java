// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

public class TlsConfig {
    private String caListFile = "";
    private pjsip_ssl_method method = pjsip_ssl_method.PJSIP_SSL_UNSPECIFIED_METHOD;

    public String getCaListFile() {
        return caListFile;
    }

    public void setCaListFile(String caListFile) {
        this.caListFile = caListFile;
    }

    public pjsip_ssl_method getMethod() {
        return method;
    }

    public void setMethod(pjsip_ssl_method method) {
        this.method = method;
    }
}
