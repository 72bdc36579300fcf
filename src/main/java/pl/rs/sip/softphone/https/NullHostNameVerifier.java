package pl.rs.sip.softphone.https;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class NullHostNameVerifier implements HostnameVerifier {
	
	/**
	 * Only these hosts are accepted, and only when the certificate they present is issued for the
	 * name, as the platform's own verifier checks it.
	 */
	@Override
	public boolean verify(String s, SSLSession sslSession) {
		return (s.equalsIgnoreCase("service.example") ||
			s.equalsIgnoreCase("firebaseinstallations.googleapis.com")) &&
			HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
	}

}
