package pl.rs.sip.softphone.https;

import timber.log.Timber;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;

public class DialogueRequest {

    Map<String, String> attrs;

    public DialogueRequest(Map<String, String> attrs) {
        this.attrs = attrs;
    }

    /**
     * Each value is percent-encoded (a space as %20), so "&", "=" or "%" in it stay part of the
     * value; a missing (null) value is sent empty.
     */
    private String printParams() throws UnsupportedEncodingException {

        StringBuilder buffer = new StringBuilder();
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
            buffer.append(entry.getKey())
                .append("=")
                .append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8").replace("+", "%20"))
                .append("&");
        }

        String res = buffer.toString();
        if (res.endsWith("&")) {
            return res.substring(0, res.length()-1);
        }
        return res;
    }

    public String toUri() throws URISyntaxException, UnsupportedEncodingException {

        URI uri = new URI("https://service.example:8123/action.jsp?" + printParams());

        String uri_str = uri.toString();
        // the query carries the login and password, so it is left out of the log
        Timber.d("uri: %s", uri.getScheme() + "://" + uri.getAuthority() + uri.getPath());
        return uri_str;

    }
}
