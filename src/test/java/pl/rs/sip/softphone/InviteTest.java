/*
 * Drives the request-contact tab of MainActivity under the Polish locale. Numbers are first
 * reserved on tab 0. Then the tab's sender spinner, signature field, number field and text pager
 * are filled, and the send button is clicked. Each outcome is read from the alert it shows, the
 * lines ActionServer records as sent for the login, and the history rows in DatabaseHelper. The
 * static helpers are also used by other test classes, and the nested Contacts provider answers the
 * phone queries behind the contact picker.
 */
package pl.rs.sip.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipNetwork;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.rs.sip.softphone.commons.PhoneNumberFormater;
import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.fragments.InviteFragment;
import pl.rs.sip.softphone.history.HistoryFragment;
import pl.rs.sip.softphone.model.SnMyNumber;
import pl.rs.sip.softphone.service.SipService;
import stubs.ActionServer;
import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The request-contact tab (tab 2), from the main screen of a Polish device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl")
public class InviteTest {

    /**
     * Set before each test by start, and set again when a test starts the app a second time.
     */
    private MainActivity main;
    /**
     * Username of the SIP account. Test target numbers are made by putting one digit in front of
     * it.
     */
    private String login;

    @Before
    public void start() throws Exception {
        Host.boot(true);
        main = Host.firstStart();
        login = login();
    }

    @Test
    public void requestIsSentStoredAndTheSignatureKept() throws Exception {
        reserveNumber(main);
        reserveNumber(main);
        InviteFragment tab = openTab();
        Spinner from = tab.getView().findViewById(R.id.spinnerSelectMyNumber);
        // Two reservations give two sender choices. The second is selected, so the checks below
        // show that the selected sender is the one used.
        assertEquals(2, from.getCount());
        from.setSelection(1);
        String mine = ((SnMyNumber) from.getSelectedItem()).getMyNumber();
        type(tab.getView().findViewById(R.id.etWhosCalling), "Ania");
        ViewPager pager = tab.getView().findViewById(R.id.pager);
        Host.later(50);
        // Each of the three templates must carry the signature and the selected sender number. The
        // set comparison ignores the order of the pager's children.
        String[] filled = {"Cześć, tu Ania. Zadzwoń do mnie pod numer " + mine + ".",
                "Ania prosi o kontakt pod numerem " + mine + ".",
                "Dzień dobry, Ania czeka na telefon pod numerem " + mine + "."};
        assertEquals(new HashSet<>(Arrays.asList(filled)), pageTexts(pager));

        // The target is the login with 6 in front, the same shape as the numbers sent to in the
        // next test.
        String dst = "6" + login;
        EditText number = tab.getView().findViewById(R.id.etInvitedNumber);
        type(number, dst);
        // The field shows the number formatted as it is typed.
        assertEquals(PhoneNumberFormater.formatPhoneNumber(dst), number.getText().toString());
        // Page 1 is made current, so the text sent must be filled[1]: the visible page picks the
        // message.
        pager.setCurrentItem(1);
        assertEquals("Wiadomość została wysłana.", alertAfterClick(tab.getView().findViewById(R.id.btnConfirmNumber)));
        List<String> sent = ActionServer.start().sent(login);
        // The last line recorded for this login holds the sender, the target and the chosen text,
        // separated by spaces.
        assertEquals("invite " + mine + " " + dst + " " + filled[1], sent.get(sent.size() - 1));
        Cursor c = DatabaseHelper.getInstance(main).getHistoryRecordsForExtension(dst);
        assertTrue(c.moveToFirst());
        assertEquals("call_me", c.getString(c.getColumnIndexOrThrow("cdr_type")));
        assertEquals(mine, c.getString(c.getColumnIndexOrThrow("used_number")));
        // The stored body is read back as the plain bytes of the sent text.
        assertEquals(filled[1], new String(c.getBlob(c.getColumnIndexOrThrow("base64_body"))));

        // The app starts again: the signature is still there.
        Host.boot(true);
        main = Host.firstStart();
        tab = openTab();
        assertEquals("Ania", ((EditText) tab.getView().findViewById(R.id.etWhosCalling)).getText().toString());
    }

