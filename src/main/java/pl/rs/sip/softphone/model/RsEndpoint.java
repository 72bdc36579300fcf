/*
 * Owns the pjsua2 Endpoint and its EpConfig as static fields shared across the app (RsCall reaches
 * the sound devices through RsEndpoint.ep). The expected order is init, which creates the library,
 * configures logging, user agent and media, initialises it, and raises opus priority; then
 * transportCreate or transportModify; then libStart; and finally deinit. Most failures are
 * swallowed, so a failed step leaves the library partly set up without telling the caller.
 */
package pl.rs.sip.softphone.model;

import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua2Constants;
import org.pjsip.pjsua2.pjsua_state;

import pl.rs.sip.softphone.logging.MyLogWriter;

public class RsEndpoint {
    public static EpConfig epConfig = new EpConfig();
    public static Endpoint ep = new Endpoint();
    /**
     * Level 4 is applied to both the log file level and the console level.
     */
    private final int LOG_LEVEL = 4;
    private int transportId = pjsua2Constants.INVALID_ID;
    private MyLogWriter logWriter;

    public pjsua_state checkLibState() {
        return ep.libGetState();
    }

    public void deinit() {
        try {
            ep.libDestroy();
        } catch (Exception e) {
        }
        ep.delete();
        // After deinit the static ep is null, and later calls on this class, or on RsEndpoint.ep,
        // throw NullPointerException.
        ep = null;
    }

    public void init(boolean mainThreadOnly) {
        try {
            ep.libCreate();
        } catch (Exception e) {
            // If libCreate fails, the method returns before any configuration is applied.
            return;
        }
        epConfig.getLogConfig().setLevel(LOG_LEVEL);
        epConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);
        LogConfig logConfig = epConfig.getLogConfig();
        logWriter = new MyLogWriter();
        logConfig.setWriter(logWriter);
        // Clears only the carriage-return and newline decoration bits and keeps the rest, so
        // entries reach the writer without line endings.
        logConfig.setDecor(logConfig.getDecor() &
                ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
                        pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));
        // Set ua config
        UaConfig uaConfig = epConfig.getUaConfig();
        uaConfig.setUserAgent("Pjsua2 Android " + ep.libVersion().getFull());
        uaConfig.setStunTryIpv6(true);
        StringVector servs = new StringVector();
        servs.add("stun.pjsip.org");
        uaConfig.setStunServer(servs);
        if (mainThreadOnly) {
            // With zero worker threads and main-thread-only mode, pjsua2 creates no internal
            // worker thread for event polling.
            uaConfig.setThreadCnt(0);
            uaConfig.setMainThreadOnly(true);
        }
        // Set media config
        MediaConfig medConfig = epConfig.getMedConfig();
        medConfig.setNoVad(true);
        // A tail length of 0 disables echo cancellation.
        medConfig.setEcTailLen(0);
        medConfig.setSndClockRate(16000);
        // Both the sound device and the conference bridge run at 16000 Hz, so no resampling is
        // needed between them.
        medConfig.setClockRate(16000);
        medConfig.setSndPlayLatency(0);
        medConfig.setSndRecLatency(0);
        // Jitter buffer values are in milliseconds: 300 initial, prefetch kept between 200 and
        // 3000, and a maximum of 3000.
        medConfig.setJbInit(300);
        medConfig.setJbMax(3000);
        medConfig.setJbMinPre(200);
        medConfig.setJbMaxPre(3000);
        epConfig.setMedConfig(medConfig);
        // Init pjsua2
        try {
            ep.libInit(epConfig);
        } catch (Exception e) {
            // If libInit fails, the codec priorities below are never set.
            return;
        }

        // Give the opus codec the highest priority
        try {
            CodecInfoVector cv = ep.codecEnum();
            for (int i = 0; i < cv.size(); i++) {
                CodecInfo ci = cv.get(i);
                // Every codec whose id contains opus, at any clock rate, gets priority 255,
                // placing it ahead of the other codecs.
                if (ci.getCodecId().contains("opus")) {
                    ci.setPriority((short) 255);
                    ep.codecSetPriority(ci.getCodecId(), (short) 255);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void libStart() {
        try {
            ep.libStart();
        } catch (Exception e) {
        }
    }

    public void transportCreate(pjsip_transport_type_e transport_type, TransportConfig transportConfig) {
        try {
            // The transport is always created as TLS, and its id is kept so that transportModify
            // can close it later.
            transportId = ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, transportConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * transportId of INVALID_ID means no transport exists yet, so nothing is closed.
     */
    public void transportModify(pjsip_transport_type_e transport_type, TransportConfig transportConfig) {
        try {
            if (transportId != pjsua2Constants.INVALID_ID) {
                ep.transportClose(transportId);
                // Blocks the calling thread for three seconds between closing the old transport
                // and creating the new one.
                Thread.sleep(3000);
            }
            // If creation fails, transportId still holds the id of the closed transport.
            transportId = ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, transportConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
