// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

/**
 * The new state is read with Call.getInfo().
 */
public class OnCallStateParam {
}
