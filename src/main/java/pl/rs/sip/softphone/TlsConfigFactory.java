/*
 * Builds the pjsua2 TLS settings: the CA list file is appDir joined with CaManager.CA_FILE, and
 * the method is fixed to TLS 1.2.
 */
package pl.rs.sip.softphone;

import org.pjsip.pjsua2.TlsConfig;
import org.pjsip.pjsua2.pjsip_ssl_method;

public class TlsConfigFactory {
    private static final String TAG = "TlsConfigFactory";

    public static TlsConfig getInstance(String appDir) {

        TlsConfig tlsConfig = new TlsConfig();
        try {
            // A "/" is added between appDir and the file name, so appDir is given without a
            // trailing slash.
            tlsConfig.setCaListFile(appDir + "/" + CaManager.CA_FILE);
            tlsConfig.setMethod(pjsip_ssl_method.PJSIP_TLSV1_2_METHOD);

        } catch (Exception e) {
        }
        return tlsConfig;
    }
}
