/*
 * Lists the user's reserved numbers, one row each, with the formatted number, name, days left and
 * a colour band for its tab colour. A row whose number is "???" is a placeholder with an add
 * button that calls MainActivity.addNumber. Every other row has a popup menu with three choices.
 * Edit opens ReservationDetailActivity with the number, extend opens an SMS composer, and delete
 * asks for confirmation first. After confirmation it posts a cancel_reservation request using the
 * first SIP credential from SipService.accCfg. On success it starts a numbers refresh whose
 * results go to the shared SipService.numbersObserver. Rows are read by position from the list
 * given to the constructor.
 */
package pl.rs.sip.softphone.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.pjsip.pjsua2.AuthCredInfoVector;

import pl.rs.sip.softphone.MainActivity;
import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.ReservationDetailActivity;
import pl.rs.sip.softphone.commons.AlertBoxManager;
import pl.rs.sip.softphone.commons.PhoneNumberFormater;
import pl.rs.sip.softphone.extra.fonts.CustomTextView;
import pl.rs.sip.softphone.https.DialogueRequest;
import pl.rs.sip.softphone.https.HttpClientWorker;
import pl.rs.sip.softphone.https.HttpsObservableCallableFactory;
import pl.rs.sip.softphone.model.HttpMsgAttributes;
import pl.rs.sip.softphone.model.SnMyNumber;
import pl.rs.sip.softphone.model.TabColor;
import pl.rs.sip.softphone.service.SipService;

public class MyNumbersAdapter extends BaseAdapter {
	private static final String TAG = "HistoryAdapter";
	LayoutInflater layoutInflater;
	ArrayList<SnMyNumber> data;
	Context context;

