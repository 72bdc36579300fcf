package pl.rs.sip.softphone.commons;

import android.content.Context;
import android.database.DatabaseUtils;

import pl.rs.sip.softphone.database.DatabaseHelper;

/**
 * Counts unread call records: all of them for the main screen's badge, one conversation's for its
 * row in the messages list.
 */
public class UnreadManager {

	public static int getUnreadMsgCount(Context ctx) {
		return (int) DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(ctx).getReadableDatabase(),
				"call_records", "is_read = 0");
	}

	public static int getUnreadMsgForExtCount(Context ctx, String ext) {
		return (int) DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(ctx).getReadableDatabase(),
				"call_records", "is_read = 0 and extension = ?", new String[]{ext});
	}
}
