/*
 * Bridges pjsua2 account callbacks to the app. Incoming calls and instant messages are parsed from
 * the whole SIP message into ContentValues by MsgParamManager, given default column values,
 * inserted as call records through the shared DatabaseHelper, and then announced to
 * SipServiceBroker.observer with the new row id. Registration changes are forwarded to the same
 * observer. For MMS messages, the image is fetched synchronously over HTTP before the row is
 * inserted.
 */
package pl.rs.sip.softphone.model;

import android.content.ContentValues;
import android.content.Context;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;

import pl.rs.sip.softphone.commons.MsgParamManager;
import pl.rs.sip.softphone.commons.SipUriManipulator;
import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.https.DialogueRequest;
import pl.rs.sip.softphone.https.HttpClientWorker;
import pl.rs.sip.softphone.service.SipServiceBroker;

public class RsAccount extends Account {
    public AccountConfig cfg;
    Context ctx;
    DatabaseHelper db;

    public RsAccount(AccountConfig config, Context ctx) {
        super();
        cfg = config;
        this.ctx = ctx;
        // The database helper comes from its shared instance for this context.
        db = DatabaseHelper.getInstance(ctx);
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        ContentValues cv = MsgParamManager.msgToCV(prm.getRdata().getWholeMsg());
        cv.put("call_status", CallStatus.getValue(CallStatus.NOT_ANSWERED));
        cv.put("cdr_type", CdrType.INCOMING_CALL.toString());
        cv.put("call_duration", 0);
        cv.put("is_read", 0);
        // The row is inserted before the call object exists, so the RsCall can carry the row id.
        long _id = db.insertToCallRecords(cv);
        RsCall call = new RsCall(this, prm.getCallId(), _id);
        SipServiceBroker.observer.notifyIncomingCall(call);
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        ContentValues cv = MsgParamManager.msgToCV(prm.getRdata().getWholeMsg());
        cv.put("extension", SipUriManipulator.extractExtension(prm.getFromUri()));
        cv.put("call_duration", 0);
        cv.put("call_status", CallStatus.getValue(CallStatus.ANSWERED));
        cv.put("is_read", 0);
        if (prm.getMsgBody() != null)
            cv.put("base64_body", Base64.decode(prm.getMsgBody(), Base64.DEFAULT));
        if (cv.get("cdr_type") == null || cv.getAsString("cdr_type").isEmpty())
            cv.put("cdr_type", CdrType.INCOMING_SMS.toString());
        // The image is fetched only for incoming MMS messages that carry both a non-empty img_id
        // and a non-empty img_code.
        if (cv.getAsString("cdr_type").equals(CdrType.INCOMING_MMS.toString()) &&
                cv.get("img_id") != null &&
                !cv.getAsString("img_id").isEmpty() &&
                cv.get("img_code") != null &&
                !cv.getAsString("img_code").isEmpty()) {
            Map<String, String> queryParams = new HashMap<>();
            queryParams.put(HttpMsgAttributes.ACTION, "get_mmsimg");
            queryParams.put(HttpMsgAttributes.IMAGE_ID, cv.getAsString("img_id"));
            queryParams.put(HttpMsgAttributes.CODE, cv.getAsString("img_code"));
            // This is a blocking HTTP request made inside the pjsua2 callback.
            JSONObject response = HttpClientWorker.execute(new DialogueRequest(queryParams), ctx);
            try {
                // A null response skips both branches, so the row keeps the SIP body.
                if (response != null)
                    if (response.has(HttpMsgAttributes.RETURN_CODE) && response.getInt(HttpMsgAttributes.RETURN_CODE) == 0 && response.has(HttpMsgAttributes.CONTENT) && response.getString(HttpMsgAttributes.CONTENT) != null) {
                        // The returned content string is stored as its bytes without Base64
                        // decoding, replacing any body decoded above.
                        cv.put("base64_body", response.getString(HttpMsgAttributes.CONTENT).getBytes());
                    } else
                        throw new Exception("GetSmMessagesTask - wrong return_code " + response.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A message typed incoming_call replaces the ANSWERED status set earlier with
        // NOT_ANSWERED.
        if (cv.getAsString("cdr_type").equals(CdrType.INCOMING_CALL.toString()))
            cv.put("call_status", CallStatus.getValue(CallStatus.NOT_ANSWERED));
        long _id = db.insertToCallRecords(cv);
        RsIm im = new RsIm(_id);
        SipServiceBroker.observer.notifyIncomingIM(im);
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        // Forwards the registration status code, reason text and expiration unchanged.
        SipServiceBroker.observer.notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
    }
}
