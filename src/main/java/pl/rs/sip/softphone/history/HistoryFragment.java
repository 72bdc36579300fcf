/*
 * Shows the call and message history from DatabaseHelper in a ListView through HistoryAdapter.
 * onCreateView inflates the layout and fetches the database helper before calling loadData, which
 * needs both, and then publishes the instance in the static fragment field. Tapping a row opens
 * CallDetailsActivity for that row's extension. The context menu's delete entry removes records by
 * extension, then refreshes through RefreshHelpter and updates the main activity's new-messages
 * indicator when that activity exists.
 */
package pl.rs.sip.softphone.history;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import pl.rs.sip.softphone.CallDetailsActivity;
import pl.rs.sip.softphone.MainActivity;
import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.adapters.HistoryAdapter;
import pl.rs.sip.softphone.commons.RefreshHelpter;
import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.fragments.InviteFragment;
import pl.rs.sip.softphone.model.CdrHelper;

public class HistoryFragment extends Fragment{

	/**
	 * Holds the most recently created instance; it stays null until onCreateView has run.
	 */
	public static HistoryFragment fragment = null;
	private ListView messagesContainer;
	private HistoryAdapter adapter;
	private DatabaseHelper db_helper;
	/**
	 * Each call queries a fresh history cursor, builds a new adapter over it, and registers the
	 * list again for the context menu and row clicks.
	 */
	public void loadData(){
		Cursor c = db_helper.getHistoryRecords();
		// The previous list's cursor is closed as the new one takes its place.
		if (adapter != null)
			adapter.changeCursor(null);
		adapter = new HistoryAdapter(getActivity(), c);
		messagesContainer.setAdapter(adapter);
		registerForContextMenu(messagesContainer);
		messagesContainer.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				Cursor c = (Cursor) adapter.getItem(position);
				// Falls back to an empty extension if the column is missing or unreadable, so the
				// details screen still opens.
				String extension = "";
				try {
					extension = c.getString(c.getColumnIndexOrThrow("extension"));
				} catch (Exception e) {}
				Intent i = new Intent(getActivity(), CallDetailsActivity.class);
				i.putExtra("usednumber", extension);
	        	// Started from the activity rather than the fragment, so the result comes back to
	        	// the activity's onActivityResult with the InviteFragment.SET_DST request code.
	        	getActivity().startActivityForResult(i, InviteFragment.SET_DST); 
			}
		}
				);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.del_dialog: {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				// The menu info's position picks the cursor row the menu was opened on, and that
				// row's extension selects what is deleted.
				Cursor c = (Cursor) adapter.getItem(info.position);
				CdrHelper.CdrRecord cdr = CdrHelper.createCdr(c);
				db_helper.deleteFromCallRecordsWhereExt(cdr.extension);
				RefreshHelpter.refreshData();
				MainActivity activity = MainActivity.activity;
				if (activity != null)
					activity.updateNewMessagesIndicator();
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(Menu.NONE, R.id.del_dialog, Menu.NONE, "Usuń dialog");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_history, container, false);
		messagesContainer = rootView.findViewById(R.id.messagesContainer);
		db_helper = DatabaseHelper.getInstance(getActivity());		
		loadData();
		fragment = this;
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		RefreshHelpter.refreshData();
	}
}
