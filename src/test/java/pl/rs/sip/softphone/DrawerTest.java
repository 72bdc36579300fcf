/*
 * Exercises two drawer items of the main activity. The about item opens a FAQ whose eighteen
 * groups are checked one by one against the string resources data_pump_q_N and data_pump_a_N, each
 * expanded and collapsed again with item clicks. The suggestion item opens a dialog with a text
 * field and an e-mail field; the reply dialog's message is read back, and ActionServer's list of
 * received suggestions is checked, where an empty e-mail arrives as unknown.
 */
package pl.rs.sip.softphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubs.ActionServer;
import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's "about" (FAQ) and "send a suggestion" items. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private MainActivity main;

    @Before
    public void start() throws Exception {
        Host.boot(true);
        main = Host.firstStart();
    }

    @Test
    public void eachOfTheEighteenQuestionsOpensItsAnswer() throws Exception {
        drawerItem(R.id.nav_about);
        AboutAppActivity about = Host.current(AboutAppActivity.class);
        ExpandableListView list = about.findViewById(R.id.expandableListView);
        assertEquals(18, list.getExpandableListAdapter().getGroupCount());
        // Groups are 0-based while the resource names start at 1, so group i uses
        // data_pump_q_(i+1).
        for (int i = 0; i < 18; i++) {
            String question = string("data_pump_q_" + (i + 1));
            String answer = string("data_pump_a_" + (i + 1));
            // Selecting the group scrolls it into view so getChildAt can reach its header after
            // the short wait.
            list.setSelectedGroup(i);
            Host.later(50);
            int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
            // Child views are indexed from the first visible row, so the flat position is shifted
            // by getFirstVisiblePosition.
            View header = list.getChildAt(flat - list.getFirstVisiblePosition());
            assertEquals(question, ((TextView) header.findViewById(android.R.id.text1)).getText().toString());
            list.performItemClick(header, flat, list.getItemIdAtPosition(flat));
            list.setSelectedGroup(i);
            Host.later(50);
            assertTrue(question, list.isGroupExpanded(i));
            // The answer row comes right after the header, at flat + 1.
            View shown = list.getChildAt(flat + 1 - list.getFirstVisiblePosition());
            assertEquals(answer, ((TextView) shown.findViewById(android.R.id.text1)).getText().toString());
            // A second click on the same header collapses it, so each pass leaves every group
            // closed.
            list.performItemClick(header, flat, list.getItemIdAtPosition(flat));
            Host.later(50);
            assertFalse(list.isGroupExpanded(i));
        }
    }

    @Test
    public void suggestionReachesTheServiceAndTheUserIsTold() throws Exception {
        // The login is appended so this run's suggestions can be told apart in the server's list.
        String login = InviteTest.login();
        assertEquals("Dziękujemy, sugestia została wysłana.", suggest("Dodajcie ciemny motyw " + login, "ania@example.pl"));
        assertEquals("Dziękujemy, sugestia została wysłana.", suggest("Więcej szablonów " + login, ""));
        // An empty content gets the error text even with an e-mail given.
        assertEquals("Wystąpił błąd. Spróbuj ponownie później.", suggest("", "ania@example.pl"));
        List<String> arrived = ActionServer.start().suggestions();
        assertTrue(arrived.contains("ania@example.pl: Dodajcie ciemny motyw " + login));
        assertTrue(arrived.contains("unknown: Więcej szablonów " + login));
    }

    /** Drawer item "suggestion": types into its dialog, confirms, returns what the user is told. */
    private String suggest(String content, String email) throws Exception {
        drawerItem(R.id.nav_suggestion);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog view is a LinearLayout whose first child is the content field and whose
        // second is the e-mail field.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(content);
        ((EditText) fields.getChildAt(1)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog must have replaced the input one; its message is what the user is told.
        assertTrue(told != dialog);
        return shadowOf(told).getMessage().toString();
    }

    private void drawerItem(int id) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        Host.settle();
    }

    private String string(String name) {
        // Looks a string resource up by name at run time, for names built from the loop index.
        return main.getString(main.getResources().getIdentifier(name, "string", main.getPackageName()));
    }
}
