// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

public class LogConfig {
    private long level = 5;
    /**
     * Unused here: this stub writes no console log, unlike pjsua2.
     */
    private long consoleLevel = 4;
    private long decor = pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue();
    private LogWriter writer;

    public long getLevel() {
        return level;
    }

    public void setLevel(long level) {
        this.level = level;
    }

    public void setConsoleLevel(long consoleLevel) {
        this.consoleLevel = consoleLevel;
    }

    public long getDecor() {
        return decor;
    }

    public void setDecor(long decor) {
        this.decor = decor;
    }

    public LogWriter getWriter() {
        return writer;
    }

    public void setWriter(LogWriter writer) {
        this.writer = writer;
    }
}
