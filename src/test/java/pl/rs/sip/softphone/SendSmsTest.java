/*
 * Sends an SMS through SendMessageFragment, opened from the drawer over the main screen, against
 * the in-memory ActionServer. The first test checks the balance before and after, the number taken
 * from a picked contact and the line the server records. It also checks that the message appears
 * in the Messages tab, in the history database and in CallDetailsActivity. The second test runs a
 * bad number and the server's refusals, then checks that none of them leaves a sent line or a
 * history record.
 */
package pl.rs.sip.softphone;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.fragments.SendMessageFragment;
import pl.rs.sip.softphone.history.HistoryFragment;
import stubs.ActionServer;
import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.rs.sip.softphone.InviteTest.alertAfterClick;
import static pl.rs.sip.softphone.InviteTest.retype;

/** Sending an SMS from the drawer's "send SMS" item. */
@RunWith(RobolectricTestRunner.class)
public class SendSmsTest {

    private MainActivity main;
    private String login;

    @Before
    public void start() throws Exception {
        Host.boot(true);
        main = Host.firstStart();
        login = InviteTest.login();
    }

    @Test
    public void smsToAPickedContactIsSentAndShownInTheMessages() throws Exception {
        String mine = InviteTest.reserveNumber(main);
        InviteTest.Contacts.setUp();
        View screen = openFromDrawer();
        // A new ActionServer user starts with 500 grosze, which account_balance formats as '5.00'.
        assertEquals("5.00 zł", ((TextView) screen.findViewById(R.id.tvAccountBalance)).getText().toString());
        InviteTest.pickContact(main, screen.findViewById(R.id.btnSelectContact), InviteTest.Contacts.ONE_NUMBER);
        // The contact's number is shown with dashes, but the server records it as the plain nine
        // digits 601234567.
        assertEquals("601-234-567", ((EditText) screen.findViewById(R.id.etInvitedNumber)).getText().toString());
        // The '&' checks that the text travels as an encoded value; ActionServer splits the query
        // on raw '&', so an unencoded one would cut the message.
        retype(screen.findViewById(R.id.text), "Oddzwoń proszę & pisz");
        assertEquals("Wiadomość została wysłana.", alertAfterClick(screen.findViewById(R.id.btnConfirmNumber)));
        List<String> sent = ActionServer.start().sent(login);
        assertEquals("sms " + mine + " 601234567 Oddzwoń proszę & pisz", sent.get(sent.size() - 1));

        main.onBackPressed();
        Host.settle();
        // Back removes the fragment from android.R.id.content and uncovers the tabs; tab 1 is
        // Messages.
        assertNull(main.getSupportFragmentManager().findFragmentById(android.R.id.content));
        main.getTabLayout().getTabAt(1).select();
        Host.settle();
        ListView list = HistoryFragment.fragment.getView().findViewById(R.id.messagesContainer);
        assertEquals(1, list.getChildCount());
        assertEquals("601-234-567", ((TextView) list.getChildAt(0).findViewById(R.id.txtNumber)).getText().toString());
        // The list preview keeps the first 10 characters, 'Oddzwoń pr', and appends ' ...'.
        assertEquals("Oddzwoń pr ...", ((TextView) list.getChildAt(0).findViewById(R.id.txtMessage)).getText().toString());
        Cursor c = DatabaseHelper.getInstance(main).getHistoryRecordsForExtension("601234567");
        assertTrue(c.moveToFirst());
        assertEquals("outgoing_sms", c.getString(c.getColumnIndexOrThrow("cdr_type")));
        assertEquals(mine, c.getString(c.getColumnIndexOrThrow("used_number")));
        // The body blob holds the message's bytes, so a plain String built from it equals the
        // text.
        assertEquals("Oddzwoń proszę & pisz", new String(c.getBlob(c.getColumnIndexOrThrow("base64_body"))));

        screen = openFromDrawer();
        // The SMS took off its 20-grosze price: 500 - 20 = 480, shown as '4.80'.
        assertEquals("4.80 zł", ((TextView) screen.findViewById(R.id.tvAccountBalance)).getText().toString());

        main.onBackPressed();
        Host.settle();
        // Clicking the row opens CallDetailsActivity, whose first bubble carries the full,
        // untruncated text.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Host.settle();
        ListView bubbles = Host.current(CallDetailsActivity.class).findViewById(R.id.messagesContainer);
        assertEquals("Oddzwoń proszę & pisz", ((TextView) bubbles.getChildAt(0).findViewById(R.id.txtMessage)).getText().toString());
    }

    @Test
    public void wrongNumberAndRefusalsShowTheirAlertsAndStoreNothing() throws Exception {
        InviteTest.reserveNumber(main);
        View screen = openFromDrawer();
        EditText number = screen.findViewById(R.id.etInvitedNumber);
        EditText text = screen.findViewById(R.id.text);
        View send = screen.findViewById(R.id.btnConfirmNumber);
        retype(text, "Cześć");
        // An empty number, eight digits, and nine digits starting with 0 each break the nine-digit
        // form with no leading zero. The wrong value is passed as the assertion message to name
        // the failing case.
        for (String wrong : new String[]{"", "50070080", "050070080"}) {
            retype(number, wrong);
            assertEquals(wrong, "Niepoprawny numer telefonu.", alertAfterClick(send));
        }
        // With ActionServer's 8-digit logins, '5' + login is a valid nine-digit number, so the
        // alerts that follow come from the text and the balance.
        retype(number, "5" + login);
        retype(text, "Zobacz www.example.pl");
        assertEquals("Wiadomość lub podpis zawiera niedozwolone słowa.", alertAfterClick(send));
        retype(text, "Cześć");
        // 0.10 zł is 10 grosze, below the 20-grosze price, so the server answers -27.
        ActionServer.start().setBalance(login, "0.10");
        assertEquals("Brak środków na koncie.", alertAfterClick(send));

        assertTrue(ActionServer.start().sent(login).isEmpty());
        assertEquals(0, DatabaseHelper.getInstance(main).getHistoryRecords().getCount());
    }

    /** Drawer item "send SMS": the fragment covers the main screen; returns its view. */
    private View openFromDrawer() throws Exception {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_send_sms, 0);
        Host.settle();
        return ((SendMessageFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content)).getView();
    }
}
