/*
 * Drives ReservationDetailActivity against the in-memory ActionServer. It covers editing a
 * reservation's name, colour, days, hours and advertising flag, and the unsaved-changes prompt on
 * Up. It also covers the switch between the generic and the own voicemail greeting, including
 * recording one over a SIP call, and the input rules for hours, names and the day map on a new
 * reservation. Each test boots with a first start. edit() opens the first number's details, and
 * saved values are read back from SipService.snMyNumberList, from the list row and from a reopened
 * screen.
 */
package pl.rs.sip.softphone;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipNetwork;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.rs.sip.softphone.call.CallActivity;
import pl.rs.sip.softphone.extra.pickers.colorpicker.ColorPickerView;
import pl.rs.sip.softphone.model.SnMyNumber;
import pl.rs.sip.softphone.service.SipService;
import stubs.ActionServer;
import stubs.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.rs.sip.softphone.NumbersTest.*;

/** A reservation's details in edit mode, the greeting choice and recording, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ReservationDetailTest {

    MainActivity main;

    @Before
    public void start() throws Exception {
        Host.boot(true);
        main = Host.firstStart();
    }

    /**
     * Opens the first reservation's details through NumbersTest.popup and returns the activity
     * that this started.
     */
    ReservationDetailActivity edit() throws Exception {
        popup(main, 0, 0);
        Host.settle();
        return Host.current(ReservationDetailActivity.class);
    }

    /**
     * Clears the field, then appends one character at a time, so listeners that react to each
     * keystroke see the same sequence as typing; this is how '0930' ends up saved as '09:30'.
     */
    static void type(ReservationDetailActivity d, int id, String keys) {
        EditText field = d.findViewById(id);
        field.setText("");
        for (char c : keys.toCharArray()) {
            field.getText().append(c);
        }
    }

    static CompoundButton box(ReservationDetailActivity d, int id) {
        return d.findViewById(id);
    }

    /** The day toggles, Monday first, as 0/1. */
    static String days(ReservationDetailActivity d) {
        // Index 0 is Monday, so a map such as '1010001' means Monday, Wednesday and Sunday.
        int[] ids = {R.id.tbDaysOfWeekPicker_0, R.id.tbDaysOfWeekPicker_1, R.id.tbDaysOfWeekPicker_2, R.id.tbDaysOfWeekPicker_3,
                R.id.tbDaysOfWeekPicker_4, R.id.tbDaysOfWeekPicker_5, R.id.tbDaysOfWeekPicker_6};
        StringBuilder map = new StringBuilder();
        for (int id : ids) {
            map.append(box(d, id).isChecked() ? '1' : '0');
        }
        return map.toString();
    }

    static void up(ReservationDetailActivity d) {
        d.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    }

    @Test
    public void editNameColourDaysHoursAndAdv() throws Exception {
        reserve(main, "Praca");
        ReservationDetailActivity d = edit();
        assertEquals("Praca", text(d.getWindow().getDecorView(), R.id.etNumberName));
        // Edit mode hides the captcha, which ActionServer asks for only on create_reservation.
        assertEquals(View.GONE, d.findViewById(R.id.etCaptcha).getVisibility());
        assertTrue(box(d, R.id.checkBoxDays).isChecked());
        assertFalse(box(d, R.id.checkBoxHours).isChecked());
        up(d); // nothing changed: closes without asking
        assertTrue(d.isFinishing());
        Host.settle();

        d = edit();
        type(d, R.id.etNumberName, "Dom");
        ((ColorPickerView) d.findViewById(R.id.gridview)).getChildAt(2).findViewById(R.id.grid_item).performClick();
        // Toggles 5 and 6 are Saturday and Sunday; the other five stay on, so the saved map is
        // '1111100'. Colour cell 2 is the one saved as GREEN.
        box(d, R.id.tbDaysOfWeekPicker_5).setChecked(false);
        box(d, R.id.tbDaysOfWeekPicker_6).setChecked(false);
        box(d, R.id.checkBoxHours).setChecked(true);
        type(d, R.id.etHourFrom, "0930");
        type(d, R.id.etHourTo, "1700");
        box(d, R.id.chkAdv).setChecked(true);
        up(d); // unsaved changes: asks, and cancel stays
        assertEquals("Zmiany nie zostały zapisane. Czy na pewno chcesz wyjść?", alert());
        // The negative button dismisses the prompt and keeps the edits, so the commit that follows
        // still saves them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(d.isFinishing());
        click(d, R.id.btnCommit);
        assertTrue(d.isDestroyed());

        SnMyNumber n = SipService.snMyNumberList.get(0);
        // The getter values are joined with spaces: name, colour name, day map, both hours, and
        // can_adv '1' for a checked advertising box; ActionServer accepts only '1' or '2' there.
        assertEquals("Dom GREEN 1111100 09:30 17:00 1", n.getNumberName() + " " + n.getTabColor() + " " + n.getDayMap()
                + " " + n.getHoursFrom() + " " + n.getHoursTo() + " " + n.getCanAdv());
        // Builds the row straight from the adapter, so the background check does not depend on the
        // ListView having laid out its children.
        View row = MainActivity.myNumbersAdapter.getView(0, null, (ListView) main.findViewById(R.id.listViewMyNumbers));
        assertEquals(R.drawable.green_number_background, shadowOf(row.findViewById(R.id.linearLayoutColor).getBackground()).getCreatedFromResId());

        d = edit();
        // Reopening puts the picker back on cell 2 and fills the hour fields with the saved
        // values, so the screen is filled from the stored reservation.
        assertEquals(2, ((ColorPickerView) d.findViewById(R.id.gridview)).getCheckedItemPosition());
        assertTrue(box(d, R.id.checkBoxHours).isChecked());
        assertEquals("17:00", text(d.getWindow().getDecorView(), R.id.etHourTo));
        assertTrue(box(d, R.id.chkAdv).isChecked());
        up(d);
        assertTrue(d.isFinishing());
    }

    @Test
    public void greetingChoiceAndRecording() throws Exception {
        String number = reserve(main, "Praca");
        ReservationDetailActivity d = edit();
        CheckBox own = d.findViewById(R.id.manage_vm_own);
        CheckBox generic = d.findViewById(R.id.manage_vm_default);
        // A new reservation starts on the generic greeting. Choosing the own greeting before
        // anything is recorded gets ActionServer's -18, which the app shows as a toast while both
        // boxes revert.
        assertTrue(generic.isChecked());
        own.setChecked(true);
        Host.settle();
        assertEquals("Nie masz jeszcze nagranego własnego powitania. Nagraj je, a potem wybierz.", ShadowToast.getTextOfLatestToast());
        assertFalse(own.isChecked());
        assertTrue(generic.isChecked());

        // Recording is an outgoing call through the stub SIP network to the recorder extension,
        // with the reserved number in the X-Used-Nr header.
        click(d, R.id.btnVMRecord);
        CallActivity call = Host.current(CallActivity.class);
        SipNetwork.CallRecord record = SipNetwork.calls.get(SipNetwork.calls.size() - 1);
        assertTrue(record.outgoing);
        assertTrue(record.remoteUri.startsWith("<sip:2nrRecorder@"));
        assertEquals(number, record.headers.get("X-Used-Nr"));
        assertEquals("Nagrywanie powitania", text(call.getWindow().getDecorView(), R.id.textViewPeer));
        // 1.5 s of simulated time lets the call reach CONFIRMED. The test then plays the
        // recorder's part by marking the greeting recorded on the server before hanging up.
        Host.later(1500);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, record.state);
        ActionServer.start().recordGreeting(number);
        click(call, R.id.btnhangup);
        assertTrue(call.isDestroyed());
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, record.state);

        own.setChecked(true);
        Host.settle();
        assertTrue(own.isChecked());
        assertFalse(generic.isChecked());
        // get_vm_status_msg returning state 1 confirms that the server, not just the checkbox, now
        // holds the own greeting.
        assertEquals(1, ask("action", "get_vm_status_msg", "login", login(), "password", password(), "msisdn", number).getInt("state"));
    }

    @Test
    public void aCallEndingWhileTheCreateScreenIsOpenLeavesItOpen() throws Exception {
        click(main, R.id.btnSelectNumber);
        ReservationDetailActivity d = Host.current(ReservationDetailActivity.class);
        // An incoming call arrives while the create screen is open; ending it must finish only
        // CallActivity and leave the unsaved form in place.
        SipNetwork.incomingCall("sip:500100200@service.example");
        Host.settle();
        CallActivity call = Host.current(CallActivity.class);
        // A -400 fling on the call slider ends the call, and one second of simulated time lets
        // CallActivity finish.
        CallsTest.fling(call.findViewById(R.id.callslider), -400);
        Host.later(1000);
        assertTrue(call.isFinishing());
        assertFalse(d.isFinishing());
    }

    /** Hours checked on leaving a field and on save, the name check, the day map both ways. */
    @Test
    public void hourNameAndDayRules() throws Exception {
        click(main, R.id.btnSelectNumber);
        ReservationDetailActivity d = Host.current(ReservationDetailActivity.class);
        // Types the captcha code the server drew for this login and the offered number;
        // create_reservation requires the typed code to match it.
        text(d, R.id.etCaptcha, ActionServer.start().captcha(login(), d.getIntent().getStringExtra("usednumber")));
        EditText from = d.findViewById(R.id.etHourFrom);
        EditText to = d.findViewById(R.id.etHourTo);
        type(d, R.id.etHourTo, "2");
        // The focus listener is called directly with hasFocus false, as if the field were left. An
        // unfinished '2' in the end field becomes 23:59, and '1' in the start field becomes 08:00.
        to.getOnFocusChangeListener().onFocusChange(to, false);
        assertEquals("23:59", to.getText().toString());
        type(d, R.id.etHourFrom, "1");
        from.getOnFocusChangeListener().onFocusChange(from, false);
        assertEquals("08:00", from.getText().toString());
        // 07:45 ends before the 08:00 start, so commit shows the order alert and the screen stays
        // open; the positive button only closes the alert.
        type(d, R.id.etHourTo, "0745");
        click(d, R.id.btnCommit);
        assertEquals("Godzina końca nie może być wcześniejsza niż godzina początku.", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The '#' trips the app's name check, so commit shows an alert instead of saving.
        type(d, R.id.etNumberName, "Ala#1");
        click(d, R.id.btnCommit);
        assertEquals("Nazwa numeru zawiera niedozwolone znaki.", alert());
        assertTrue(held(login(), password()).isEmpty());

        // Letters with diacritics, an emoji, a comma, spaces and brackets are accepted. The name
        // is 13 UTF-16 chars, inside ActionServer's 1-40 limit after its percent-decoding.
        type(d, R.id.etNumberName, "Łódź, 😀 (?!)");
        box(d, R.id.tbDaysOfWeekPicker_0).setChecked(true);
        box(d, R.id.tbDaysOfWeekPicker_2).setChecked(true);
        // Toggles 0, 2 and 6 give '1010001'; the start hour stays at the 08:00 set by the focus
        // rule above.
        box(d, R.id.tbDaysOfWeekPicker_6).setChecked(true);
        box(d, R.id.checkBoxHours).setChecked(true);
        type(d, R.id.etHourTo, "2"); // left unfinished: the save takes 23:00
        click(d, R.id.btnCommit);
        assertTrue(d.isDestroyed());
        SnMyNumber n = SipService.snMyNumberList.get(0);
        assertEquals("Łódź, 😀 (?!) 1010001 08:00 23:00", n.getNumberName() + " " + n.getDayMap() + " " + n.getHoursFrom() + " " + n.getHoursTo());

        // Reopening reads the stored map back into the toggles in the same Monday-first order,
        // with the days box checked.
        d = edit();
        assertEquals("1010001", days(d));
        assertTrue(box(d, R.id.checkBoxDays).isChecked());
        up(d);
        assertTrue(d.isFinishing());
    }
}
