/*
 * Builds a TLS socket factory that trusts only the single X.509 certificate bundled in the app's
 * raw resource ca, not the device's system CA store. The certificate is parsed, placed in a fresh
 * in-memory key store, turned into trust managers, and those trust managers seed a TLS SSLContext
 * whose factory is returned. Any checked failure along the way is printed and the method returns
 * null, so callers must handle a null factory.
 */
package pl.rs.sip.softphone.https;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import pl.rs.sip.softphone.R;

public class SSLSocketFactoryBuilder {
    public static SSLSocketFactory buildSslSocketFactory(Context ctxt) {
        try {
            // Load CAs from an InputStream
            // (could be from a resource or ByteArrayInputStream or ...)
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The stream is closed in the finally block even when certificate parsing throws, and
            // the exception still reaches the outer catch blocks.
            InputStream caInput = new BufferedInputStream(ctxt.getResources().openRawResource(R.raw.ca));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null arguments creates an empty key store; it must be loaded before
            // setCertificateEntry, or that call throws KeyStoreException.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The trust managers are built from this one-entry key store alone, so server chains
            // are accepted only if they lead to the bundled certificate.
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // Passing null key managers means no client certificate is offered, and null for the
            // random source lets the platform choose its default.
            context.init(null, tmf.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions.
        return null;
    }
}
