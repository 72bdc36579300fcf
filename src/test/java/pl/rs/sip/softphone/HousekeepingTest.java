/*
 * Checks how history is trimmed when the service starts. It fills the store with
 * SIP_SERVICE_MAX_HISTORY_SIZE + 5 conversations of one SMS each, gives the oldest of them a later
 * message, and starts the app again. Only the conversations with the newest latest message must
 * remain, each with all of its records. sms feeds one message through SipNetwork.incomingMessage
 * with an insert-date header, and count reads a cursor's row count and closes it.
 */
package pl.rs.sip.softphone;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipNetwork;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import pl.rs.sip.softphone.database.DatabaseHelper;
import stubs.Host;

import static org.junit.Assert.assertEquals;

/** The service start keeps the newest conversations, at most SIP_SERVICE_MAX_HISTORY_SIZE. */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

    /** An SMS from ext, stored by the app with the service's insert date. */
    static void sms(String ext, String date) {
        // The body goes in as Base64 of UTF-8 text. The X-Msg-Insert-Date header gives each
        // message its own minute, which fixes the order of the conversations.
        SipNetwork.incomingMessage("sip:" + ext + "@service.example", "text/plain",
                Base64.getEncoder().encodeToString("Cześć".getBytes(StandardCharsets.UTF_8)), "X-Msg-InsertDate: " + date);
    }

    /**
     * Returns the row count and closes the cursor, so a fresh query can be passed inline without
     * leaking it.
     */
    static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void serviceStartDropsTheOldestConversationsWhole() throws Exception {
        Host.boot(true);
        Host.firstStart();
        // Five more conversations than the limit, so exactly five must go at the next start.
        int conversations = Constant.SIP_SERVICE_MAX_HISTORY_SIZE + 5;
        for (int i = 0; i < conversations; i++) {
            sms(String.valueOf(600000000 + i), String.format("2024-03-01 10:%02d:00", i));
        }
        // The oldest conversation gets a message a day later: it is the newest one now.
        sms("600000000", "2024-03-02 09:00:00");
        // There are one more message than conversations, yet the count equals conversations, so
        // getHistoryRecords gives one row per conversation. Before the restart nothing is dropped.
        Host.settle();
        assertEquals(conversations, count(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getHistoryRecords()));

        // nextStart starts the app again, and that start runs the trimming checked below.
        FirstStartTest.nextStart();
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        Cursor history = db.getHistoryRecords();
        assertEquals(Constant.SIP_SERVICE_MAX_HISTORY_SIZE, history.getCount());
        history.moveToFirst();
        // The first row is the conversation with the newest message, so 600000000 leads after its
        // second message.
        assertEquals("600000000", history.getString(history.getColumnIndex("extension")));
        history.close();
        // Both of its messages are kept: a conversation that survives is kept whole.
        assertEquals(2, count(db.getHistoryRecordsForExtension("600000000")));
        // Once 600000000 moved up, extensions 600000001 to 600000005 held the five oldest dates,
        // so all of their records are gone.
        for (int i = 1; i <= 5; i++) {
            assertEquals(0, count(db.getHistoryRecordsForExtension(String.valueOf(600000000 + i))));
        }
        // 600000006 is now the oldest conversation kept, still with its single message.
        assertEquals(1, count(db.getHistoryRecordsForExtension("600000006")));
    }
}
