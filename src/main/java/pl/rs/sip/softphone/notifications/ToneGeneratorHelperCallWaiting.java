/*
 * A thread that plays one 1000 ms call-waiting tone on the voice-call stream at full volume; being
 * a Thread, each instance can start only once.
 */
package pl.rs.sip.softphone.notifications;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class ToneGeneratorHelperCallWaiting extends Thread{
    private static final String TAG = "ToneGeneratorHelperCW";
    private volatile ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
    @Override
    public void run() {
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_CALLWAITING, 1000);
    }
}
