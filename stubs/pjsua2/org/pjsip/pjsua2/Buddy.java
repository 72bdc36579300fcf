// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

/**
 * A remote party of an account; here only the target of instant messages (no presence).
 */
public class Buddy {
    private Account acc;
    private String uri;

    public Buddy() {
    }

    public void create(Account acc, BuddyConfig cfg) throws Exception {
        if (acc == null || !acc.created)
            throw new Exception("Konto nie zostało utworzone");
        if (cfg.getUri() == null || (!cfg.getUri().startsWith("sip:") && !cfg.getUri().startsWith("sips:")))
            throw new Exception("Nieprawidłowy URI: " + cfg.getUri());
        this.acc = acc;
        uri = cfg.getUri();
    }

    /** Sends a MESSAGE (text/plain) from the account to this buddy; SipNetwork keeps it. */
    public void sendInstantMessage(SendInstantMessageParam prm) throws Exception {
        if (acc == null)
            throw new Exception("Kontakt nie został utworzony");
        SipNetwork.sentMessages.add(new SipNetwork.SentMessage(acc.idUri, uri, prm.getContent()));
    }

    public void delete() {
        acc = null;
    }

    public void onBuddyState() {
    }
}
