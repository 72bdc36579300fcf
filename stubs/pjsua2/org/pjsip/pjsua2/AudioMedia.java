// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

/**
 * A port of the conference bridge: a sound device's (call null) or a call's audio.
 */
public class AudioMedia extends Media {
    final SipNetwork.CallRecord call;

    AudioMedia(SipNetwork.CallRecord call) {
        this.call = call;
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }

    /**
     * Connects this port to sink. Into a call: the far end hears it; from a call: the user hears
     * the far end.
     */
    public void startTransmit(AudioMedia sink) throws Exception {
        if ((call != null && !call.mediaActive) || (sink.call != null && !sink.call.mediaActive))
            throw new Exception("Port audio połączenia nie jest aktywny");
        if (sink.call != null)
            sink.call.audioSent = true;
        if (call != null)
            call.audioPlayed = true;
    }
}
