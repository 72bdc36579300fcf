/*
 * Places outgoing SIP calls and sends instant messages through the pjsua2 account in
 * SipService.account. Every call method creates an RsCall not yet bound to a pjsua call id and may
 * attach custom SIP headers. It then dials a URI built from the number and the account's registrar
 * URI, and only on success stores the call in SipService.currentCall and opens CallActivity. The
 * variants differ in the record id passed to RsCall, the headers they send, and the boolean extra
 * given to CallActivity.
 */
package pl.rs.sip.softphone.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.pjsua2Constants;

import pl.rs.sip.softphone.call.CallActivity;
import pl.rs.sip.softphone.commons.SipUriManipulator;
import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.service.SipService;

public class SipTelephonyHelper {

    private static final String TAG = "SipTelephonyHelper";

    /**
     * Needs a non-null cdrRecord and SipService.account; a null cdrRecord throws after the history
     * row has already been written.
     */
    public static void placeCallToVm(Context context, String destinationNumber, CdrHelper.CdrRecord cdrRecord) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        ContentValues contentValues = new ContentValues();
        // The row is written before dialing: an outgoing voice-mail entry, not answered, zero
        // seconds long, already marked read, dated now.
        contentValues.put("call_status", CallStatus.getValue(CallStatus.NOT_ANSWERED) );
        contentValues.put("cdr_type", CdrType.OUTGOING_VM.toString());
        contentValues.put("extension", destinationNumber);
        contentValues.put("used_number", destinationNumber);
        contentValues.put("call_duration", 0);
        contentValues.put("is_read", 1);
        contentValues.put("call_date", DatabaseHelper.DATE_PARSER.format(new Date()));

        long cdrRecordId = databaseHelper.insertToCallRecords(contentValues);

        // The third argument is the row id just inserted.
        RsCall call = new RsCall(SipService.account, pjsua2Constants.INVALID_ID, cdrRecordId);
        CallOpParam prm = new CallOpParam(true);
        SipHeaderVector headerVector = new SipHeaderVector();
        SipHeader accHeader = new SipHeader();
        accHeader.setHName("X-Msg-Ac");
        // A missing img_code or img_id goes out as the text null, so both headers are always sent.
        if(cdrRecord.img_code!=null){
            accHeader.setHValue(cdrRecord.img_code);
        }else {
            accHeader.setHValue("null");
        }

        headerVector.add(accHeader);
        SipHeader idHeader = new SipHeader();
        idHeader.setHName("X-Msg-Id");

        if(cdrRecord.img_id!=null){
            idHeader.setHValue(cdrRecord.img_id);
        }else {
            idHeader.setHValue("null");
        }

        headerVector.add(idHeader);
        prm.getTxOption().setHeaders(headerVector);
        try {
            call.makeCall(SipUriManipulator.buildUri(destinationNumber, SipService.account.cfg.getRegConfig().getRegistrarUri()), prm);
        }catch (Exception e){
            // On failure the native call is freed and nothing else happens: currentCall and the
            // screen stay untouched, and the inserted row is kept.
            call.delete();
            return;
        }
        SipService.currentCall = call;
        showCallActivityVM(context);
    }

    /**
     * Writes no history row and passes the fixed record id -777; the only header is X-Used-Nr
     * carrying usedNumber, and CallActivity gets the record-vm extra.
     */
    public static void placeCallToVmRecorder(Context context, String destinationNumber, String usedNumber) {
        RsCall call = new RsCall(SipService.account, pjsua2Constants.INVALID_ID, -777);
        CallOpParam prm = new CallOpParam(true);
        SipHeaderVector headerVector = new SipHeaderVector();
        SipHeader usedNumberHeader = new SipHeader();
        usedNumberHeader.setHName("X-Used-Nr");
        usedNumberHeader.setHValue(usedNumber);
        headerVector.add(usedNumberHeader);
        prm.getTxOption().setHeaders(headerVector);
        try {
            call.makeCall(SipUriManipulator.buildUri(destinationNumber, SipService.account.cfg.getRegConfig().getRegistrarUri()), prm);
        }catch (Exception e){
            call.delete();
            return;
        }
        SipService.currentCall = call;
        showCallActivityRecordVM(context);
    }

    /**
     * Both voice-mail starters use FLAG_ACTIVITY_CLEAR_TOP, so a CallActivity already in the task
     * is reused and the activities above it close; the two starters differ only in the extra key
     * they set.
     */
    public static void showCallActivityRecordVM(Context context) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle extras = new Bundle();
        extras.putBoolean("record-vm", true);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    public static void showCallActivityVM(Context context) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle extras = new Bundle();
        extras.putBoolean("consult-vm", true);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * A plain call with record id -1, no headers, no history row and no extras; failures are
     * dropped the same way as in the voice-mail calls.
     */
    public void placeCall(Context context, String destinationNumber) {
        RsCall call = new RsCall(SipService.account, pjsua2Constants.INVALID_ID, -1);
        CallOpParam prm = new CallOpParam(true);
        try {
            call.makeCall(SipUriManipulator.buildUri(destinationNumber, SipService.account.cfg.getRegConfig().getRegistrarUri()), prm);
        }catch (Exception e){
            call.delete();
            return;
        }
        SipService.currentCall = call;
        showCallActivity(context);
    }

    /**
     * Sends one message through a temporary buddy that is created without a presence subscription
     * and deleted on both paths. True only means no exception was raised, not that the message
     * arrived; errors are printed and give false.
     */
    public boolean sendSmMessage(Context context, String toUri, String content) {
        String destUri = SipUriManipulator.buildUri(toUri, SipService.account.cfg.getRegConfig().getRegistrarUri());
        BuddyConfig config = new BuddyConfig();
        config.setUri(destUri);
        config.setSubscribe(false);
        Buddy buddy = new RsBuddy(config);
        SendInstantMessageParam prm = new SendInstantMessageParam();
        prm.setContent(content);
        try {
            buddy.create(SipService.account, config);
            buddy.sendInstantMessage(prm);
            buddy.delete();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            buddy.delete();
            return false;
        }

    }
    public void showCallActivity(Context context) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

}