    @Test
    public void wrongNumbersAndEachRefusalHaveTheirMessageAndStoreNothing() throws Exception {
        String mine = reserveNumber(main);
        InviteFragment tab = openTab();
        EditText signature = tab.getView().findViewById(R.id.etWhosCalling);
        EditText number = tab.getView().findViewById(R.id.etInvitedNumber);
        View send = tab.getView().findViewById(R.id.btnConfirmNumber);
        // Targets made of 1 plus the login are blacklisted on the server, to draw the
        // owner's-refusal alert further down.
        ActionServer.start().blacklist("1" + login);
        // An empty number, eight digits, a leading 0 and a +48 prefix each get the wrong-number
        // alert.
        for (String wrong : new String[]{"", "60070080", "060070080", "+48 600 700 800"}) {
            retype(number, wrong);
            assertEquals(wrong, "Niepoprawny numer telefonu.", alertAfterClick(send));
        }
        // With the signature Ania2, the forbidden-words alert shows.
        retype(signature, "Ania2");
        retype(number, "9" + login);
        assertEquals("Wiadomość lub podpis zawiera niedozwolone słowa.", alertAfterClick(send));
        retype(signature, "Ania");
        // A number the user reserved in the app cannot be a target.
        retype(number, mine);
        assertEquals("Nie można wysłać wiadomości na numer zarezerwowany w aplikacji.", alertAfterClick(send));
        retype(number, "1" + login);
        // The signature is emptied here and stays empty, so the sends that follow use the default
        // one that is checked at the end.
        retype(signature, "");
        assertEquals("Właściciel tego numeru nie chce otrzymywać takich wiadomości.", alertAfterClick(send));
        // Targets 2 to 6 plus the login are each sent once. Sending again to 2 right away draws
        // the recently-requested alert. After these five sends, the next target is refused for the
        // daily limit.
        for (int i = 2; i <= 6; i++) {
            retype(number, i + login);
            assertEquals("Wiadomość została wysłana.", alertAfterClick(send));
            if (i == 2) {
                assertEquals("Do tego numeru niedawno wysłano prośbę o kontakt. Spróbuj później.", alertAfterClick(send));
            }
        }
        retype(number, "8" + login);
        assertEquals("Wykorzystano dzienny limit wiadomości.", alertAfterClick(send));

        DatabaseHelper db = DatabaseHelper.getInstance(main);
        // None of the refused attempts leaves a history row.
        for (String refused : new String[]{"9" + login, mine, "1" + login, "8" + login}) {
            assertEquals(0, db.getHistoryRecordsForExtension(refused).getCount());
        }
        // Sent without a signature: the default one, as the page showed it.
        Cursor c = db.getHistoryRecordsForExtension("2" + login);
        // Only one row for 2 plus the login, so the refused resend stored nothing.
        assertTrue(c.moveToFirst() && c.getCount() == 1);
        String body = new String(c.getBlob(c.getColumnIndexOrThrow("base64_body")));
        // The stored default text contains Ktoś and equals one of the texts the pager shows.
        assertTrue(body, body.contains("Ktoś") && pageTexts(tab.getView().findViewById(R.id.pager)).contains(body));
    }

    @Test
    public void numberIsFormattedPickedFromContactsAndChecked() throws Exception {
        // Registers the contacts provider before the picker is used.
        Contacts.setUp();
        InviteFragment tab = openTab();
        EditText number = tab.getView().findViewById(R.id.etInvitedNumber);
        type(number, "6007008");
        // Digits are grouped in threes with dashes as they are typed. Deleting the last digit of
        // 600-700-8 leaves 600-700, so the trailing dash goes too.
        assertEquals("600-700-8", number.getText().toString());
        number.getText().delete(number.length() - 1, number.length());
        assertEquals("600-700", number.getText().toString());

        pickContact(main, tab.getView().findViewById(R.id.btnSelectContact), Contacts.ONE_NUMBER);
        // +48 601 234 567 comes back as its nine national digits, formatted.
        assertEquals("601-234-567", number.getText().toString());
        pickContact(main, tab.getView().findViewById(R.id.btnSelectContact), Contacts.TWO_NUMBERS);
        // A contact with two numbers opens a chooser listing both. Item 1 is the work number 0048
        // 603-000-222, which is filled in as 603-000-222.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(1);
        assertEquals("603-000-222", number.getText().toString());
        // No number of one's own yet: nothing to send from.
        assertEquals("Niepoprawny numer telefonu.", alertAfterClick(tab.getView().findViewById(R.id.btnConfirmNumber)));
        // Nothing reached the server for this login.
        assertTrue(ActionServer.start().sent(login).isEmpty());
    }

    @Test
    public void inviteFromAConversationFillsTheNumber() throws Exception {
        // An incoming SMS creates the conversation that the history list shows as row 0.
        SipNetwork.incomingMessage("sip:600700800@service.example", "text/plain",
                Base64.encodeToString("Zadzwoń".getBytes("UTF-8"), Base64.NO_WRAP),
                "X-Used-Nr: 730000001", "X-Msg-InsertDate: 2024-05-01 10:00:00");
        main.getTabLayout().getTabAt(1).select();
        Host.settle();
        ListView list = HistoryFragment.fragment.getView().findViewById(R.id.messagesContainer);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Host.settle();
        CallDetailsActivity details = Host.current(CallDetailsActivity.class);
        // The details screen's request-contact button is found by its label. The click must close
        // that screen, select tab 2 and fill in the sender's number.
        button(details.getWindow().getDecorView(), details.getString(R.string.main_activity_tab_request_contact)).performClick();
        assertTrue(details.isFinishing());
        Host.settle();
        assertEquals(2, main.getTabLayout().getSelectedTabPosition());
        assertEquals("600-700-800", ((EditText) invite(main).getView().findViewById(R.id.etInvitedNumber)).getText().toString());
    }

