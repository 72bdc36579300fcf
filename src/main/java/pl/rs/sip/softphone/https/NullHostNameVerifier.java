package pl.rs.sip.softphone.https;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class NullHostNameVerifier implements HostnameVerifier {
	
	@Override
	public boolean verify(String s, SSLSession sslSession) {
		return s.equalsIgnoreCase("service.example") ||
			s.equalsIgnoreCase("firebaseinstallations.googleapis.com");
	}

}
