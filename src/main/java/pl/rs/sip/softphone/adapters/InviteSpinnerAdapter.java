/*
 * Shows the user's own numbers as rows in a spinner, each with its name, formatted number and a
 * background picked from its tab colour. The open list and the closed spinner use the same row
 * layout and fill it the same way, so the chosen item looks like its entry in the list.
 */
package pl.rs.sip.softphone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.commons.PhoneNumberFormater;
import pl.rs.sip.softphone.extra.pickers.colorpicker.ColorManager;
import pl.rs.sip.softphone.model.SnMyNumber;

public class InviteSpinnerAdapter extends ArrayAdapter<SnMyNumber> {
	/**
	 * Holds the same list that is given to the superclass, so rows are read from it by position.
	 */
	LayoutInflater layoutInflater;
	List<SnMyNumber> objects;
	private Context mContext;

	public InviteSpinnerAdapter(Context context, int resource,
							   List<SnMyNumber> objects) {
		super(context, resource, objects);
		this.mContext = context;
		layoutInflater = LayoutInflater.from(context);
		this.objects = objects;
	}

	/**
	 * A new row is inflated on every call and convertView is never reused, so each entry is built
	 * from scratch.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		convertView = layoutInflater.inflate(
				R.layout.spinner_item, parent, false);
		TextView tvName = convertView.findViewById(R.id.tvName);
		TextView tvNumber = convertView.findViewById(R.id.tvNumber);
		RelativeLayout color = convertView.findViewById(R.id.rlBackground);
		tvName.setText(objects.get(position).getNumberName());
		// The tab colour is mapped to a background resource by ColorManager's invite variant, not
		// set directly as a colour.
		color.setBackgroundResource(ColorManager.getColorResourceInvite(objects.get(position).getTabColor()));
		tvNumber.setText(PhoneNumberFormater.formatPhoneNumber(objects.get(position).getMyNumber()));

		return convertView;
	}

	/**
	 * Fills the row exactly as getDropDownView does, so the selected item matches its entry in the
	 * open list.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent){


		convertView = layoutInflater.inflate(R.layout.spinner_item, parent, false);

		TextView tvName = convertView.findViewById(R.id.tvName);
		TextView tvNumber = convertView.findViewById(R.id.tvNumber);
		RelativeLayout color = convertView.findViewById(R.id.rlBackground);
		tvName.setText(objects.get(position).getNumberName());
		color.setBackgroundResource(ColorManager.getColorResourceInvite(objects.get(position).getTabColor()));
		tvNumber.setText(PhoneNumberFormater.formatPhoneNumber(objects.get(position).getMyNumber()));

		return convertView;
	}
}
