/*
 * Robolectric tests of the numbers tab in MainActivity, the reservation screen, the popup on each
 * number, the transfer screen and the friendly reminder, run against the stub service in stubs.
 * Each test reads state the app keeps in static fields, chiefly MainActivity.selectedNumber,
 * SipService.snMyNumberList and MainActivity.myNumbersAdapter. The helpers click a view and then
 * call Host.settle, so each assertion sees the state after the work the click started. Actions by
 * another device go through ask(), which sends a DialogueRequest via HttpClientWorker to the same
 * stub service. Those actions change the server's state without any screen being told.
 */
package pl.rs.sip.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.rs.sip.softphone.commons.PhoneNumberFormater;
import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.https.DialogueRequest;
import pl.rs.sip.softphone.https.HttpClientWorker;
import pl.rs.sip.softphone.model.SnMyNumber;
import pl.rs.sip.softphone.notifications.RsNotificationManager;
import pl.rs.sip.softphone.observers.MyNumbersObserver;
import pl.rs.sip.softphone.service.SipService;
import stubs.ActionServer;
import stubs.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The numbers tab, the number's popup, transfer and the friendly reminder. */
@RunWith(RobolectricTestRunner.class)
public class NumbersTest {

    @Before
    public void boot() throws Exception {
        // Runs before every test, so each one starts from a fresh boot; tests that need a second
        // start call Host.boot(true) again themselves before Host.firstStart.
        Host.boot(true);
    }

    // ---- test helpers ----

    static void click(Activity a, int id) throws Exception {
        // Host.settle follows every click so that work posted by the click has finished before the
        // caller asserts; transferANumber uses a bare performClick once to observe the moment
        // before the reply arrives.
        a.findViewById(id).performClick();
        Host.settle();
    }

    /**
     * Only sets the text; nothing is committed until a button is clicked.
     */
    static void text(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Works on any view tree (rows, dialog decor views, tab custom views), not only activities.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The user draws a number, takes it, names it, types the captcha and saves; returns it. */
    static String reserve(MainActivity main, String name) throws Exception {
        click(main, R.id.btnGetNumber);
        // The drawn number is shown formatted as 3-3-3 digits; the stub's captcha is keyed by
        // login and the plain digits, so it is unformatted here and that form is returned.
        String number = PhoneNumberFormater.unformatPhoneNumber(MainActivity.selectedNumber);
        click(main, R.id.btnSelectNumber);
        // The select click has started the reservation screen and settle has brought it up, so
        // Host.current finds it.
        ReservationDetailActivity d = Host.current(ReservationDetailActivity.class);
        text(d, R.id.etNumberName, name);
        text(d, R.id.etCaptcha, ActionServer.start().captcha(login(), number));
        click(d, R.id.btnCommit);
        return number;
    }

    /** Taps the options button of row `row` and the popup item at `item` (edit, extend, delete). */
    static void popup(MainActivity main, int row, int item) {
        ((ListView) main.findViewById(R.id.listViewMyNumbers)).getChildAt(row).findViewById(R.id.btnEditOptions).performClick();
        // getChildAt counts only laid-out rows, so `row` must be on screen; the popup's content
        // view is taken as a ListView and the item is clicked by position, with the position also
        // passed as the id.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, item, item);
    }

    static String login() {
        // get(0) needs a stored credential, so call this only after a start has run.
        return SipService.getUserCredentials().get(0).getUsername();
    }

    static String password() {
        // getData is the password as the service checks it; reserveElsewhere and held send it that
        // way.
        return SipService.getUserCredentials().get(0).getData();
    }

    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null for a dismissed dialog as well as for none, so a test can tell "still
        // showing a message" from "nothing on screen".
        return dialog != null && dialog.isShowing() ? text(dialog.getWindow().getDecorView(), android.R.id.message) : null;
    }

