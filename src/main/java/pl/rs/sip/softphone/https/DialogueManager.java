/*
 * Checks a login and password with the service by sending a "validate_user" request through
 * HttpClientWorker, and returns the numeric return code from the JSON reply.
 */
package pl.rs.sip.softphone.https;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import pl.rs.sip.softphone.model.HttpMsgAttributes;

public class DialogueManager {
    private static final String TAG = DialogueManager.class.getSimpleName();

    /**
     * @return the server's return code, or -100 if an exception occurred
     */
    public static int getAccountId(String login, String password, Context context) {
        
        Map<String, String> attrsMap = new HashMap<String, String>();
        attrsMap.put(HttpMsgAttributes.ACTION, "validate_user");
        attrsMap.put(HttpMsgAttributes.LOGIN, login);
        attrsMap.put(HttpMsgAttributes.PASSWORD, password);

        DialogueRequest dr = new DialogueRequest(attrsMap);
        JSONObject jsonObj = HttpClientWorker.execute(dr, context);

        // A null reply is turned into an exception, and so is a reply without the return-code
        // field. Both then share the -100 path with read errors such as a non-integer code.
        try {
            if (jsonObj == null) {
                throw new Exception("json obj is null");
            }
            
            if (jsonObj.has(HttpMsgAttributes.RETURN_CODE)) {
                return jsonObj.getInt(HttpMsgAttributes.RETURN_CODE);
            } else {
                throw new Exception("getAccountId - wrong return_code "+jsonObj.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return -100;
        }
    }
}
