// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia captureDevMedia = new AudioMedia(null);
    private final AudioMedia playbackDevMedia = new AudioMedia(null);

    AudDevManager() {
    }

    /** The microphone's port in the conference bridge. */
    public AudioMedia getCaptureDevMedia() throws Exception {
        return captureDevMedia;
    }

    /** The speaker's port in the conference bridge. */
    public AudioMedia getPlaybackDevMedia() throws Exception {
        return playbackDevMedia;
    }
}
