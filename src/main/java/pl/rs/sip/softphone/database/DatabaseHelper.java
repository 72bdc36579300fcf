package pl.rs.sip.softphone.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

import pl.rs.sip.softphone.Constant;

/**
 * Keeps every call, message and notice as a row of call_records. A conversation is all rows with
 * the same extension (the other party's number).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "call_records.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CALL_RECORDS = "call_records";

    /**
     * call_date is stored as text in this pattern, which also sorts by time. X-Msg-InsertDate of an
     * incoming message is stored as received, so it must use the same pattern.
     */
    public static final SimpleDateFormat DATE_PARSER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    // extension defaults to "" because an incoming call's row gets it only when the call ends.
    private static final String CREATE_CALL_RECORDS = "create table " + TABLE_CALL_RECORDS + " ("
            + "_id integer primary key autoincrement, "
            + "cdr_type text, "
            + "call_date text, "
            + "call_status integer, "
            + "call_duration integer, "
            + "is_read integer, "
            + "extension text default '', "
            + "used_number text, "
            + "base64_body blob, "
            + "content_type text, "
            + "img_id text, "
            + "img_code text, "
            + "vm_cgpa text)";

    private static final String NEWEST_FIRST = "call_date desc, _id desc";

    private static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new DatabaseHelper(ctx.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CALL_RECORDS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + TABLE_CALL_RECORDS);
        onCreate(db);
    }

    /**
     * Returns the new row's id, or -1 if the insert failed.
     */
    public long insertToCallRecords(ContentValues cv) {
        return getWritableDatabase().insert(TABLE_CALL_RECORDS, null, cv);
    }

    public void updateToCallRecords(long id, ContentValues cv) {
        getWritableDatabase().update(TABLE_CALL_RECORDS, cv, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Integer columns come back as Integer, text as String and the body as byte[]. An unknown id
     * (a call placed without a record has -1 or -777) gives empty values, not null.
     */
    public ContentValues getRecord(long id) {
        ContentValues cv = new ContentValues();
        Cursor c = getReadableDatabase().query(TABLE_CALL_RECORDS, null, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                switch (c.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        cv.put(c.getColumnName(i), c.getInt(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        cv.put(c.getColumnName(i), c.getBlob(i));
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                        cv.putNull(c.getColumnName(i));
                        break;
                    default:
                        cv.put(c.getColumnName(i), c.getString(i));
                }
            }
        }
        c.close();
        return cv;
    }

    /**
     * The latest row of each conversation, newest conversation first.
     */
    public Cursor getHistoryRecords() {
        return getReadableDatabase().rawQuery("select * from " + TABLE_CALL_RECORDS + " r where _id = "
                + "(select _id from " + TABLE_CALL_RECORDS + " where extension is r.extension order by " + NEWEST_FIRST + " limit 1) "
                + "order by " + NEWEST_FIRST, null);
    }

    /**
     * One conversation, oldest row first, as a chat reads.
     */
    public Cursor getHistoryRecordsForExtension(String ext) {
        return getReadableDatabase().query(TABLE_CALL_RECORDS, null, "extension = ?", new String[]{ext},
                null, null, "call_date asc, _id asc");
    }

    public void markAsRead(String ext) {
        ContentValues cv = new ContentValues();
        cv.put("is_read", 1);
        getWritableDatabase().update(TABLE_CALL_RECORDS, cv, "extension = ? and is_read = 0", new String[]{ext});
    }

    public void deleteFromCallRecordsWhereExt(String ext) {
        getWritableDatabase().delete(TABLE_CALL_RECORDS, "extension = ?", new String[]{ext});
    }

    public void deleteFromCallRecordsWhereId(String id) {
        getWritableDatabase().delete(TABLE_CALL_RECORDS, "_id = ?", new String[]{id});
    }

    /**
     * SIP_SERVICE_MAX_HISTORY_SIZE counts conversations (the rows of the messages list), not
     * records: the newest conversations by their latest record stay whole, older ones are deleted
     * with all their records.
     */
    public void deleteOldRecords() {
        getWritableDatabase().execSQL("delete from " + TABLE_CALL_RECORDS + " where extension not in "
                + "(select extension from " + TABLE_CALL_RECORDS + " group by extension "
                + "order by max(call_date) desc, max(_id) desc limit ?)",
                new Object[]{Constant.SIP_SERVICE_MAX_HISTORY_SIZE});
    }
}
