/*
 * Keeps the configuration of a pjsua2 buddy and forwards each buddy state change to
 * SipServiceBroker.observer with this object.
 */
package pl.rs.sip.softphone.model;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;

import pl.rs.sip.softphone.service.SipServiceBroker;

public class RsBuddy extends Buddy {
    public BuddyConfig cfg;

    public RsBuddy(BuddyConfig config) {
        super();
        cfg = config;
    }

    @Override
    public void onBuddyState() {
        SipServiceBroker.observer.notifyBuddyState(this);
    }
}
