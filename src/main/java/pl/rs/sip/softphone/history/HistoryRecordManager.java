/*
 * Turns call-detail records into the colours, icon and text of one history row. prepareRecord
 * builds a CdrRecord from the cursor's current row and colours the three views by read state. It
 * then picks an icon and text by record type. parseInfoMessage gives the string-resource label for
 * calls, voicemail, MMS and invitations, parsePreview shortens message bodies, and parseDate
 * formats a timestamp relative to the current day.
 */
package pl.rs.sip.softphone.history;

import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.model.CallStatus;
import pl.rs.sip.softphone.model.CdrHelper;
import pl.rs.sip.softphone.model.CdrType;

public class HistoryRecordManager {
	/**
	 * Compares against local midnight today and midnight yesterday. Times after today's midnight
	 * give "HH:mm", so a call at 14:05 today gives "14:05". Times after yesterday's midnight give
	 * "wczoraj", and older ones give "yyyy/MM/dd". Because the comparisons are strict, a time
	 * exactly at a midnight falls into the next older bucket: today's midnight gives "wczoraj".
	 */
	public static String parseDate(Date d){
		Calendar today = new GregorianCalendar();
		Date now = new Date();
		today.setTime(now);
		today.set( Calendar.HOUR_OF_DAY, 0 );
		today.set( Calendar.MINUTE, 0 );
		today.set( Calendar.SECOND, 0 );
		today.set( Calendar.MILLISECOND, 0 );
		Date date_today = today.getTime();
		if (d.getTime() > date_today.getTime()){
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			return dateFormat.format(d);
		}
		else{
			Calendar yesterday = new GregorianCalendar();
			yesterday.setTime(new Date());
			yesterday.set( Calendar.HOUR_OF_DAY, 0 );
			yesterday.set( Calendar.MINUTE, 0 );
			yesterday.set( Calendar.SECOND, 0 );
			yesterday.set( Calendar.MILLISECOND, 0 );
			// Subtracting the day through the calendar keeps the value at midnight even across
			// month and year boundaries.
			yesterday.add(Calendar.DAY_OF_YEAR, -1);
			Date date_yesterday = yesterday.getTime();
			if (d.getTime() > date_yesterday.getTime()){
				return "wczoraj";
			}
			else{
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
				return dateFormat.format(d);
			}
		}
	}
	
	/**
	 * An incoming call whose status is none of the three handled ones falls through to the later
	 * checks, matches none and gets "". SMS types and any other unmatched type get "" as well.
	 */
	public static String parseInfoMessage(Context context, CdrHelper.CdrRecord dbItem){
		if (dbItem.cdr_type == CdrType.INCOMING_MMS)
			return context.getString(R.string.history_record_text_mms);
		else if (dbItem.cdr_type == CdrType.INCOMING_CALL){
			if (dbItem.call_status == CallStatus.ANSWERED)
				return context.getString(R.string.history_record_text_answered);
			else if (dbItem.call_status == CallStatus.REJECTED)
				return context.getString(R.string.history_record_text_rejected);
			else if (dbItem.call_status == CallStatus.NOT_ANSWERED)
				return context.getString(R.string.history_record_text_missed_call);
		}
		if (dbItem.cdr_type == CdrType.INCOMING_VM)
			return context.getString(R.string.history_record_text_voicemail);
		if (dbItem.cdr_type == CdrType.OUTGOING_VM)
			return context.getString(R.string.history_record_text_connected_voicemail);
		if (dbItem.cdr_type == CdrType.CALL_ME)
			return context.getString(R.string.history_record_text_invitation);
		return "";
	}
	
	/**
	 * Keeps the first 10 characters and appends " ...". "Hello world!" (12 characters) becomes
	 * "Hello worl ...", a text of 10 or fewer characters is returned unchanged, and null gives "".
	 */
	public static String parsePreview(String text){
		if (text != null)
            return text.length() > 10 ? text.substring(0, 10) + " ..." : text;
		return "";
	}
	
