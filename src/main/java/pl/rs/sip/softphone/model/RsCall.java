/*
 * Extends a pjsua2 call with the id of its call-record row and with video objects. On each media
 * state change, it wires active audio streams to the sound devices and captures the incoming video
 * window and preview. On each call state change, it notifies SipServiceBroker.observer and frees
 * the native call once the call is disconnected.
 */
package pl.rs.sip.softphone.model;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua2Constants;
import org.pjsip.pjsua2.pjsua_call_media_status;

import pl.rs.sip.softphone.service.SipServiceBroker;

public class RsCall extends Call {
    /**
     * The id of the row RsAccount inserted for this call; -1 only if no id was given.
     */
    public long cdr_id = -1;
    public VideoWindow vidWin = null;
    public VideoPreview vidPrev;

    public RsCall(RsAccount acc, int call_id, long cdr_id) {
        super(acc, call_id);
        this.cdr_id = cdr_id;
    }

    public long getCdrId() {
        return cdr_id;
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            // If the call info cannot be read, the method returns early and the observer is not
            // notified of the media change.
            return;
        }
        CallMediaInfoVector cmiv = ci.getMedia();
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            // Audio on remote hold is connected as well as active audio.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
                // unfortunately, on Java too, the returned Media cannot be
                // downcasted to AudioMedia
                Media m = getMedia(i);
                AudioMedia am = AudioMedia.typecastFromMedia(m);
                // connect ports
                try {
                    RsEndpoint.ep.audDevManager().getCaptureDevMedia().startTransmit(am);
                    // Connecting capture to the call and the call to playback gives two-way audio;
                    // failures here are ignored and the loop continues.
                    am.startTransmit(RsEndpoint.ep.audDevManager().getPlaybackDevMedia());
                } catch (Exception ignored) {
                }
            } else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO &&
                    cmi.getStatus() == pjsua_call_media_status
                            .PJSUA_CALL_MEDIA_ACTIVE &&
                    cmi.getVideoIncomingWindowId() != pjsua2Constants.INVALID_ID)
            {
                // With more than one qualifying video stream, only the last stream's window and
                // preview are kept.
                vidWin = new VideoWindow(cmi.getVideoIncomingWindowId());

                vidPrev = new VideoPreview(cmi.getVideoCapDev());
            }
        }
        SipServiceBroker.observer.notifyCallMediaState(this);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        // The observer is notified before the disconnected check, so it sees the final state while
        // the native call still exists.
        SipServiceBroker.observer.notifyCallState(this);
        try {
            if (getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                // Delete the call
                delete();
            }
        } catch (Exception e) {
        }
    }
}