	public MyNumbersAdapter(ArrayList<SnMyNumber> myNumbers, Context context) {
		this.data = myNumbers;
		this.layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Takes an unformatted msisdn, because this value is sent unchanged as the MSISDN field of the
	 * request.
	 */
	private void dlgConfirmNumberRemovial(final String msisdn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage(R.string.popup_delete_number_conf);
		builder.setCancelable(true);

		builder.setPositiveButton(context.getResources().getString(R.string.dlg_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Login and password come from the first auth credential of the SIP
						// account. With no credentials, no request is sent and a "not configured"
						// alert is shown instead.
						AuthCredInfoVector credlist =  SipService.accCfg.getSipConfig().getAuthCreds();
						if(credlist.size() > 0) {
							Map<String, String> postRequestMap = new HashMap<>();
							postRequestMap.put(HttpMsgAttributes.ACTION, "cancel_reservation");
							postRequestMap.put(HttpMsgAttributes.LOGIN, credlist.get(0).getUsername());
							postRequestMap.put(HttpMsgAttributes.PASSWORD, credlist.get(0).getData());
							postRequestMap.put(HttpMsgAttributes.MSISDN, msisdn);

							final DialogueRequest dialogueRequest = new DialogueRequest(postRequestMap);
							// The request runs off the UI thread and its reply is read back on
							// it; a null result counts as a failure.
							new AsyncTask<Void, Void, JSONObject>() {
								@Override
								protected JSONObject doInBackground(Void... voids) {
									return HttpClientWorker.execute(dialogueRequest, context);
								}

								@Override
								protected void onPostExecute(JSONObject jObj) {
									try {
										if (jObj != null) {
											// Success needs a return_code field equal to 0. A
											// missing field, any other code or a null reply is
											// thrown here and caught below, so all three show the
											// same error alert.
											if (jObj.has(HttpMsgAttributes.RETURN_CODE) && jObj.getInt(HttpMsgAttributes.RETURN_CODE) == 0) {
												// A successful cancellation does not change this
												// adapter's list itself. Instead it asks the server
												// for the current numbers on an IO thread and hands
												// the result, on the main thread, to the shared
												// numbersObserver.
												HttpsObservableCallableFactory.createRefreshNumbersObservableCallable(
														credlist.get(0).getUsername(),
														credlist.get(0).getData(),
														context)
														.subscribeOn(Schedulers.io())
														.observeOn(AndroidSchedulers.mainThread())
														.subscribe(SipService.numbersObserver);
											} else {
												throw new Exception("NumberRemovial - wrong return_code " + jObj.toString());
											}
										} else {
											throw new Exception("json obj is null");
										}
									}
									catch(Exception e){
										e.printStackTrace();
										AlertBoxManager.showErrorAlertBox(
												context.getResources().getString(R.string.mynumber_notification_error),
												context);
									}
								}
							}.execute();
						}
						else{
							AlertBoxManager.showErrorAlertBox(
									context.getResources().getString(R.string.mynumber_notification_sip_acc_not_configured),
									context);
						}
						// The dialog is dismissed at once, whether a request was sent or not; the
						// reply, if any, comes later.
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(context.getResources().getString(R.string.dlg_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// The message view exists only after show() has built the dialog, so it is looked up and
		// centred afterwards.
		AlertDialog dialog = builder.show();
		TextView messageText = dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER_VERTICAL);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int i) {
		return data.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is just the position, so it is not stable if the list changes order.
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		// A fresh row is inflated on every call with no parent, and the recycled view passed in is
		// discarded.
		view = layoutInflater.inflate(R.layout.listitem_mynumber, null);
		CustomTextView tvMyNumber = view.findViewById(R.id.tvMyNumber);
		CustomTextView txtDate = view.findViewById(R.id.txtDate);
		CustomTextView tvNumberName = view.findViewById(R.id.tvNumberName);
		CustomTextView tvZostaloDni = view.findViewById(R.id.tvZostaloDni);
		LinearLayout ll = view.findViewById(R.id.linearLayoutColor);

		final ImageButton btnEditOptions = view.findViewById(R.id.btnEditOptions);
		String msisdn = data.get(position).getMyNumber();

		// The literal "???" marks the placeholder row for a new reservation. Any other value is
		// treated as a real number and formatted.
		if(!msisdn.equals("???")) {
			// For example, a formatted number gets "(+48) " put in front of it before it is shown.
			String msisdnFormated = "(+48) " + PhoneNumberFormater.formatPhoneNumber(msisdn);
			tvMyNumber.setText(msisdnFormated);

			tvNumberName.setText(data.get(position).getNumberName());
			tvNumberName.setTypeface(tvNumberName.getTypeface(), Typeface.BOLD);

			txtDate.setText(data.get(position).getDaysToEndInt());
			txtDate.setTypeface(txtDate.getTypeface(), Typeface.BOLD);


			// Each colour is tested on its own. A tab colour that matches none of these six leaves
			// the layout's default background on the band.
			if (data.get(position).getTabColor() == TabColor.BLUE) {
				ll.setBackgroundResource(R.drawable.blue_number_background);
			}
			if (data.get(position).getTabColor() == TabColor.GREEN) {
				ll.setBackgroundResource(R.drawable.green_number_background);
			}
			if (data.get(position).getTabColor() == TabColor.RED) {
				ll.setBackgroundResource(R.drawable.red_number_background);
			}
			if (data.get(position).getTabColor() == TabColor.PINK) {
				ll.setBackgroundResource(R.drawable.pink_number_background);
			}
			if (data.get(position).getTabColor() == TabColor.ORANGE) {
				ll.setBackgroundResource(R.drawable.orange_number_background);
			}
			if (data.get(position).getTabColor() == TabColor.VIOLET) {
				ll.setBackgroundResource(R.drawable.violet_number_background);
			}

			btnEditOptions.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(context, btnEditOptions);
					popup.getMenuInflater().inflate(R.menu.mynumber_popup, popup.getMenu());

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
								case R.id.mynumber_edit:
									Intent editNumber = new Intent(context, ReservationDetailActivity.class);
									// The whole number object is passed under the key "editnumber"
									// for the detail screen to read.
									editNumber.putExtra("editnumber", data.get(position));
									context.startActivity(editNumber);
									break;
								case R.id.mynumber_ext:
									// The SMS goes to the number itself in international form,
									// with a preset body from resources.
									Uri uri = Uri.parse("smsto:"+PhoneNumberFormater.formatInternational(data.get(position).getMyNumber()));
									Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
									smsIntent.putExtra("sms_body", context.getString(R.string.extend_number_body_sms));
									context.startActivity(smsIntent);
									break;
								case R.id.mynumber_del:
									// The displayed number is unformatted here, so the dialog and
									// the server request get the plain msisdn.
									dlgConfirmNumberRemovial(PhoneNumberFormater.unformatPhoneNumber(data.get(position).getMyNumber()));
									break;
							}

							// True is returned for every item, including ids not handled above, so
							// the click always counts as consumed.
							return true;
						}
					});
					popup.show();
				}
			});
		}
		//pusta wstazka reprezentujaca nowa rezerwacje
		else{
			ll.setBackgroundResource(R.drawable.white_no_number_background);
			txtDate.setVisibility(View.GONE);
			tvZostaloDni.setVisibility(View.GONE);
			tvNumberName.setText(R.string.text_space_temp_number);
			tvNumberName.setTextColor(context.getResources().getColor(R.color.dark_grey));
			// The placeholder shows fixed question marks in light grey in place of a number, and
			// the date and days-left views are hidden.
			tvMyNumber.setText("???-???-???");
			tvMyNumber.setTextColor(context.getResources().getColor(R.color.light_grey));

			// The options button becomes an add button. Its click skips the popup menu and goes
			// straight to MainActivity.addNumber.
			btnEditOptions.setImageResource(R.drawable.add_icon);
			btnEditOptions.setBackgroundResource(R.drawable.overlay_add_background);
			btnEditOptions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.addNumber(context);
				}
			});
		}
		return view;
	}
}