	/**
	 * The type checks are separate ifs. A type that none of them matches changes only the colours
	 * and leaves the icon and text as they were.
	 */
	public static void prepareRecord(Context context, TextView message, TextView number, TextView date, Cursor c){
		CdrHelper.CdrRecord cdr = CdrHelper.createCdr(c);
		
    	// Read records use the muted "old" colours; unread ones use white, with the new-date
    	// colour for the date.
    	if (cdr.is_read){
    		message.setTextColor(context.getResources().getColor(R.color.history_message_old));
    		date.setTextColor(context.getResources().getColor(R.color.history_date_old));
	    	number.setTextColor(context.getResources().getColor(R.color.history_number_old));
    	}
    	else{
    		message.setTextColor(context.getResources().getColor(R.color.white));
    		date.setTextColor(context.getResources().getColor(R.color.history_date_new));
	    	number.setTextColor(context.getResources().getColor(R.color.white));
    	}
    	if (cdr.cdr_type == CdrType.INCOMING_MMS){
    		if (cdr.is_read)
    			message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mms_old_message_icon, 0, 0, 0);
    		else
    			message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mms_new_message_icon, 0, 0, 0);
			message.setText(HistoryRecordManager.parseInfoMessage(context, cdr));
    	}
    	if (cdr.cdr_type == CdrType.INCOMING_SMS || cdr.cdr_type == CdrType.OUTGOING_SMS || cdr.cdr_type == CdrType.FRIENDLY_REMINDER){
    		int icon;
    		if (cdr.is_read)
    			icon = R.drawable.sms_old_message_icon;
    		else
	    		icon = R.drawable.sms_new_message_icon;
	    	message.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
	    	try {
				// The body bytes are decoded as UTF-8 and cut to a preview. Every Java platform
				// must support UTF-8, so the empty catch is not reached.
				String text = new String(cdr.base64_body, "UTF-8");
				text = HistoryRecordManager.parsePreview(text);
				message.setText(text);
			} catch (UnsupportedEncodingException e) {}
    	}
		if (cdr.cdr_type == CdrType.INCOMING_CALL){
			// Incoming-call icons depend on the status as well as the read state. A status other
			// than the three handled ones leaves the icon unchanged, and parseInfoMessage then
			// sets the text to "".
			if (cdr.call_status == CallStatus.ANSWERED)
				message.setCompoundDrawablesWithIntrinsicBounds(
						(!cdr.is_read) ?
							R.drawable.call_received_new_message_icon :
								R.drawable.call_received_old_message_icon, 0, 0, 0);
			if (cdr.call_status == CallStatus.REJECTED)
				message.setCompoundDrawablesWithIntrinsicBounds(
						(!cdr.is_read) ?
							R.drawable.call_rejected_new_message_icon :
								R.drawable.call_rejected_old_message_icon, 0, 0, 0);
			if (cdr.call_status == CallStatus.NOT_ANSWERED)
				message.setCompoundDrawablesWithIntrinsicBounds(
						(!cdr.is_read) ?
							R.drawable.call_missed_new_message_icon :
								R.drawable.call_missed_old_message_icon, 0, 0, 0);
			message.setText(HistoryRecordManager.parseInfoMessage(context, cdr));
    	}
		if (cdr.cdr_type == CdrType.INCOMING_VM){
			if (!cdr.is_read)
				message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.voicemail_new_message_icon, 0, 0, 0);
			else
				message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.voicemail_old_message_icon, 0, 0, 0);
			message.setText(HistoryRecordManager.parseInfoMessage(context, cdr));
    	}
		// Outgoing voicemail uses the same icons as incoming voicemail; only the text from
		// parseInfoMessage differs.
		if(cdr.cdr_type == CdrType.OUTGOING_VM) {
			if (!cdr.is_read)
				message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.voicemail_new_message_icon, 0, 0, 0);
			else
				message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.voicemail_old_message_icon, 0, 0, 0);
			message.setText(HistoryRecordManager.parseInfoMessage(context, cdr));
		}
		// CALL_ME records reuse the MMS icons.
		if (cdr.cdr_type == CdrType.CALL_ME){
			if (!cdr.is_read)
				message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mms_new_message_icon, 0, 0, 0);
			else
				message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mms_old_message_icon, 0, 0, 0);
			message.setText(HistoryRecordManager.parseInfoMessage(context, cdr));
    	}
	}
}