    /** A request to the service as another device of some user would send it. */
    static JSONObject ask(String... keyValues) {
        Map<String, String> m = new HashMap<>();
        // Arguments are taken as key, value pairs: ask("action", "create_user") becomes
        // {action=create_user}. An odd count throws at keyValues[i + 1], and a repeated key keeps
        // its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1]);
        }
        return HttpClientWorker.execute(new DialogueRequest(m), RuntimeEnvironment.getApplication());
    }

    /** Another device of that user reserves a number. */
    static void reserveElsewhere(String login, String password) throws Exception {
        // The server picks the number; change_captcha must come before create_reservation so that
        // a captcha exists for that msisdn when the code is checked.
        String n = ask("action", "reserve_random_number", "login", login, "password", password).getString("msisdn");
        ask("action", "change_captcha", "login", login, "password", password, "msisdn", n);
        // A non-zero return_code fails the test here, so a later count of held numbers can trust
        // that each call added one.
        assertEquals(0, ask("action", "create_reservation", "login", login, "password", password, "msisdn", n,
                "color", "1", "name", "Inny", "daymap", "1111111", "from", "00:00", "to", "23:59", "can_adv", "2",
                "captcha", ActionServer.start().captcha(login, n)).getInt("return_code"));
    }

    static List<String> held(String login, String password) throws Exception {
        // Numbers come back in the server's order, which transferANumber and
        // alreadyAddedLimitAndThreeNumbers compare against directly.
        JSONArray content = ask("action", "get_reservations", "login", login, "password", password).getJSONArray("content");
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < content.length(); i++) {
            numbers.add(content.getJSONObject(i).getString("msisdn"));
        }
        return numbers;
    }

    // ---- numbers tab ----

    @Test
    public void drawTakeAndReserveANumber() throws Exception {
        MainActivity main = Host.firstStart();
        // With no reservation yet, the empty view is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.vEmpty).getVisibility());
        String drawn = MainActivity.selectedNumber;
        assertTrue(drawn.matches("\\d{3}-\\d{3}-\\d{3}"));
        click(main, R.id.btnGetNumber);
        // Each draw must yield a new number, so the reservation below is made for the second one.
        assertNotEquals(drawn, MainActivity.selectedNumber);
        String number = PhoneNumberFormater.unformatPhoneNumber(MainActivity.selectedNumber);

        click(main, R.id.btnSelectNumber);
        ReservationDetailActivity d = Host.current(ReservationDetailActivity.class);
        assertEquals(MainActivity.selectedNumber, text(d.getWindow().getDecorView(), R.id.tvSelectedNumber));
        assertNotNull(((ImageView) d.findViewById(R.id.ivCaptcha)).getDrawable());
        // a wrong code, then a new image and its code
        text(d, R.id.etCaptcha, "x" + ActionServer.start().captcha(login(), number));
        click(d, R.id.btnCommit);
        // A wrong code only shows the message and leaves the screen open for another try.
        assertEquals("Wpisany kod z obrazka jest niepoprawny.", alert());
        assertFalse(d.isFinishing());
        click(d, R.id.ibRefreshCaptcha);
        text(d, R.id.etCaptcha, ActionServer.start().captcha(login(), number));
        click(d, R.id.btnCommit);
        // A correct code closes the reservation screen.
        assertTrue(d.isDestroyed());

        // one real row with its colour and days left, then two "???" rows that take a new number
        assertEquals(number, SipService.snMyNumberList.get(0).getMyNumber());
        assertEquals("Mój numer", SipService.snMyNumberList.get(0).getNumberName());
        // One real reservation plus two "???" placeholders gives a count of 3.
        assertEquals(3, MainActivity.myNumbersAdapter.getCount());
        ListView list = main.findViewById(R.id.listViewMyNumbers);
        View row = MainActivity.myNumbersAdapter.getView(0, null, list);
        assertEquals("(+48) " + PhoneNumberFormater.formatPhoneNumber(number), text(row, R.id.tvMyNumber));
        // The days-left label for a fresh reservation, as set by the stub service.
        assertEquals("7", text(row, R.id.txtDate));
        assertEquals(R.drawable.red_number_background, shadowOf(row.findViewById(R.id.linearLayoutColor).getBackground()).getCreatedFromResId());
        View free = MainActivity.myNumbersAdapter.getView(2, null, list);
        assertEquals("???-???-???", text(free, R.id.tvMyNumber));
        assertEquals(View.GONE, free.findViewById(R.id.txtDate).getVisibility());
        // The options button on a placeholder row starts a new reservation rather than opening the
        // popup; it carries the currently drawn number, unformatted, in the "usednumber" extra.
        free.findViewById(R.id.btnEditOptions).performClick();
        Host.settle();
        String taken = Host.current(ReservationDetailActivity.class).getIntent().getStringExtra("usednumber");
        assertEquals(PhoneNumberFormater.unformatPhoneNumber(MainActivity.selectedNumber), taken);
        assertNotEquals(number, taken);
    }

    @Test
    public void alreadyAddedLimitAndThreeNumbers() throws Exception {
        MainActivity main = Host.firstStart();
        String mine = reserve(main, "Praca");
        // the drawn number shown is one the user already holds (before the next draw arrives)
        MainActivity.selectedNumber = PhoneNumberFormater.formatPhoneNumber(mine);
        // Counting activities before and after proves that the duplicate check blocks the
        // reservation screen from opening.
        int started = Host.activities.size();
        click(main, R.id.btnSelectNumber);
        assertEquals("Ten numer jest już na Twojej liście.", alert());
        assertEquals(started, Host.activities.size());

        // the screen is open when another device takes the account to three numbers: -10
        click(main, R.id.btnGetNumber);
        click(main, R.id.btnSelectNumber);
        ReservationDetailActivity d = Host.current(ReservationDetailActivity.class);
        String number = d.getIntent().getStringExtra("usednumber");
        // Two reservations from another device bring the account, already holding one number, to
        // three, while this screen still shows its own number.
        reserveElsewhere(login(), password());
        reserveElsewhere(login(), password());
        text(d, R.id.etCaptcha, ActionServer.start().captcha(login(), number));
        click(d, R.id.btnCommit);
        assertEquals("Masz już 3 numery, więcej nie można zarezerwować.", alert());
        // A refusal from the limit keeps the screen open, just like a wrong code.
        assertFalse(d.isFinishing());

        // the next start lists three real numbers and switches drawing off
        Host.boot(true);
        main = Host.firstStart();
        assertEquals(3, MainActivity.myNumbersAdapter.getCount());
        // The third row is the server's third number, not a "???" placeholder.
        assertEquals(held(login(), password()).get(2), SipService.snMyNumberList.get(2).getMyNumber()); // no "???"
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btnGetNumber).getVisibility());
        assertFalse(main.findViewById(R.id.btnSelectNumber).isEnabled());
        assertEquals("Masz już 3 numery", text(main.getWindow().getDecorView(), R.id.tvGetNumber));
    }

    /** The rebuild rules: defaults for odd fields, "???" padding to three, order by end date. */
    @Test
    public void observerPadsAndSorts() throws Exception {
        MyNumbersObserver observer = new MyNumbersObserver(RuntimeEnvironment.getApplication());
        // B is listed first but ends later (5 days against 4), so A must come first after sorting.
        observer.onNext(new JSONObject("{return_code:0,content:["
                + "{msisdn:'730000002',color:5,name:'B',from:'7:00',to:'22:15:00',daymap:'101',can_adv:'3',reservation_date:'2031-01-02 10:00:00',days_to_end_int:'5'},"
                + "{msisdn:'730000001',color:2,name:'A',from:'08:30:00',daymap:'0111110',can_adv:'1',reservation_date:'2031-01-01 10:00:00',days_to_end_int:'4'}]}"));
        assertEquals(3, SipService.snMyNumberList.size());
        SnMyNumber a = SipService.snMyNumberList.get(0);
        SnMyNumber b = SipService.snMyNumberList.get(1);
        // A has no `to` and gets 23:59, its from '08:30:00' is cut to 08:30, and its valid daymap
        // and can_adv '1' are kept.
        assertEquals("730000001 GREEN 08:30 23:59 0111110 1", a.getMyNumber() + " " + a.getTabColor() + " "
                + a.getHoursFrom() + " " + a.getHoursTo() + " " + a.getDayMap() + " " + a.getCanAdv());
        // B's from '7:00' lacks the leading zero and falls back to 00:00, to '22:15:00' is cut to
        // 22:15, the three-digit daymap '101' becomes 0000000, and can_adv '3' becomes 2.
        assertEquals("730000002 VIOLET 00:00 22:15 0000000 2", b.getMyNumber() + " " + b.getTabColor() + " "
                + b.getHoursFrom() + " " + b.getHoursTo() + " " + b.getDayMap() + " " + b.getCanAdv());
        assertEquals("???", SipService.snMyNumberList.get(2).getMyNumber());

        // a rejected reply keeps the list; an empty one clears it without placeholders
        observer.onNext(new JSONObject("{return_code:-1}"));
        assertEquals(3, SipService.snMyNumberList.size());
        observer.onNext(new JSONObject("{return_code:0,content:[]}"));
        assertEquals(0, SipService.snMyNumberList.size());
    }

    // ---- number popup ----

    @Test
    public void extendAndDeleteFromThePopup() throws Exception {
        MainActivity main = Host.firstStart();
        String number = reserve(main, "Praca");
        popup(main, 0, 1);
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // before Host takes it
        // Extend opens the SMS app, addressed to +48 and the plain number, with the fixed body.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+48" + number, sms.getDataString());
        assertEquals("PRZEDLUZ", sms.getStringExtra("sms_body"));

        popup(main, 0, 2);
        // Cancelling the delete dialog leaves the server's list unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals(List.of(number), held(login(), password()));
        popup(main, 0, 2);
        List<Runnable> background = new ArrayList<>();
        // Every AsyncTask runnable started from here on goes into the list instead of running, so
        // the test can check that the delete waits for the background.
        ShadowPausedAsyncTask.overrideExecutor(background::add); // held back until run below
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(List.of(number), held(login(), password())); // not asked on the UI thread
        // Exactly one background task was queued by the confirm click.
        assertEquals(1, background.size());
        background.get(0).run();
        Host.settle();
        assertTrue(held(login(), password()).isEmpty());
        // An empty server list leaves no "???" placeholders, so the adapter is empty and the empty
        // view comes back.
        assertEquals(0, MainActivity.myNumbersAdapter.getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.vEmpty).getVisibility());
    }

    // ---- transfer ----

    @Test
    public void transferANumber() throws Exception {
        MainActivity main = Host.firstStart();
        String number = reserve(main, "Praca");
        // create_user returns a fresh login and password; this account is then filled to three
        // numbers to trigger the target-full message.
        JSONObject full = ask("action", "create_user");
        for (int i = 0; i < 3; i++) {
            reserveElsewhere(full.getString("login"), full.getString("password"));
        }
        JSONObject target = ask("action", "create_user");
        // The transfer screen is opened through the navigation menu handler rather than by
        // clicking a drawer item.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_migrate));
        Host.settle();
        MigrateNumberActivity m = Host.current(MigrateNumberActivity.class);
        assertEquals(1, ((Spinner) m.findViewById(R.id.spinnerSelectMyNumber)).getCount()); // no "???" rows

        click(m, R.id.btnConfirmNumber);
        // Empty login fields give the generic bad-data toast.
        assertEquals("Wprowadziłeś niepoprawne dane", ShadowToast.getTextOfLatestToast());
        text(m, R.id.login_name, login());
        text(m, R.id.login_password, password());
        // Resetting the toasts makes the null check below mean "no toast from this click".
        ShadowToast.reset();
        click(m, R.id.btnConfirmNumber); // own login: nothing sent, nothing said
        assertNull(ShadowToast.getTextOfLatestToast());
        text(m, R.id.login_name, full.getString("login"));
        text(m, R.id.login_password, full.getString("password"));
        m.findViewById(R.id.btnConfirmNumber).performClick();
        assertNull(ShadowToast.getTextOfLatestToast()); // the request is not made on the UI thread
        Host.settle();
        // After settle, the reply arrives and reports that the target account is full.
        assertEquals("Konto docelowe ma już 3 numery", ShadowToast.getTextOfLatestToast());
        text(m, R.id.login_name, target.getString("login"));
        text(m, R.id.login_password, "zle" + target.getString("password"));
        click(m, R.id.btnConfirmNumber);
        assertEquals("Wprowadziłeś niepoprawne dane", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts has moved the number off this account.
        assertEquals(List.of(number), held(login(), password()));

        text(m, R.id.login_password, target.getString("password"));
        click(m, R.id.btnConfirmNumber);
        assertEquals("Numer został przeniesiony", ShadowToast.getTextOfLatestToast());
        // A successful transfer closes the screen; the number is now held by the target and this
        // account's list is empty.
        assertTrue(m.isDestroyed());
        assertEquals(List.of(number), held(target.getString("login"), target.getString("password")));
        assertEquals(0, MainActivity.myNumbersAdapter.getCount());
    }

    // ---- friendly reminder ----

    @Test
    public void friendlyReminderOnceADay() throws Exception {
        String number = reserve(Host.firstStart(), "Praca");
        // A fresh reservation with the default days left writes no reminder.
        assertEquals(0, reminders());
        // The stub now reports one day left for this number, which the next start's list will
        // show.
        ActionServer.start().setDaysToEnd(number, 1);

        // the next start's list shows one day left: one reminder, its notification and the badge
        Host.boot(true);
        MainActivity main = Host.firstStart();
        assertEquals(1, reminders());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(RsNotificationManager.NOTIFY_IM_ID));
        // The badge is the custom view of the second tab, and its count matches the single
        // reminder.
        View badge = main.getTabLayout().getTabAt(1).getCustomView();
        assertEquals(View.VISIBLE, badge.findViewById(R.id.new_notifications).getVisibility());
        assertEquals("1", text(badge, R.id.new_notifications));

        // the list rebuilt again the same day: no second one
        Host.boot(true);
        Host.firstStart();
        // The same day's rebuild finds the stored reminder and adds none.
        assertEquals(1, reminders());

        // a day later, on the last day, the next one
        DatabaseHelper.getInstance(main).getWritableDatabase().execSQL("update call_records set call_date = ?",
                new Object[]{DatabaseHelper.DATE_PARSER.format(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L))});
        ActionServer.start().setDaysToEnd(number, 0);
        Host.boot(true);
        Host.firstStart();
        // With 0 days left and the last reminder a day old, a second one is written.
        assertEquals(2, reminders());
    }

    static long reminders() {
        // Counts call_records rows whose cdr_type is 'friendly_reminder'; the reminders above are
        // stored there like calls.
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(),
                "call_records", "cdr_type = 'friendly_reminder'");
    }
}
