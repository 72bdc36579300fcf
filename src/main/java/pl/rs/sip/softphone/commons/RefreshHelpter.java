/*
 * Reloads the history list and call details screens through their static instance fields, skipping
 * any that is null.
 */
package pl.rs.sip.softphone.commons;

import pl.rs.sip.softphone.CallDetailsActivity;
import pl.rs.sip.softphone.history.HistoryFragment;

public class RefreshHelpter {

	public static void refreshData() {
		if(HistoryFragment.fragment != null) {
			HistoryFragment.fragment.loadData();
		}

		if(CallDetailsActivity.activity != null) {
			CallDetailsActivity.activity.loadData();
		}
	}
}
