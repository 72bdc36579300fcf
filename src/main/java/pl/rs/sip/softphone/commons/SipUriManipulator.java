/*
 * String helpers that build SIP URIs with a TLS transport parameter and extract the user part or
 * the host part from them.
 */
package pl.rs.sip.softphone.commons;

import pl.rs.sip.softphone.service.SipService;

public class SipUriManipulator {
    private static final String TAG = "SipUriManipulator";

    private static final String URI_PREFIX = "sip:";
    private static final String URI_ADDR_CHAR = "@";
    private static final String URI_TRANSPORT_SUFFIX = ";transport=tls";

    /**
     * Returns null unless domain contains "sip:". Each "sip:" is removed from domain before it is
     * appended, so user "100" with "sip:host;transport=tls" gives "sip:100@host;transport=tls".
     */
    public static String buildUri(String user, String domain) {
        String tempDomain;
        String uri = null;

        if (domain != null && domain.length() > 0 && domain.contains(URI_PREFIX)) {
            tempDomain = domain.replaceAll(URI_PREFIX, "");
            uri = URI_PREFIX + user + URI_ADDR_CHAR + tempDomain;
        }

        return uri;
    }

    public static String createAccountIdUri(String username, String domainName) {
        return URI_PREFIX + username + URI_ADDR_CHAR + domainName + URI_TRANSPORT_SUFFIX;
    }

    public static String createRegistrarUri(String domainName) {
        return URI_PREFIX + domainName + URI_TRANSPORT_SUFFIX;
    }

    public static String extractExtension(String sipuri) {
        String sipNr = null;

        // For display-name forms such as "Ann" <sip:100@host>, everything before '<' is cut and
        // the angle brackets are removed.
        if(sipuri.contains("<")) {
            sipuri = sipuri.substring(sipuri.indexOf("<")).replaceAll("<", "").replaceAll(">", "");
        }

        if (sipuri != null && sipuri.length() > 0) {
            if (sipuri.contains(URI_PREFIX) && sipuri.contains(URI_ADDR_CHAR)) {
                // Takes the text between the first "sip:" and the first "@"; "NaN" is returned
                // when either is absent or that text is empty.
                sipNr = sipuri.substring(sipuri.indexOf(URI_PREFIX) + URI_PREFIX.length(), sipuri.indexOf(URI_ADDR_CHAR));
            }
        }

        if(sipNr == null || sipNr.isEmpty())
            sipNr = "NaN";

        return sipNr;
    }

    public static String extractServerAddr(String fromUri) {
        String serverAddr = "";
        fromUri = fromUri.replaceAll("<", "").replaceAll(">", "");

        if (fromUri != null && fromUri.length() > 0) {
            if (fromUri.contains(URI_PREFIX) && fromUri.contains(URI_TRANSPORT_SUFFIX)) {
                // Returns the text between "sip:" and ";transport=tls":
                // "sip:100@host;transport=tls" gives "100@host", and a URI without the suffix
                // gives "".
                serverAddr = fromUri.substring(fromUri.indexOf(URI_PREFIX) + URI_PREFIX.length(), fromUri.indexOf(URI_TRANSPORT_SUFFIX));
            }
        }

        if(serverAddr == null || serverAddr.isEmpty())
            serverAddr = "";
        return serverAddr;
    }

    /**
     * Extracts the extension, rebuilds it on the account's registrar URI and extracts it again:
     * "sip:100@x" gives "100", then "sip:100@host;transport=tls", then "100".
     */
    public static String uriToName(String uri) {
        String nr = SipUriManipulator.extractExtension(uri);
        uri = SipUriManipulator.buildUri(nr, SipService.account.cfg.getRegConfig().getRegistrarUri());
        return SipUriManipulator.extractExtension(uri);
    }
}
