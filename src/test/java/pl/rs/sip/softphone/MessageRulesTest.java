/*
 * Checks the helpers that messages rest on, without going through the screens. MsgParamManager
 * turns raw SIP X- headers into ContentValues, and CdrHelper builds records from cursors.
 * SipUriManipulator and PhoneNumberFormater handle URIs and numbers, HistoryRecordManager gives
 * date and info texts, and UnreadManager counts unread rows. Inputs are built directly as strings,
 * MatrixCursors or database rows.
 */
package pl.rs.sip.softphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pl.rs.sip.softphone.commons.MsgParamManager;
import pl.rs.sip.softphone.commons.PhoneNumberFormater;
import pl.rs.sip.softphone.commons.SipUriManipulator;
import pl.rs.sip.softphone.commons.UnreadManager;
import pl.rs.sip.softphone.commons.VMManager;
import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.history.HistoryRecordManager;
import pl.rs.sip.softphone.model.CallStatus;
import pl.rs.sip.softphone.model.CdrHelper;
import pl.rs.sip.softphone.model.CdrType;

import static org.junit.Assert.*;

/** The rules messages rest on: headers to values, records, numbers, URIs, dates, unread counts. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void msgToCVTakesTheXHeadersAndDatesAMessageWithoutOneNow() throws Exception {
        // A full raw message. Each X- header lands in its own column, and the type vm becomes
        // incoming_vm.
        ContentValues cv = MsgParamManager.msgToCV("MESSAGE sip:1@h SIP/2.0\r\nX-Msg-Type: vm\r\nX-Msg-Id: 12\r\n"
                + "X-Msg-Ac: 345\r\nX-Used-Nr: 730000001\r\nX-Msg-CtntType: image/png\r\nX-Vm-CgPa: 601234567\r\n"
                + "X-Msg-InsertDate: 2024-05-01 10:00:00\r\nContent-Length: 0\r\n\r\n");
        assertEquals("incoming_vm", cv.getAsString("cdr_type"));
        assertEquals("12", cv.getAsString("img_id"));
        assertEquals("345", cv.getAsString("img_code"));
        assertEquals("730000001", cv.getAsString("used_number"));
        assertEquals("image/png", cv.getAsString("content_type"));
        assertEquals("601234567", cv.getAsString("vm_cgpa"));
        assertEquals("2024-05-01 10:00:00", cv.getAsString("call_date"));
        // A bare header line without CRLF is parsed too; call-not-answered is stored as an
        // incoming call.
        assertEquals("incoming_call", MsgParamManager.msgToCV("X-Msg-Type: call-not-answered").getAsString("cdr_type"));

        // An unknown type gives no cdr_type. Without an insert-date header the date is set to now,
        // checked here to within five seconds.
        ContentValues other = MsgParamManager.msgToCV("X-Msg-Type: fax\r\n");
        assertNull(other.get("cdr_type"));
        long age = System.currentTimeMillis() - DatabaseHelper.DATE_PARSER.parse(other.getAsString("call_date")).getTime();
        assertTrue(age >= 0 && age < 5000);
        // Null input gives empty values rather than an exception.
        assertEquals(0, MsgParamManager.msgToCV(null).size());
    }

    @Test
    public void createCdrReadsEachColumnAndDefaultsTheMissingOnes() {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "cdr_type", "call_status", "is_read", "used_number", "base64_body"});
        // The id is read back as the string 7, call_status 2 reads as REJECTED, and is_read 1
        // reads as true.
        c.addRow(new Object[]{7, "incoming_mms", 2, 1, "730000001", new byte[]{1, 2}});
        c.moveToFirst();
        CdrHelper.CdrRecord r = CdrHelper.createCdr(c);
        assertEquals("7", r.id);
        assertEquals(CdrType.INCOMING_MMS, r.cdr_type);
        assertEquals(CallStatus.REJECTED, r.call_status);
        assertTrue(r.is_read);
        assertEquals("730000001", r.used_number);
        assertArrayEquals(new byte[]{1, 2}, r.base64_body);

        // Bad values fall back. The unparsable date jutro becomes now, the unknown type and the
        // missing status become null, is_read 2 becomes false, and the missing extension becomes
        // an empty string.
        MatrixCursor bad = new MatrixCursor(new String[]{"call_date", "cdr_type", "is_read"});
        bad.addRow(new Object[]{"jutro", "fax", 2});
        bad.moveToFirst();
        CdrHelper.CdrRecord d = CdrHelper.createCdr(bad);
        assertTrue(Math.abs(System.currentTimeMillis() - d.call_date.getTime()) < 5000);
        assertNull(d.cdr_type);
        assertNull(d.call_status);
        assertFalse(d.is_read);
        assertEquals("", d.extension);
        // A null cursor gives a null record.
        assertNull(CdrHelper.createCdr(null));
    }

    @Test
    public void sipUrisGiveTheirNumberAndNineDigitNumbersAreFormatted() {
        // The number is the text between sip: and @, with or without a display name or URI
        // parameters. A URI with no @ gives NaN.
        assertEquals("600100200", SipUriManipulator.extractExtension("\"Jan\" <sip:600100200@service.example>"));
        assertEquals("600100200", SipUriManipulator.extractExtension("<sip:600100200@service.example;transport=tls>"));
        assertEquals("NaN", SipUriManipulator.extractExtension("sip:service.example"));
        // buildUri puts the number right after sip: in the domain URI and keeps its parameters. A
        // domain without sip: gives null.
        assertEquals("sip:2nr@service.example;transport=tls", SipUriManipulator.buildUri("2nr", "sip:service.example;transport=tls"));
        assertNull(SipUriManipulator.buildUri("2nr", "service.example"));
        // phone numbers are formatted only when nine digits
        assertEquals("600-100-200", PhoneNumberFormater.formatPhoneNumber(" 600100200 "));
        assertEquals("48600100200", PhoneNumberFormater.formatPhoneNumber("48600100200"));
        // With false as the second argument, a nine-character input containing a letter gives an
        // empty string.
        assertEquals("", PhoneNumberFormater.formatPhoneNumber("60010020a", false));
        assertEquals("null", PhoneNumberFormater.formatPhoneNumber(null));
    }

    @Test
    public void recordDatesReadAsTimeYesterdayOrDateAndEachTypeHasItsText() {
        Calendar cal = Calendar.getInstance();
        // Five seconds after midnight today shows as a time. Twelve hours earlier falls on
        // yesterday. One more day back shows the full yyyy/MM/dd date.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 5);
        assertEquals("00:00", HistoryRecordManager.parseDate(cal.getTime()));
        cal.add(Calendar.HOUR_OF_DAY, -12);
        assertEquals("wczoraj", HistoryRecordManager.parseDate(cal.getTime()));
        cal.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(cal.getTime()), HistoryRecordManager.parseDate(cal.getTime()));

        // Each type, and for calls each status, has its own label. A plain SMS gets an empty info
        // text.
        assertEquals("Wiadomość MMS", info(CdrType.INCOMING_MMS, null));
        assertEquals("Połączenie odebrane", info(CdrType.INCOMING_CALL, CallStatus.ANSWERED));
        assertEquals("Połączenie odrzucone", info(CdrType.INCOMING_CALL, CallStatus.REJECTED));
        assertEquals("Połączenie nieodebrane", info(CdrType.INCOMING_CALL, CallStatus.NOT_ANSWERED));
        assertEquals("Wiadomość głosowa", info(CdrType.INCOMING_VM, null));
        assertEquals("Połączenie z pocztą głosową", info(CdrType.OUTGOING_VM, null));
        assertEquals("Prośba o kontakt", info(CdrType.CALL_ME, null));
        assertEquals("", info(CdrType.INCOMING_SMS, null));

        // A voicemail row whose vm_cgpa is null gives the bare label, with no number after it.
        MatrixCursor vm = new MatrixCursor(new String[]{"vm_cgpa"});
        vm.addRow(new Object[]{null});
        vm.moveToFirst();
        assertEquals("Wiadomość głosowa", VMManager.parseMessage(ctx, vm));
    }

    @Test
    public void unreadCountsAreTotalAndPerConversationAndDropWhenMarkedRead() {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null); // this test's own database
        DatabaseHelper db = DatabaseHelper.getInstance(ctx);
        // Three unread rows, two of them for 600100200, and one read row.
        String[][] rows = {{"600100200", "0"}, {"600100200", "0"}, {"600100200", "1"}, {"600100300", "0"}};
        for (String[] row : rows) {
            ContentValues cv = new ContentValues();
            cv.put("extension", row[0]);
            cv.put("is_read", Integer.parseInt(row[1]));
            cv.put("call_date", DatabaseHelper.DATE_PARSER.format(new Date()));
            db.insertToCallRecords(cv);
        }
        assertEquals(3, UnreadManager.getUnreadMsgCount(ctx));
        assertEquals(2, UnreadManager.getUnreadMsgForExtCount(ctx, "600100200"));
        assertEquals(0, UnreadManager.getUnreadMsgForExtCount(ctx, "600100999"));
        // markAsRead clears only the given extension, leaving the single unread row of 600100300.
        db.markAsRead("600100200");
        assertEquals(1, UnreadManager.getUnreadMsgCount(ctx));
        assertEquals(1, UnreadManager.getUnreadMsgForExtCount(ctx, "600100300"));
    }

    private String info(CdrType type, CallStatus status) {
        // A bare record with only type and status set, all the label checks here need.
        CdrHelper.CdrRecord r = new CdrHelper.CdrRecord();
        r.cdr_type = type;
        r.call_status = status;
        return HistoryRecordManager.parseInfoMessage(ctx, r);
    }
}
