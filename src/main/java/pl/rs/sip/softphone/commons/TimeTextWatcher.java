package pl.rs.sip.softphone.commons;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps an hour field in HH:MM form: it installs the HH:MM input filter on the field and adds the
 * ":" once two hour digits are typed, since the filter accepts only ":" in the third place.
 */
public class TimeTextWatcher implements TextWatcher {

	private boolean deleting = false;

	public TimeTextWatcher(EditText editText) {
		editText.setFilters(CommonsInputFilter.getInputFilters());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Removing the ":" must not bring it straight back.
		deleting = after < count;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (!deleting && s.length() == 2 && s.toString().indexOf(':') < 0) {
			s.append(":");
		}
	}
}
