// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

/**
 * A SIP account. create/modify copy what the library uses from the config and, when it names a
 * registrar, register at once: onRegState follows before they return. Incoming calls and messages
 * come from SipNetwork.
 */
public class Account {
    boolean created;
    String idUri;
    private String registrarUri;
    private boolean hasCreds;

    public Account() {
    }

    public void create(AccountConfig cfg) throws Exception {
        Endpoint.requireInit();
        apply(cfg);
        created = true;
        register();
    }

    public void modify(AccountConfig cfg) throws Exception {
        if (!created)
            throw new Exception("Konto nie zostało utworzone");
        apply(cfg);
        register();
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }

    private void apply(AccountConfig cfg) throws Exception {
        if (!cfg.getIdUri().startsWith("sip:") && !cfg.getIdUri().startsWith("sips:"))
            throw new Exception("Nieprawidłowy URI konta: " + cfg.getIdUri());
        idUri = cfg.getIdUri();
        registrarUri = cfg.getRegConfig().getRegistrarUri();
        AuthCredInfoVector creds = cfg.getSipConfig().getAuthCreds();
        hasCreds = creds.size() > 0 && !creds.get(0).getUsername().isEmpty();
    }

    /**
     * With no transport the REGISTER cannot be sent (503); without credentials the registrar's
     * challenge cannot be answered (401); otherwise the registrar answers SipNetwork.registrarStatus,
     * granting 300 s on success.
     */
    private void register() {
        SipNetwork.registered.remove(this);
        if (registrarUri == null || registrarUri.isEmpty())
            return;
        int status = !Endpoint.hasTransport() ? 503 : !hasCreds ? 401 : SipNetwork.registrarStatus;
        pjsip_status_code code = pjsip_status_code.swigToEnum(status);
        if (status / 100 == 2)
            SipNetwork.registered.add(this);
        Endpoint.log(4, "Rejestracja " + idUri + ": " + status + " " + code.reason);
        onRegState(new OnRegStateParam(code, code.reason, status / 100 == 2 ? 300 : -1));
    }
}
