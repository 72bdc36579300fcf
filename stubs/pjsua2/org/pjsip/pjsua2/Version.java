// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

public class Version {
    private final String full;

    Version(String full) {
        this.full = full;
    }

    public String getFull() {
        return full;
    }
}
