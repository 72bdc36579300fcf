/*
 * Builds the FAQ content as an ordered map from question text to answer text, read from eighteen
 * paired string resources. LinkedHashMap keeps insertion order, so iteration yields questions in
 * resource numbering order, 1 to 18.
 */
package pl.rs.sip.softphone.commons;

import android.content.Context;

import java.util.LinkedHashMap;

import pl.rs.sip.softphone.R;

public class ExpandableListDataPump {

	/**
	 * Strings are resolved on each call against the given context, so the text follows that
	 * context's current resources and locale. Because questions are the keys, two questions with
	 * identical text would merge into one entry holding the later answer. That entry keeps the
	 * position of the first insertion, and the map then has fewer than eighteen entries.
	 */
	public static LinkedHashMap<String, String> getData(Context activity) {
		LinkedHashMap<String, String> faq = new LinkedHashMap<String, String>();
		faq.put(activity.getString(R.string.data_pump_q_1), activity.getString(R.string.data_pump_a_1));
		faq.put(activity.getString(R.string.data_pump_q_2), activity.getString(R.string.data_pump_a_2));
		faq.put(activity.getString(R.string.data_pump_q_3), activity.getString(R.string.data_pump_a_3));
		faq.put(activity.getString(R.string.data_pump_q_4), activity.getString(R.string.data_pump_a_4));
		faq.put(activity.getString(R.string.data_pump_q_5), activity.getString(R.string.data_pump_a_5));
		faq.put(activity.getString(R.string.data_pump_q_6), activity.getString(R.string.data_pump_a_6));
		faq.put(activity.getString(R.string.data_pump_q_7), activity.getString(R.string.data_pump_a_7));
		faq.put(activity.getString(R.string.data_pump_q_8), activity.getString(R.string.data_pump_a_8));
		faq.put(activity.getString(R.string.data_pump_q_9), activity.getString(R.string.data_pump_a_9));
		faq.put(activity.getString(R.string.data_pump_q_10), activity.getString(R.string.data_pump_a_10));
		faq.put(activity.getString(R.string.data_pump_q_11), activity.getString(R.string.data_pump_a_11));
		faq.put(activity.getString(R.string.data_pump_q_12), activity.getString(R.string.data_pump_a_12));
		faq.put(activity.getString(R.string.data_pump_q_13), activity.getString(R.string.data_pump_a_13));
		faq.put(activity.getString(R.string.data_pump_q_14), activity.getString(R.string.data_pump_a_14));
		faq.put(activity.getString(R.string.data_pump_q_15), activity.getString(R.string.data_pump_a_15));
		faq.put(activity.getString(R.string.data_pump_q_16), activity.getString(R.string.data_pump_a_16));
		faq.put(activity.getString(R.string.data_pump_q_17), activity.getString(R.string.data_pump_a_17));
		faq.put(activity.getString(R.string.data_pump_q_18), activity.getString(R.string.data_pump_a_18));
		return faq;
	}
}
