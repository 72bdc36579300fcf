/*
 * Holds app-wide constants: server addresses and path for HTTP and SIP, a request code, SipService
 * settings, and the action names used by broadcast receivers.
 */
package pl.rs.sip.softphone;

public class Constant
{
    public static final String HTTP_SERVER_ADDRESS = "sip.example:8123";
    public static final String HTTP_ACTION_PATH = "/action.jsp";
    public static final String SIP_SERVER_ADDRESS = "sip.example:6062";
    public static final String SERVER_ADDR = "sip.example";


    public final static int SAVE_CONFIG                     = 1000;


    // SipService
    public final static int SIP_SERVICE_RETRY_INTERVAL      = 20;
    public final static int SIP_SERVICE_NOTIFICATION_ID     = 1000;

    public static final int SIP_SERVICE_MAX_HISTORY_SIZE    = 30;


    // Register receivers
    public static final String CALL_HISTORY_RC = "CALL_HISTORY_RC";
    /**
     * This value is the platform's broadcast action sent when the screen turns off.
     */
    public static final String NOTIFY_PHONE_SCREEN_OFF = "android.intent.action.SCREEN_OFF";
    public static final String INVITE_RC = "INVITE_RC";
}