    // ---- test helpers ----

    private InviteFragment openTab() throws Exception {
        // Tab 2 is the request-contact tab; its fragment exists only after the selection has
        // settled.
        main.getTabLayout().getTabAt(2).select();
        Host.settle();
        return invite(main);
    }

    static InviteFragment invite(MainActivity main) {
        // Looks the fragment up by the tag a FragmentPagerAdapter gives page 2 of the
        // viewpagerDetail pager.
        return (InviteFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpagerDetail + ":2");
    }

    static String login() {
        // Reads the username of the first credential in the running service's account config.
        return SipService.accCfg.getSipConfig().getAuthCreds().get(0).getUsername();
    }

    /** Draws a number on tab 0 and reserves it with the captcha typed in; returns it. */
    static String reserveNumber(MainActivity main) throws Exception {
        // btnGetNumber puts a drawn number in MainActivity.selectedNumber in formatted form, so it
        // is unformatted before use and before it is returned.
        main.findViewById(R.id.btnGetNumber).performClick();
        Host.settle();
        String number = PhoneNumberFormater.unformatPhoneNumber(MainActivity.selectedNumber);
        main.findViewById(R.id.btnSelectNumber).performClick();
        Host.settle();
        ReservationDetailActivity detail = Host.current(ReservationDetailActivity.class);
        ((EditText) detail.findViewById(R.id.etCaptcha)).setText(ActionServer.start().captcha(login(), number));
        detail.findViewById(R.id.btnCommit).performClick();
        Host.settle();
        return number;
    }

    static void retype(EditText field, String text) {
        // type inserts at the cursor, so the field is cleared first or the old text would stay.
        field.setText("");
        type(field, text);
    }

    /** Types the text one key at a time at the cursor. */
    static void type(EditText field, String text) {
        for (char key : text.toCharArray()) {
            // Each character is inserted at the selection end, so input filters and text watchers
            // run once per key, as with a keyboard.
            field.getText().insert(field.getSelectionEnd(), String.valueOf(key));
        }
    }

    /** The message of the alert the click showed. */
    static String alertAfterClick(View view) throws Exception {
        // The alert shown before the click is kept, so an earlier dialog cannot pass for this
        // click's alert; assertNotSame fails when no new alert appeared.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        view.performClick();
        Host.settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame("no alert shown", before, alert);
        return shadowOf(alert).getMessage().toString();
    }

    static Set<String> pageTexts(ViewPager pager) {
        Set<String> texts = new HashSet<>();
        // Reads tvSMExample from each page the pager holds as a child.
        for (int i = 0; i < pager.getChildCount(); i++) {
            texts.add(((TextView) pager.getChildAt(i).findViewById(R.id.tvSMExample)).getText().toString());
        }
        return texts;
    }

    static View button(View root, String text) {
        // Depth-first search for the first Button whose text equals the label, or null if none
        // matches. The loop condition also ends the search at views that are not groups.
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View b = button(((ViewGroup) root).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    /** The contact button asks the contacts app to pick; the system brings back its answer. */
    static void pickContact(Activity activity, View contactButton, String contactId) throws Exception {
        contactButton.performClick();
        Host.settle();
        // The started intent must be ACTION_PICK on the contacts URI. The result then comes back
        // as if the user had picked the contact whose id is appended to that URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
        Host.settle();
    }

    /** Stand-in for the device's contacts provider: the phone rows of two contacts. */
    public static class Contacts extends ContentProvider {
        /**
         * Contact ids that query compares with the first selection argument.
         */
        static final String ONE_NUMBER = "7";
        static final String TWO_NUMBERS = "8";
        /**
         * Each row is id, contact id, number and type. Contact 8 has two numbers, so picking it
         * brings up the chooser.
         */
        private static final Object[][] PHONES = {
                {1, ONE_NUMBER, "+48 601 234 567", Phone.TYPE_MOBILE},
                {2, TWO_NUMBERS, "602 000 111", Phone.TYPE_MOBILE},
                {3, TWO_NUMBERS, "0048 603-000-222", Phone.TYPE_WORK}};

        static void setUp() {
            // Registers this class under the contacts authority, so the app's contact queries
            // reach it.
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone._ID, Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE});
            for (Object[] row : PHONES) {
                if (uri.equals(Phone.CONTENT_URI) && row[1].equals(args[0])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }
    }
}
