/*
 * Delivers SIP messages through SipNetwork.incomingMessage and follows them into storage,
 * notifications, the tab badge, the HistoryFragment list and the CallDetailsActivity conversation
 * screen. Before each test the host boots and the messages tab is selected. Each test then
 * delivers messages with deliver and reads the results after Host.settle() through the record,
 * badge, history and text helpers. Conversation rows are listed newest first. Opening a
 * conversation marks it read and shows one bubble per stored record. The tall screen keeps every
 * row laid out, so getChildAt reaches each position.
 */
package pl.rs.sip.softphone;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.SipNetwork;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import pl.rs.sip.softphone.call.CallActivity;
import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.fragments.InviteFragment;
import pl.rs.sip.softphone.history.HistoryFragment;
import pl.rs.sip.softphone.https.DialogueRequest;
import pl.rs.sip.softphone.https.HttpClientWorker;
import pl.rs.sip.softphone.model.CdrHelper;
import pl.rs.sip.softphone.model.CdrType;
import pl.rs.sip.softphone.notifications.RsNotificationManager;
import pl.rs.sip.softphone.service.SipService;
import stubs.ActionServer;
import stubs.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Incoming SIP messages, the messages tab and the conversation screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall screen shows every row without scrolling
public class MessagesTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.boot(true);
        main = Host.firstStart();
        // Tab 1 is the messages tab; its badge and list are what the tests read.
        main.getTabLayout().getTabAt(1).select();
        Host.settle();
    }

    @Test
    public void incomingMessagesAreStoredNotifiedAndListedOneRowPerConversation() throws Exception {
        // The number is reserved by calling the service directly, so the app's list of own numbers
        // stays empty until a message that uses it arrives.
        String mine = reserveBlueNumber();
        byte[] png = png();
        // The server keeps the picture and returns its id and access code, which go into X-Msg-Id
        // and X-Msg-Ac.
        String[] img = ActionServer.start().addMmsImage(png);
        String now = DatabaseHelper.DATE_PARSER.format(new Date());
        deliver("600100200", b64("Cześć, oddzwoń proszę"), "X-Used-Nr: " + mine, "X-Msg-InsertDate: 2024-05-01 10:00:00");
        // An MMS with no body: the picture is fetched by id and code, and its Base64 becomes the
        // stored body.
        deliver("600100300", "", "X-Msg-Type: mms", "X-Msg-Id: " + img[0], "X-Msg-Ac: " + img[1],
                "X-Msg-CtntType: image/png", "X-Used-Nr: 730999999", "X-Msg-InsertDate: 2024-05-02 10:00:00");
        deliver("600100400", "", "X-Msg-Type: vm", "X-Vm-CgPa: 601234567", "X-Msg-Id: 77", "X-Msg-Ac: 1234",
                "X-Used-Nr: " + mine, "X-Msg-InsertDate: 2024-05-03 10:00:00");
        // Dated now, so its row shows the time rather than a date.
        deliver("600100500", "", "X-Msg-Type: call-not-answered", "X-Used-Nr: " + mine, "X-Msg-InsertDate: " + now);
        Host.settle();

        // The stored MMS body decodes to the exact bytes the server held.
        assertArrayEquals(png, Base64.decode(record("600100300", 0).base64_body, Base64.DEFAULT));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(RsNotificationManager.NOTIFY_IM_ID));
        // A message also vibrates, for 1000 ms.
        assertEquals(1000, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Four unread records give a badge of 4.
        assertEquals("4", badge());
        // A message using the newly reserved number made the app reload its own numbers.
        assertEquals(mine, SipService.snMyNumberList.get(0).getMyNumber()); // the numbers were refreshed

        ListView list = history();
        // One row per conversation, newest first; each row's date is HH:mm of the record when it
        // is from today.
        assertEquals(4, list.getChildCount());
        assertRow(list.getChildAt(0), "600-100-500", "Połączenie nieodebrane", now.substring(11, 16));
        assertRow(list.getChildAt(1), "600-100-400", "Wiadomość głosowa", "2024/05/03");
        assertRow(list.getChildAt(2), "600-100-300", "Wiadomość MMS", "2024/05/02");
        // The SMS preview is cut to its first ten characters and followed by " ...".
        assertRow(list.getChildAt(3), "600-100-200", "Cześć, odd ...", "2024/05/01");
        // The SMS used the number reserved with color 1 and gets the blue background. The MMS used
        // 730999999, not one of the user's numbers, and gets grey.
        assertEquals(R.drawable.blue_new_message_background, background(list.getChildAt(3)));
        assertEquals(R.drawable.grey_new_message_background, background(list.getChildAt(2)));
    }

    @Test
    public void conversationMenuDeletesTheLongPressedConversation() throws Exception {
        deliver("600100201", b64("pierwsza"), "X-Msg-InsertDate: 2024-05-01 10:00:00");
        deliver("600100202", b64("druga"), "X-Msg-InsertDate: 2024-05-02 10:00:00");
        deliver("600100202", b64("trzecia"), "X-Msg-InsertDate: 2024-05-03 10:00:00");
        deliver("600100203", b64("czwarta"), "X-Msg-InsertDate: 2024-05-04 10:00:00");
        Host.settle();
        // The middle conversation holds two unread messages, so its counter shows 2.
        assertEquals("2", text(history().getChildAt(1), R.id.notification_nr_indicator));

        // Deleting row 1 removes both of its messages: the badge drops from 4 to 2.
        longPressAndPick(history(), 1, "Usuń dialog");

        ListView list = history();
        assertEquals(2, list.getChildCount());
        assertEquals("600-100-203", text(list.getChildAt(0), R.id.txtNumber));
        assertEquals("600-100-201", text(list.getChildAt(1), R.id.txtNumber));
        assertEquals("2", badge());
    }

    @Test
    public void openingAConversationMarksItReadAndShowsABubblePerRecord() throws Exception {
        byte[] png = png();
        byte[] vcard = "BEGIN:VCARD\nFN:Jan\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8);
        String[] img = ActionServer.start().addMmsImage(png);
        // The vCard goes through the same upload and is delivered as an MMS with type
        // text/x-vcard.
        String[] att = ActionServer.start().addMmsImage(vcard);
        // An older conversation, so 600100200 is row 0, and this one's unread message still counts
        // after 600100200 is opened.
        deliver("600100999", b64("inna rozmowa"), "X-Msg-InsertDate: 2024-04-01 10:00:00");
        deliver("600100200", b64("Cześć, oddzwoń proszę"), "X-Msg-InsertDate: 2024-05-01 10:00:00");
        deliver("600100200", "", "X-Msg-Type: mms", "X-Msg-Id: " + img[0], "X-Msg-Ac: " + img[1],
                "X-Msg-CtntType: image/png", "X-Msg-InsertDate: 2024-05-02 10:00:00");
        deliver("600100200", "", "X-Msg-Type: vm", "X-Vm-CgPa: 601234567", "X-Msg-InsertDate: 2024-05-03 10:00:00");
        deliver("600100200", "", "X-Msg-Type: call-not-answered", "X-Msg-InsertDate: 2024-05-04 10:00:00");
        deliver("600100200", "", "X-Msg-Type: mms", "X-Msg-Id: " + att[0], "X-Msg-Ac: " + att[1],
                "X-Msg-CtntType: text/x-vcard", "X-Msg-InsertDate: 2024-05-05 10:00:00");
        Host.settle();
        assertEquals("6", badge());

        CallDetailsActivity details = open(0);
        assertEquals("600-100-200", details.getSupportActionBar().getTitle().toString());
        // Opening the conversation marks its five records read, so 6 drops to 1.
        assertEquals("1", badge());
        ListView bubbles = details.findViewById(R.id.messagesContainer);
        // Five records give five bubbles, oldest first.
        assertEquals(5, bubbles.getChildCount());
        assertEquals("Cześć, oddzwoń proszę", text(bubbles.getChildAt(0), R.id.txtMessage));
        ImageView image = bubbles.getChildAt(1).findViewById(R.id.imgMessage);
        assertNotNull(image.getDrawable());
        assertEquals("Wiadomość głosowa: 601-234-567", text(bubbles.getChildAt(2), R.id.txtMessage));
        // This voicemail has no X-Msg-Id or X-Msg-Ac, and its call button is gone.
        assertEquals(View.GONE, bubbles.getChildAt(2).findViewById(R.id.ibCallVM).getVisibility());
        assertEquals("Połączenie nieodebrane", text(bubbles.getChildAt(3), R.id.txtInfo));
        // A missed call shows only the info text.
        assertEquals(View.GONE, bubbles.getChildAt(3).findViewById(R.id.txtMessage).getVisibility());

        // Tapping the picture starts a view intent on a file holding the image bytes, typed
        // image/png.
        image.performClick();
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertArrayEquals(png, Files.readAllBytes(new File(view.getData().getPath()).toPath()));

        // Tapping the vCard saves it under attachements, with the subtype as extension, and names
        // the file in a toast. substring(20) drops the 20 characters of the toast's prefix.
        bubbles.getChildAt(4).findViewById(R.id.imgMessage).performClick();
        String saved = ShadowToast.getTextOfLatestToast();
        assertTrue(saved, saved.startsWith("Załącznik zapisany: ") && saved.endsWith(".x-vcard"));
        File file = new File(Environment.getExternalStorageDirectory(), "attachements/" + saved.substring(20));
        assertArrayEquals(vcard, Files.readAllBytes(file.toPath()));

        // the call's row, reused by the list for the picture (as on scrolling), shows the picture again
        View reused = bubbles.getAdapter().getView(1, bubbles.getChildAt(3), bubbles);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.imgMessage).getVisibility());

        // Deleting bubble 1, the picture, shifts what follows: stored position 1 now holds the
        // voicemail, and the SMS stays at 0.
        longPressAndPick(bubbles, 1, "Usuń wiadomość");
        assertEquals(4, bubbles.getChildCount());
        assertEquals(CdrType.INCOMING_VM, record("600100200", 1).cdr_type);
        assertEquals(CdrType.INCOMING_SMS, record("600100200", 0).cdr_type);
    }

    @Test
    public void inviteBackOpensTheRequestTabWithTheNumberFilledIn() throws Exception {
        deliver("600100200", b64("zadzwoń"));
        Host.settle();
        CallDetailsActivity details = open(0);

        // The second child of the layout root is the request-contact control, reached by position.
        ViewGroup root = (ViewGroup) ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(1).performClick();
        assertTrue(details.isFinishing());
        Host.settle();
        assertEquals(2, main.getTabLayout().getSelectedTabPosition());
        // Back on the main screen, the opened conversation shows as read, with its counter hidden.
        assertEquals(R.drawable.grey_old_message_background, background(history().getChildAt(0))); // read now
        assertEquals(View.GONE, history().getChildAt(0).findViewById(R.id.notification_nr_indicator).getVisibility());
        // Checks the number field of each InviteFragment the fragment manager holds.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof InviteFragment)
                assertEquals("600-100-200", text(f.getView(), R.id.etInvitedNumber));
    }

    @Test
    public void addContactAsksForContactsAndCallVoicemailDialsWithTheNoticeHeaders() throws Exception {
        // A voicemail with id and access code, which the call button later sends as headers.
        deliver("600100200", "", "X-Msg-Type: vm", "X-Vm-CgPa: 601234567", "X-Msg-Id: 77", "X-Msg-Ac: 1234");
        Host.settle();
        CallDetailsActivity details = open(0);

        details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_contact));
        // The first try starts the contacts insert screen with the number unformatted.
        Intent insert = shadowOf(app()).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());
        assertEquals("600100200", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // With both permissions denied, the item asks for them. Answering with -1 for both,
        // PERMISSION_DENIED, shows the toast, and no insert screen starts.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_contact));
        ShadowActivity.PermissionsRequest request = shadowOf(details).getLastRequestedPermission();
        details.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        assertEquals(details.getString(R.string.priv_cannot_add_contact), ShadowToast.getTextOfLatestToast());
        Intent next;
        // Drains every started intent to make sure none of them is an insert.
        while ((next = shadowOf(app()).getNextStartedActivity()) != null)
            assertNotEquals(ContactsContract.Intents.Insert.ACTION, next.getAction());

        ListView bubbles = details.findViewById(R.id.messagesContainer);
        // The voicemail call goes out to 2nr and carries X-Msg-Ac and X-Msg-Id from the notice. It
        // opens CallActivity marked consult-vm and stores an OUTGOING_VM record under 2nr.
        bubbles.getChildAt(0).findViewById(R.id.ibCallVM).performClick();
        Host.settle();
        SipNetwork.CallRecord call = SipNetwork.calls.get(SipNetwork.calls.size() - 1);
        assertTrue(call.outgoing);
        assertTrue(call.remoteUri, call.remoteUri.contains("sip:2nr@"));
        assertEquals("1234", call.headers.get("X-Msg-Ac"));
        assertEquals("77", call.headers.get("X-Msg-Id"));
        assertTrue(Host.current(CallActivity.class).getIntent().getBooleanExtra("consult-vm", false));
        assertEquals(CdrType.OUTGOING_VM, record("2nr", 0).cdr_type);
    }

    private static void deliver(String from, String body, String... headers) {
        // From is placed in a sip URI on service.example. The body and headers pass through
        // unchanged, so an empty body and no headers are allowed.
        SipNetwork.incomingMessage("sip:" + from + "@service.example", "text/plain", body, headers);
    }

    private static String b64(String text) {
        // NO_WRAP keeps the Base64 on one line, with no line breaks.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * A 4 by 4 PNG made at run time to serve as MMS content.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A free number reserved in blue through the service, as the numbers tab does; the app learns of it later. */
    private String reserveBlueNumber() throws Exception {
        // Uses the account's login and password to call the service actions directly: a random
        // number, a captcha, then a reservation with color 1 and a schedule.
        AuthCredInfo cred = SipService.getUserCredentials().get(0);
        Map<String, String> q = new HashMap<>();
        q.put("login", cred.getUsername());
        q.put("password", cred.getData());
        String msisdn = service(q, "reserve_random_number").getString("msisdn");
        q.put("msisdn", msisdn);
        service(q, "change_captcha");
        q.put("captcha", ActionServer.start().captcha(cred.getUsername(), msisdn));
        String[] fields = {"color", "1", "name", "Praca", "daymap", "1111111", "from", "08:00", "to", "16:00", "can_adv", "1"};
        for (int i = 0; i < fields.length; i += 2)
            q.put(fields[i], fields[i + 1]);
        // The reservation must return code 0, and the app's own list must still be empty, since
        // nothing has told it yet.
        assertEquals(0, service(q, "create_reservation").getInt("return_code"));
        assertEquals(0, SipService.snMyNumberList.size());
        return msisdn;
    }

    private JSONObject service(Map<String, String> q, String action) {
        // Sets action in the shared map, so each call replaces the previous action while the other
        // keys build up.
        q.put("action", action);
        return HttpClientWorker.execute(new DialogueRequest(q), main);
    }

    private static CdrHelper.CdrRecord record(String ext, int position) {
        Cursor c = DatabaseHelper.getInstance(app()).getHistoryRecordsForExtension(ext);
        // position indexes the records in the order getHistoryRecordsForExtension returns them;
        // the cursor is closed once the record is built.
        c.moveToPosition(position);
        CdrHelper.CdrRecord cdr = CdrHelper.createCdr(c);
        c.close();
        return cdr;
    }

    private String badge() {
        TextView badge = main.getTabLayout().getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
        // Returns an empty string when the badge is hidden, so tests compare plain strings.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static ListView history() {
        return HistoryFragment.fragment.getView().findViewById(R.id.messagesContainer);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertRow(View row, String number, String preview, String date) {
        assertEquals(number, text(row, R.id.txtNumber));
        assertEquals(preview, text(row, R.id.txtMessage));
        assertEquals(date, text(row, R.id.txtDate));
        // Every row that test checks has one unread record.
        assertEquals("1", text(row, R.id.notification_nr_indicator));
    }

    private static int background(View row) {
        // Reads, by reflection, the background resource id held by the row's content view.
        return ReflectionHelpers.getField(row.findViewById(R.id.content), "mBackgroundResource");
    }

    /** The user taps the conversation row at this position. */
    private static CallDetailsActivity open(int position) throws Exception {
        ListView list = history();
        // performItemClick takes the row's view, position and id, the same values a real tap
        // passes.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Host.settle();
        return Host.current(CallDetailsActivity.class);
    }

    /** A long press on a list row, then the context menu item with this title. */
    private static void longPressAndPick(ListView list, int position, String title) throws Exception {
        // The context menu shows as an AlertDialog. Its first item must carry the expected title
        // before it is clicked.
        list.getChildAt(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        Host.settle();
    }
}
