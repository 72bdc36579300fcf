/*
 * Turns the text of an incoming SIP message that carries X- header lines into ContentValues for a
 * database row. Each line is matched against the header names below, and the trimmed value is
 * stored under a column key. A missing insert date is filled with the current time, formatted by
 * DatabaseHelper.DATE_PARSER.
 */
package pl.rs.sip.softphone.commons;

import android.content.ContentValues;

import java.util.Date;

import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.model.CdrType;

public class MsgParamManager {

	public static final String ATTR_MSG_TYPE = "X-Msg-Type";
	public static final String ATTR_MSG_ID = "X-Msg-Id";
	public static final String ATTR_MSG_CODE = "X-Msg-Ac";
	public static final String ATTR_MSG_INSERT_DATE = "X-Msg-InsertDate";
	public static final String ATTR_MSG_CONTENT_TYPE = "X-Msg-CtntType";
	public static final String ATTR_MSG_USED_NR = "X-Used-Nr";
	public static final String ATTR_VM_CGPA = "X-Vm-CgPa";

	/**
	 * A null message yields empty ContentValues, with no call_date. When a header repeats, the
	 * later line wins because put overwrites.
	 */
	public static ContentValues msgToCV (String msg) {
		ContentValues ret = new ContentValues();

		if(msg != null) {
			String[] inMsg = msg.split("\n");
			for (String row : inMsg) {
				// contains matches the header anywhere in the line; replaceAll then removes each
				// "name:" occurrence and trim drops the spaces, so "X-Msg-Id: 42" gives "42".
				if (row.contains(ATTR_MSG_TYPE + ":")) {
					String val = row.replaceAll(ATTR_MSG_TYPE + ":", "").trim();

					// Unknown type values leave cdr_type unset.
					if (val.equals("mms")) {
						ret.put("cdr_type", CdrType.INCOMING_MMS.toString());
					} else if (val.equals("vm")) {
						ret.put("cdr_type", CdrType.INCOMING_VM.toString());
					} else if (val.equals("call-not-answered")) {
						ret.put("cdr_type", CdrType.INCOMING_CALL.toString());
					}
				}

				if (row.contains(ATTR_MSG_ID + ":")) {
					String val = row.replaceAll(ATTR_MSG_ID + ":", "").trim();
					ret.put("img_id", val);
				}

				if (row.contains(ATTR_MSG_CODE + ":")) {
					String val = row.replaceAll(ATTR_MSG_CODE + ":", "").trim();
					ret.put("img_code", val);
				}

				if (row.contains(ATTR_MSG_USED_NR + ":")) {
					String val = row.replaceAll(ATTR_MSG_USED_NR + ":", "").trim();
					ret.put("used_number", val);
				}

				if (row.contains(ATTR_MSG_CONTENT_TYPE + ":")) {
					String val = row.replaceAll(ATTR_MSG_CONTENT_TYPE + ":", "").trim();
					ret.put("content_type", val);
				}

				if (row.contains(ATTR_VM_CGPA + ":")) {
					String val = row.replaceAll(ATTR_VM_CGPA + ":", "").trim();
					ret.put("vm_cgpa", val);
				}

				if (row.contains(ATTR_MSG_INSERT_DATE + ":")) {
					String val = row.replaceAll(ATTR_MSG_INSERT_DATE + ":", "").trim();
					ret.put("call_date", val);
				}
			}

			// Defaults the date to now only when no X-Msg-InsertDate line was present.
			if (!ret.containsKey("call_date")) {
				ret.put("call_date", DatabaseHelper.DATE_PARSER.format(new Date()));
			}
		}

		return ret;
	}
}
