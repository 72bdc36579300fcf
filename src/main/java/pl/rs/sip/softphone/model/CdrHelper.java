/*
 * Turns the current row of a database cursor into a CdrRecord with public fields. Each column is
 * read in its own try block, so a missing column (getColumnIndexOrThrow throws) or a bad value
 * only falls back to that field's default instead of failing the whole row. The cursor is never
 * moved, so the caller must position it on a row first.
 */
package pl.rs.sip.softphone.model;

import android.database.Cursor;

import java.util.Date;

import pl.rs.sip.softphone.database.DatabaseHelper;

public class CdrHelper {
    public static CdrRecord createCdr(Cursor cursor) {
        // A null cursor gives null, not an empty record.
        if (cursor == null) return null;
        CdrRecord result = new CdrRecord();
        Date date;
        try {
            String _date = cursor.getString(cursor.getColumnIndexOrThrow("call_date"));
            date = DatabaseHelper.DATE_PARSER.parse(_date);
        } catch (Exception e) {
            // If the column is missing or the text does not match DatabaseHelper.DATE_PARSER, the
            // record gets the current time instead.
            date = new Date();
        }
        result.call_date = date;

        String type = "";
        try {
            type = cursor.getString(cursor.getColumnIndexOrThrow("cdr_type"));
        } catch (Exception ignored) {
        }
        // When the column is missing, type stays "", which matches no CdrType, so cdr_type becomes
        // null.
        result.cdr_type = CdrType.getCdrType(type);

        int cdr_status = -1;
        try {
            cdr_status = cursor.getInt(cursor.getColumnIndexOrThrow("call_status"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fallback -1 matches no CallStatus code, so a missing column leaves call_status null.
        result.call_status = CallStatus.getCallStatus(cdr_status);

        byte[] content = null;
        try {
            content = cursor.getBlob(cursor.getColumnIndexOrThrow("base64_body"));
        } catch (Exception ignored) {
        }
        // Left null when the column cannot be read.
        result.base64_body = content;

        String used_number = "";
        try {
            used_number = cursor.getString(cursor.getColumnIndexOrThrow("used_number"));
        } catch (Exception ignored) {
        }
        result.used_number = used_number;

        String content_type = "";
        try {
            content_type = cursor.getString(cursor.getColumnIndexOrThrow("content_type"));
        } catch (Exception ignored) {
        }
        result.content_type = content_type;

        String img_id = "";
        try {
            img_id = cursor.getString(cursor.getColumnIndexOrThrow("img_id"));
        } catch (Exception ignored) {
        }
        result.img_id = img_id;

        String img_code = "";
        try {
            img_code = cursor.getString(cursor.getColumnIndexOrThrow("img_code"));
        } catch (Exception ignored) {
        }
        result.img_code = img_code;

        String extension = "";
        try {
            extension = cursor.getString(cursor.getColumnIndexOrThrow("extension"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        result.extension = extension;

        String id = "";
        try {
            id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        } catch (Exception ignored) {
        }
        result.id = id;
        int isReadInt = 0;
        try {
            isReadInt = cursor.getInt(cursor.getColumnIndexOrThrow("is_read"));
        } catch (Exception ignored) {
        }
        // Only the stored value 1 counts as read; 0, 2 or a missing column all give false.
        result.is_read = isReadInt == 1;


        return result;
    }

    /**
     * Plain data holder filled by createCdr; its field names mirror the database column names.
     */
    public static class CdrRecord {
        public String id;
        public CdrType cdr_type;
        public Date call_date;
        public CallStatus call_status;
        public String img_id; //for mms
        public String img_code; //for mms
        public String extension; // for all sorts of communication
        public byte[] base64_body;
        public String used_number;
        public String content_type;
        public boolean is_read;
    }
}
