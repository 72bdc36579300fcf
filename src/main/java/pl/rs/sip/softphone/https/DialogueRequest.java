package pl.rs.sip.softphone.https;

import timber.log.Timber;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class DialogueRequest {

    Map<String, String> attrs;

    public DialogueRequest(Map<String, String> attrs) {
        this.attrs = attrs;
    }

    private String printParams() {

        StringBuilder buffer = new StringBuilder();
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
            buffer.append(entry.getKey())
                .append("=")
                .append(entry.getValue().toString())
                .append("&");
        }

        String res = buffer.toString();
        if (res.endsWith("&")) {
            StringBuilder buf = new StringBuilder(res.substring(0, res.length()-1)); 
            return buf.toString();
        }
        return buffer.toString();
    }

    public String toUri() throws URISyntaxException {

        URI uri = new URI("https", "service.example:8123", 
                    "/action.jsp", printParams(), null);

        String uri_str = uri.toString();
        // the query carries the login and password, so it is left out of the log
        Timber.d("uri: %s", uri.getScheme() + "://" + uri.getAuthority() + uri.getPath());
        return uri_str;

    }
}
