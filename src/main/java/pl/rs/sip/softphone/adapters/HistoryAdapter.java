/*
 * Lists the history entries, one row per record, built from a cursor. Each row shows the date, the
 * formatted number and the text that HistoryRecordManager prepares. The background comes from the
 * tab colour of the receiving own number together with the read flag, and a badge shows how many
 * unread messages that contact has.
 */
package pl.rs.sip.softphone.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.commons.PhoneNumberFormater;
import pl.rs.sip.softphone.commons.UnreadManager;
import pl.rs.sip.softphone.extra.pickers.colorpicker.ColorManager;
import pl.rs.sip.softphone.history.HistoryRecordManager;
import pl.rs.sip.softphone.model.CdrHelper;
import pl.rs.sip.softphone.model.CdrHelper.CdrRecord;
import pl.rs.sip.softphone.model.SnMyNumber;
import pl.rs.sip.softphone.model.TabColor;
import pl.rs.sip.softphone.service.SipService;

public class HistoryAdapter extends CursorAdapter {

	private static class ViewHolder {
		private TextView txtMessage;
		private TextView txtDate;
		private TextView txtNumber;
		private TextView txtUnreadIndicator;
		private RelativeLayout content;
	}

	public HistoryAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}

	private ViewHolder createViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.txtMessage = v.findViewById(R.id.txtMessage);
		holder.content = v.findViewById(R.id.content);
		holder.txtNumber = v.findViewById(R.id.txtNumber);
		holder.txtDate = v.findViewById(R.id.txtDate);
		holder.txtUnreadIndicator = v.findViewById(R.id.notification_nr_indicator);
		
		return holder;
	}


	@Override
	public void bindView(View v, Context context, Cursor c) {
		ViewHolder holder = createViewHolder(v);

		CdrRecord cdr = CdrHelper.createCdr(c);

		holder.txtDate.setText(HistoryRecordManager.parseDate(cdr.call_date));
		holder.txtNumber.setText(PhoneNumberFormater.formatPhoneNumber(cdr.extension));
		HistoryRecordManager.prepareRecord(context,holder.txtMessage, holder.txtNumber,holder.txtDate, c);

		TabColor tabColor = null;
		// Without a break, the last own number equal to used_number wins; if none matches, grey is
		// used.
		for(SnMyNumber number : SipService.snMyNumberList) {
			if(number.getMyNumber() != null) {
				if(number.getMyNumber().equals(cdr.used_number)) {
					tabColor = number.getTabColor();
				}
			}		
		}
		
		if(tabColor == null) {
			tabColor = TabColor.GREY; //default color
		}

		// The read flag is passed along, so the same tab colour can give a different background
		// for read and unread rows.
		int colorResource = ColorManager.getColorResource(tabColor, cdr.is_read);
		holder.content.setBackgroundResource(colorResource);

		int indicatorCount = UnreadManager.getUnreadMsgForExtCount(context,
				cdr.extension);
		
		String indicatorText = String.valueOf(indicatorCount);
		// The count text is only written when positive, and the badge is hidden otherwise, so a
		// zero count shows nothing.
		if (indicatorCount > 0) {
			holder.txtUnreadIndicator.setText(indicatorText);
		}
		holder.txtUnreadIndicator.setVisibility(indicatorCount > 0 ? View.VISIBLE : View.GONE);
		
	}

	@Override
	public View newView(Context ctx, Cursor c, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(ctx);
		return inflater.inflate(R.layout.listitem_history_message, null);
	}

}
