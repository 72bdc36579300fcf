// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

/**
 * Receives the library's log lines (level at most LogConfig's level) once set in LogConfig.
 */
public abstract class LogWriter {
    public abstract void write(LogEntry entry);
}
