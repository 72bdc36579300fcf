/*
 * Checks the input rules of the hour, name and signature fields on a plain EditText.
 * InviteTest.type enters text one key at a time, so each filter or watcher sees every intermediate
 * text as a user would produce it. The hour field gets a TimeTextWatcher; the other fields get the
 * filter arrays from CommonsInputFilter.
 */
package pl.rs.sip.softphone;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.rs.sip.softphone.commons.CommonsInputFilter;
import pl.rs.sip.softphone.commons.TimeTextWatcher;

import static org.junit.Assert.assertEquals;
import static pl.rs.sip.softphone.InviteTest.type;

/** The rules of CommonsInputFilter's three filters, on fields as the app sets them up. */
@RunWith(RobolectricTestRunner.class)
public class InputFiltersTest {

    /**
     * A fresh field for each test, since JUnit makes a new instance per test method, so filters
     * and watchers from one test never reach another.
     */
    private final EditText field = new EditText(RuntimeEnvironment.getApplication());

    @Test
    public void hourFieldTakesOnlyHhMm() {
        field.addTextChangedListener(new TimeTextWatcher(field));
        // 3 is refused as the first digit of an hour. Typing 24 keeps the 2 and refuses the 4,
        // since 24 is no hour.
        type(field, "3");
        assertEquals("", field.getText().toString());
        type(field, "24");
        assertEquals("2", field.getText().toString());
        // Once two hour digits stand, the colon is appended: 2 then 3 gives 23:.
        type(field, "3");
        assertEquals("23:", field.getText().toString());
        // Of 6597: the 6 is refused as a tens-of-minutes digit, 5 and 9 are taken, and the 7 is
        // refused because the field is full. That leaves 23:59.
        type(field, "6597");
        assertEquals("23:59", field.getText().toString());

        field.setText("");
        type(field, "19");
        assertEquals("19:", field.getText().toString());
        // Removing the colon is taken, and it does not come straight back.
        field.getText().delete(2, 3);
        assertEquals("19", field.getText().toString());
        // 7:30 set in one go is refused whole and leaves the field empty, so a single-digit hour
        // is never accepted.
        field.setText("7:30");
        assertEquals("", field.getText().toString());
    }

    @Test
    public void nameAndSignatureStartWithNoSpaceAndHaveTheirLength() {
        field.setFilters(CommonsInputFilter.getNameInputFilters());
        // The leading space is dropped and the rest is kept.
        type(field, " Praca 1");
        assertEquals("Praca 1", field.getText().toString());
        // A space inserted in front of existing text is refused as well, not just at an empty
        // start.
        field.getText().insert(0, " ");
        assertEquals("Praca 1", field.getText().toString());
        type(field, " numer służbowy");
        // The name is capped at 16 characters: Praca 1 numer sł has 16, so the rest of the typed
        // text is refused. Spaces inside the text are allowed.
        assertEquals("Praca 1 numer sł", field.getText().toString());

        field.setText("");
        field.setFilters(CommonsInputFilter.getSignatureInputFilters());
        type(field, " Anna Maria Kowalska-Nowak");
        // The signature has a longer cap of 20: Anna Maria Kowalska- is 20 characters, and its
        // leading space was dropped first.
        assertEquals("Anna Maria Kowalska-", field.getText().toString());
    }
}
