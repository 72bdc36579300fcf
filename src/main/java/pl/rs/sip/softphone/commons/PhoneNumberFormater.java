/*
 * Static helpers that convert phone numbers between a dashed display form and plain digits. They
 * also add the +48 prefix to nine-digit numbers and test membership in a list of SnMyNumber.
 */
package pl.rs.sip.softphone.commons;

import java.util.List;

import pl.rs.sip.softphone.model.SnMyNumber;

public class PhoneNumberFormater {

	public static boolean checkIfNumberInArrayList(List<SnMyNumber> list, String number) {
		for(SnMyNumber elem : list) {
			// Exact string match, so a formatted and an unformatted form of the same number do not
			// match.
			if(elem.getMyNumber().equals(number))
				return true;
		}

		return false;
	}

	// input: 123-456-789
    // output: +48123456789
    public static String formatInternational(String phoneNumber) {
        String formattedString = phoneNumber.replaceAll(" ", "").replaceAll("-", "");
        // Only a nine-character result gets "+48"; "+48 123 456 789" becomes "+48123456789", which
        // is 12 characters and is returned as is.
        if (formattedString.length() == 9)
            formattedString = "+48" + formattedString;
        return formattedString;
    }

	// input: 123456789
	// output: 123-456-789
	public static String formatPhoneNumber(String phoneNumber) {
		return formatPhoneNumber(phoneNumber, true);
	}

    // input: 123456789
    // output: 123-456-789
    public static String formatPhoneNumber(String phoneNumber, boolean returnUnformattedIfNotNumeric) {
        // A null input returns the literal text "null".
        if(phoneNumber == null) return "null";
		String number = phoneNumber.trim();

		// Dashes are inserted 3-3-3 only for a nine-character numeric string.
		if (number.length() == 9 && isNumeric(number)) { // normal poland phone number
            return String.format("%s-%s-%s", number.substring(0, 3), number.substring(3, 6), number.substring(6, 9));
        } else {
            return returnUnformattedIfNotNumeric ? number : "";
        }
    }

	public static boolean isNumeric(String str) {
		// Matches an optional sign, digits and at most one decimal point, ending in a digit: "123"
		// and "-1.5" pass, "12-3" does not.
		return str.matches("[-+]?\\d*\\.?\\d+");
	}

	// input: 123-456-789
	// output: 123456789
	public static String unformatPhoneNumber(String phoneNumber) {
		if (phoneNumber != null) {
			return phoneNumber.replaceAll(" ", "").replaceAll("-", "").trim();
		}

		return null;
	}
}
