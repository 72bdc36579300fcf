package pl.rs.sip.softphone.commons;

import android.content.Context;
import android.database.Cursor;

import pl.rs.sip.softphone.R;

public class VMManager {

	/**
	 * The text of a voicemail notice: the voicemail label followed by the caller's number from
	 * vm_cgpa, e.g. "Wiadomość głosowa: 601-234-567". Without a caller number only the label is
	 * shown.
	 */
	public static String parseMessage(Context ctx, Cursor c) {
		String text = ctx.getString(R.string.history_record_text_voicemail);
		String cgpa = c.getString(c.getColumnIndexOrThrow("vm_cgpa"));
		if (cgpa != null && !cgpa.isEmpty()) {
			text += ": " + PhoneNumberFormater.formatPhoneNumber(cgpa);
		}
		return text;
	}
}
