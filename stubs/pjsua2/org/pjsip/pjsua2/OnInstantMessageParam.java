// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

/**
 * Unlike pjsua2's class, this stub offers no getToUri or getContactUri.
 */
public class OnInstantMessageParam {
    private final String fromUri;
    private final String contentType;
    private final String msgBody;
    private final SipRxData rdata;

    OnInstantMessageParam(String fromUri, String contentType, String msgBody, SipRxData rdata) {
        this.fromUri = fromUri;
        this.contentType = contentType;
        this.msgBody = msgBody;
        this.rdata = rdata;
    }

    public String getFromUri() {
        return fromUri;
    }

    public String getContentType() {
        return contentType;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public SipRxData getRdata() {
        return rdata;
    }
}
