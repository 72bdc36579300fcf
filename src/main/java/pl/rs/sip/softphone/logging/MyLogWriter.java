/*
 * Receives pjsua2 log entries through its write callback and drops every one, so none are output.
 */
package pl.rs.sip.softphone.logging;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public class MyLogWriter extends LogWriter {
    private final static String TAG = "MyLogWriter";

    // Log entries are discarded
    @Override
    public void write(LogEntry entry) {
    }
}
