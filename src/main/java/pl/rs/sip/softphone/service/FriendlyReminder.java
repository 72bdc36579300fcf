package pl.rs.sip.softphone.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Date;

import pl.rs.sip.softphone.MainActivity;
import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.commons.PhoneNumberFormater;
import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.model.CallStatus;
import pl.rs.sip.softphone.model.CdrType;
import pl.rs.sip.softphone.model.SnMyNumber;
import pl.rs.sip.softphone.notifications.RsNotificationManager;

/**
 * Posts an in-app reminder, at most one a day, for each number whose days-to-end value is "1" or
 * "0". The reminder is stored as a call record so it appears with the messages.
 */
public class FriendlyReminder {
    public static void friendlyReminderCheck(Context ctx) {
        for (SnMyNumber snMyNumber : SipService.snMyNumberList) {
            if (snMyNumber.getDaysToEndInt() != null) {
                // getDaysToEndInt is compared as text, so only exactly "1" and "0" match; "01" or
                // " 1" would not.
                if (snMyNumber.getDaysToEndInt().equals("1") || snMyNumber.getDaysToEndInt().equals("0")) {
                    if (!reminderWasSend(ctx, snMyNumber)) {
                        sendFriendlyReminder(snMyNumber, ctx);
                    }
                }
            }
        }
    }

    /**
     * Looks for a FRIENDLY_REMINDER record of the last day for the same number. previous is one
     * calendar day before now, so a record from 2 hours ago gives diff = 22 h and returns true.
     */
    public static boolean reminderWasSend(Context ctx, SnMyNumber snMyNumber) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor readCursor = db.rawQuery("select * from call_records where cdr_type = ? and used_number = ?", new String[]{CdrType.FRIENDLY_REMINDER.toString(), snMyNumber.getMyNumber()});
        while (readCursor.moveToNext()) {
            Calendar previousCalendar = Calendar.getInstance();
            previousCalendar.add(Calendar.DATE, -1);
            Date previous = previousCalendar.getTime();
            Date recordTime;
            try {
                String timeString = readCursor.getString(readCursor.getColumnIndexOrThrow("call_date"));
                recordTime = DatabaseHelper.DATE_PARSER.parse(timeString);
            } catch (Exception ex) {
                recordTime = new Date();
            }
            long diff = recordTime.getTime() - previous.getTime();
            long diffSeconds = diff / 1000;
            long diffHours = diffSeconds / 3600;

            // The cast truncates, so 23 h 59 min counts as 23. A record from before previous
            // gives a negative diff and does not count.
            if (diff >= 0 && (int) diffHours < 24) {
                readCursor.close();
                return true;
            }
        }
        readCursor.close();
        return false;
    }

    /**
     * Inserts the reminder as an unread row; reminderWasSend later matches it by used_number.
     */
    public static void sendFriendlyReminder(SnMyNumber snMyNumber, Context ctx) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(ctx);
        ContentValues cv = new ContentValues();
        cv.put("cdr_type", CdrType.FRIENDLY_REMINDER.toString());
        cv.put("call_date", DatabaseHelper.DATE_PARSER.format(new Date()));
        cv.put("call_status", CallStatus.getValue(CallStatus.ANSWERED));
        cv.put("is_read", 0);
        cv.put("call_duration", 0);
        cv.put("extension", snMyNumber.getMyNumber());
        cv.put("used_number", snMyNumber.getMyNumber());

        // The "$" is escaped because replaceAll treats the pattern as a regular expression.
        String body = ctx.getString(R.string.friendly_reminder_body_sms).replaceAll("\\$number_var", PhoneNumberFormater.formatPhoneNumber(snMyNumber.getMyNumber()));

        // Stored as raw bytes in the platform default charset.
        cv.put("base64_body", body.getBytes());
        dbHelper.insertToCallRecords(cv);
        if (MainActivity.activity != null) {
            MainActivity.activity.updateNewMessagesIndicator();
        }
        RsNotificationManager.showIMNotification(ctx);
        RsNotificationManager.signalIM(ctx);
    }
}
