/*
 * Supplies InputFilter arrays for text fields: an HH:MM time field capped at 5 characters, and
 * name (16) and signature (20) fields that reject a leading space. Each custom filter builds the
 * text the field would hold after the edit. It returns null to accept the edit, or "" to drop the
 * inserted characters.
 */
package pl.rs.sip.softphone.commons;

import android.text.InputFilter;
import android.text.Spanned;

public class CommonsInputFilter {

	public static InputFilter[] getInputFilters() {
		return new InputFilter[]{
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end,
															 Spanned dest, int dstart, int dend) {

						// Deletions arrive with an empty source and are always accepted, so a time
						// can be erased back to any prefix.
						if (source.length() == 0) return null;

						// newStr is the prospective field content: the kept head of dest, then the
						// inserted slice, then the kept tail.
						String newStr = "";
						newStr += dest.toString().substring(0, dstart);
						newStr += source.toString().substring(start, end);
						newStr += dest.toString().substring(dend, dest.length());

						if (newStr.length() > 5) {
							return "";
						}

						// accepts a partial or full HH:MM time
						boolean ok = true;
						if (newStr.length() > 0) {
							char c = newStr.charAt(0);
							ok = ok & (c >= '0' && c <= '2');
						}

						if (newStr.length() > 1) {
							char c = newStr.charAt(1);
							// The second hour digit depends on the first: after 0 or 1 any digit
							// is allowed, after 2 only 0–3. So "19" passes but "24" is dropped.
							ok = ok & ((newStr.charAt(0) == '0' || newStr.charAt(0) == '1') ? (c >= '0' && c <= '9') : (c >= '0' && c <= '3'));
						}

						if (newStr.length() > 2) {
							char c = newStr.charAt(2);
							ok = ok & (c == ':');
						}

						if (newStr.length() > 3) {
							char c = newStr.charAt(3);
							// Minute tens digit must be 0–5, so typing "12:6" is rejected.
							ok = ok & (c >= '0' && c <= '5');
						}

						if (newStr.length() > 4) {
							char c = newStr.charAt(4);
							ok = ok & (c >= '0' && c <= '9');
						}

						return ok ? null : "";
					}
				}
				, new InputFilter.LengthFilter(5)
		};
	}

	public static InputFilter[] getNameInputFilters() {
		return new InputFilter[]{
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end,
											   Spanned dest, int dstart, int dend) {

						if (source.length() == 0) return null;

						String newStr = "";
						newStr += dest.toString().substring(0, dstart);
						newStr += source.toString().substring(start, end);
						newStr += dest.toString().substring(dend, dest.length());

						// Only the first character is checked, so inner and trailing spaces pass
						// but " x" is dropped.
						char c = newStr.charAt(0);
						boolean ok = c != ' ';

						return ok ? null : "";
					}
				}
				, new InputFilter.LengthFilter(16)
		};
	}

	public static InputFilter[] getSignatureInputFilters() {
		return new InputFilter[]{
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end,
											   Spanned dest, int dstart, int dend) {

						if (source.length() == 0) return null;

						String newStr = "";
						newStr += dest.toString().substring(0, dstart);
						newStr += source.toString().substring(start, end);
						newStr += dest.toString().substring(dend, dest.length());

						// Same leading-space rule as the name filter, with a 20-character cap from
						// the LengthFilter below.
						char c = newStr.charAt(0);
						boolean ok = c != ' ';

						return ok ? null : "";
					}
				}
				, new InputFilter.LengthFilter(20)
		};
	}
}
