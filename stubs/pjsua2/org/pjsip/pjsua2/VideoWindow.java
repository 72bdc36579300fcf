// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

public class VideoWindow {
    private final int winId;

    public VideoWindow(int win_id) {
        winId = win_id;
    }
}
