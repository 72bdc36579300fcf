package pl.rs.sip.softphone.notifications;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class ToneGeneratorHelper extends Thread{
    private static final String TAG = "ToneGeneratorHelper";
    private volatile boolean pleaseStop = false;
    private volatile ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
    /**
     * A stop from before the start (the CALLING state ahead of EARLY) does not count; every stop
     * after it ends the loop, also one that comes before run().
     */
    @Override
    public synchronized void start() {
        pleaseStop = false;
        super.start();
    }

    @Override
    public void run() {
        // startTone returns at once, so each 2 s pass gives 1 s of tone, then 1 s of silence.
        do {
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 1000);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // woken early by stopRingBack
            }
        } while (!pleaseStop);
    }

    /**
     * The flag is set before the interrupt so the woken loop exits. Later calls do nothing until
     * start() clears the flag.
     */
    public void stopRingBack(){
        if(!pleaseStop) {
            pleaseStop = true;
            toneGenerator.stopTone();
            interrupt();
        }
    }
}
