// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The library instance: its state (NULL -> CREATED -> INIT -> RUNNING), log settings, codecs and
 * transports. Accounts and calls live in SipNetwork.
 */
public class Endpoint {
    /** The endpoint last constructed: the one the library runs on. */
    static Endpoint instance;

    private pjsua_state state = pjsua_state.PJSUA_STATE_NULL;
    private LogWriter logWriter;
    private long logLevel;
    private long logDecor;
    private final Map<String, Short> codecs = new LinkedHashMap<>();
    private final Set<Integer> transports = new HashSet<>();
    private int nextTransportId = 0;
    private final AudDevManager audDevManager = new AudDevManager();

    public Endpoint() {
        instance = this;
    }

    public void libCreate() throws Exception {
        requireState(pjsua_state.PJSUA_STATE_NULL);
        state = pjsua_state.PJSUA_STATE_CREATED;
    }

    public void libInit(EpConfig prmEpConfig) throws Exception {
        requireState(pjsua_state.PJSUA_STATE_CREATED);
        LogConfig logConfig = prmEpConfig.getLogConfig();
        logWriter = logConfig.getWriter();
        logLevel = logConfig.getLevel();
        logDecor = logConfig.getDecor();
        // The codecs this build registers, with the library's default priority.
        for (String codecId : new String[]{"opus/48000/2", "G722/16000/1", "PCMU/8000/1", "PCMA/8000/1"})
            codecs.put(codecId, (short) 128);
        state = pjsua_state.PJSUA_STATE_INIT;
    }

    public void libStart() throws Exception {
        requireState(pjsua_state.PJSUA_STATE_INIT);
        state = pjsua_state.PJSUA_STATE_RUNNING;
        log(3, "pjsua2 " + libVersion().getFull() + " uruchomiona");
    }

    /**
     * Ends the calls still in progress (their callbacks run), drops the accounts' registrations and
     * the transports.
     */
    public void libDestroy() throws Exception {
        SipNetwork.shutdown();
        transports.clear();
        codecs.clear();
        state = pjsua_state.PJSUA_STATE_NULL;
    }

    public void delete() {
        if (state != pjsua_state.PJSUA_STATE_NULL) {
            try {
                libDestroy();
            } catch (Exception ignored) {
            }
        }
        if (instance == this)
            instance = null;
    }

    public pjsua_state libGetState() {
        return state;
    }

    public Version libVersion() {
        return new Version("2.8");
    }

    public CodecInfoVector codecEnum() throws Exception {
        CodecInfoVector cv = new CodecInfoVector();
        for (Map.Entry<String, Short> codec : codecs.entrySet())
            cv.add(new CodecInfo(codec.getKey(), codec.getValue()));
        return cv;
    }

    public void codecSetPriority(String codec_id, short priority) throws Exception {
        if (!codecs.containsKey(codec_id))
            throw new Exception("Nieznany kodek: " + codec_id);
        codecs.put(codec_id, priority);
    }

    /**
     * A TLS transport needs the CA list file it is given to be readable.
     */
    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        if (state != pjsua_state.PJSUA_STATE_INIT && state != pjsua_state.PJSUA_STATE_RUNNING)
            throw new Exception("Biblioteka nie jest zainicjowana");
        String caListFile = cfg.getTlsConfig().getCaListFile();
        if (!caListFile.isEmpty() && !new File(caListFile).canRead())
            throw new Exception("Nie można wczytać listy CA: " + caListFile);
        int id = nextTransportId++;
        transports.add(id);
        log(4, "Transport TLS " + id + " na porcie " + cfg.getPort());
        return id;
    }

    public void transportClose(int transportId) throws Exception {
        if (!transports.remove(transportId))
            throw new Exception("Nieznany transport: " + transportId);
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    private void requireState(pjsua_state expected) throws Exception {
        if (state != expected)
            throw new Exception("Nieprawidłowy stan biblioteki: " + state);
    }

    /** Throws unless libInit has run on the current endpoint. */
    static void requireInit() throws Exception {
        if (instance == null || instance.state.swigValue() < pjsua_state.PJSUA_STATE_INIT.swigValue())
            throw new Exception("Biblioteka nie jest zainicjowana");
    }

    static boolean hasTransport() {
        return instance != null && !instance.transports.isEmpty();
    }

    /** Writes a line to the LogWriter when level is within the configured one, decorated as set. */
    static void log(int level, String msg) {
        Endpoint ep = instance;
        if (ep == null || ep.logWriter == null || level > ep.logLevel)
            return;
        if ((ep.logDecor & pj_log_decoration.PJ_LOG_HAS_CR.swigValue()) != 0)
            msg += "\r";
        if ((ep.logDecor & pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) != 0)
            msg += "\n";
        ep.logWriter.write(new LogEntry(level, msg));
    }
}
