/*
 * Lets the user send an SMS from one of their own numbers to a nine-digit recipient, and shows the
 * account balance. onCreateView fills the sender spinner from SipService.snMyNumberList, formats
 * the recipient field while it is typed, reads the balance, and wires the send button, which posts
 * a send_sms request with the first SIP credential and saves a successful send as an outgoing_sms
 * record in the local database. The contact button asks for READ_CONTACTS through
 * PermissionFragmentHelper; the granting callbacks start the contact picker under GET_CONTACT, and
 * onActivityResult copies the chosen phone number, cut to its last nine characters, into the
 * recipient field. Both server requests take their reply directly from the return value of
 * HttpClientWorker.execute.
 */
package pl.rs.sip.softphone.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.fastaccess.permission.base.PermissionFragmentHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.pjsip.pjsua2.AuthCredInfoVector;

import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.adapters.InviteSpinnerAdapter;
import pl.rs.sip.softphone.commons.AlertBoxManager;
import pl.rs.sip.softphone.commons.PhoneNumberFormater;
import pl.rs.sip.softphone.commons.RefreshHelpter;
import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.https.DialogueRequest;
import pl.rs.sip.softphone.https.HttpClientWorker;
import pl.rs.sip.softphone.model.CallStatus;
import pl.rs.sip.softphone.model.HttpMsgAttributes;
import pl.rs.sip.softphone.model.SnMyNumber;
import pl.rs.sip.softphone.service.SipService;

public class SendMessageFragment extends Fragment implements OnPermissionCallback {

	private static final String TAG = "SendFragment";
	
	DatabaseHelper db;

	private EditText etInvitedNumber;
	private EditText etSmmContent;
	private Spinner spinnerSelectMyNumber;

	private TextView tvAccountBalance;
	private ImageButton btnSelectContact;

	/**
	 * The only permission this fragment requests; the contact picker opens once it is granted or
	 * already held.
	 */
	private static final String SINGLE_PERMISSION = 
			Manifest.permission.READ_CONTACTS;
	
	private PermissionFragmentHelper permissionFragmentHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fView = inflater.inflate(R.layout.fragment_send_msg, container, false);

		// The helper reports permission outcomes to this fragment's OnPermissionCallback methods;
		// it learns the system's answer only through the forwarding in onRequestPermissionsResult.
		permissionFragmentHelper = PermissionFragmentHelper.getInstance(this);
		
		db = DatabaseHelper.getInstance(getActivity());
		
		etSmmContent = fView.findViewById(R.id.text);
		btnSelectContact = fView.findViewById(R.id.btnSelectContact);
		tvAccountBalance = fView.findViewById(R.id.tvAccountBalance);

		// select contact
		btnSelectContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				permissionFragmentHelper.request(SINGLE_PERMISSION);
			}
		});

		// spinner
		spinnerSelectMyNumber = fView.findViewById(R.id.spinnerSelectMyNumber);
		// Only numbers other than "???" are offered as senders, so with none the spinner is empty
		// and the send check rejects every attempt.
		ArrayList<SnMyNumber> numbersList = new ArrayList<SnMyNumber>();

		for (SnMyNumber snMyNumber : SipService.snMyNumberList) {
			if (!snMyNumber.getMyNumber().equals("???"))
				numbersList.add(snMyNumber);
		}

		InviteSpinnerAdapter spinnerAdapter = new InviteSpinnerAdapter(getActivity(), R.layout.spinner_item,
				numbersList);
		spinnerSelectMyNumber.setAdapter(spinnerAdapter);

		// submit button
		Button btnConfirmNumber = fView.findViewById(R.id.btnConfirmNumber);
		btnConfirmNumber.setTypeface(btnConfirmNumber.getTypeface(), Typeface.BOLD);

		// editText
		etInvitedNumber = fView.findViewById(R.id.etInvitedNumber);
		// formats the typed number as XXX-XXX-XXX
		etInvitedNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
			// cursorComplement is the caret's distance from the end of the text, taken before each
			// edit, so the caret keeps that distance after the text is rewritten.
			private int cursorComplement;
			private boolean backspacingFlag = false;
			// Set before each setText so the afterTextChanged call that setText itself triggers
			// only resets it, which stops the watcher from reformatting its own output in a loop.
			private boolean editedFlag = false;

			@Override
			public void afterTextChanged(Editable s) {

				// Works on digits only, so existing dashes are dropped and rebuilt; e.g. typing
				// the sixth digit after "123-45" gives digits "123456" and the text "123-456-".
				String phone = s.toString().replaceAll("[^\\d]", "");
				if (!editedFlag) {
					if (phone.length() >= 6 && !backspacingFlag) {
						editedFlag = true;

						String ans = phone.substring(0, 3) + "-" + phone.substring(3, 6) + "-" + phone.substring(6);
						etInvitedNumber.setText(ans);
						etInvitedNumber.setSelection(etInvitedNumber.getText().length() - cursorComplement);
					} else if (phone.length() >= 3 && !backspacingFlag) {
						editedFlag = true;
												
						String ans = phone.substring(0, 3) + "-" + phone.substring(3);
						etInvitedNumber.setText(ans);
						etInvitedNumber.setSelection(etInvitedNumber.getText().length() - cursorComplement);
					} else if ((phone.length() < 3 && !backspacingFlag) || (phone.length() <= 3 && backspacingFlag)) {
						editedFlag = true;
						String ans = phone.substring(0);
						etInvitedNumber.setText(ans);
						etInvitedNumber.setSelection(etInvitedNumber.getText().length() - cursorComplement);
					} else if (phone.length() <= 6 && backspacingFlag) {
						editedFlag = true;
						String ans = phone.substring(0, 3) + "-" + phone.substring(3);
						etInvitedNumber.setText(ans);
						etInvitedNumber.setSelection(etInvitedNumber.getText().length() - cursorComplement);
					}
				}
				else {
					editedFlag = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				// count greater than after means more characters are replaced than inserted, which
				// marks the edit as a deletion for afterTextChanged.
				cursorComplement = s.length() - etInvitedNumber.getSelectionStart();

				if (count > after) {
					backspacingFlag = true;
				} else {
					backspacingFlag = false;
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// The balance is read once per view creation; the currency suffix is added to the server's
		// string or to the "0.00" fallback.
		tvAccountBalance.setText(getAccountBalance() + " zł");

		btnConfirmNumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The unformatted recipient must be exactly nine characters not starting with 0,
				// and a sender must be selected; otherwise the format alert is shown and nothing
				// is sent.
				String recipientNumber = PhoneNumberFormater.unformatPhoneNumber(etInvitedNumber.getText().toString());

				if (recipientNumber == null || recipientNumber.startsWith("0") || recipientNumber.length() != 9 || 
						spinnerSelectMyNumber.getSelectedItem() == null || 
						spinnerSelectMyNumber.getSelectedItem().toString().length() <= 0) {

					AlertBoxManager.showErrorAlertBox(
							getResources().getString(R.string.invite_fragment_wrong_number_format),
							getActivity());
					return;
				}

				AuthCredInfoVector authCredsVector = SipService.accCfg.getSipConfig().getAuthCreds();

				// Login and password come from the first SIP credential; with none configured the
				// not-configured alert is shown instead of sending.
				if (authCredsVector.size() > 0L) {
					
					Map<String, String> httpsParamsHash = new HashMap<String, String>();
					httpsParamsHash.put(HttpMsgAttributes.ACTION, "send_sms");
					httpsParamsHash.put(HttpMsgAttributes.LOGIN, authCredsVector.get(0).getUsername());
					httpsParamsHash.put(HttpMsgAttributes.PASSWORD, authCredsVector.get(0).getData());
					// The sender is the selected SnMyNumber, unformatted the same way as the
					// recipient.
					httpsParamsHash.put(HttpMsgAttributes.FROM,
							PhoneNumberFormater.unformatPhoneNumber(((SnMyNumber) spinnerSelectMyNumber
									.getSelectedItem()).getMyNumber()));
					httpsParamsHash.put(HttpMsgAttributes.TO, recipientNumber);
					httpsParamsHash.put(HttpMsgAttributes.CONTENT, etSmmContent.getText().toString());

					DialogueRequest req = new DialogueRequest(httpsParamsHash);
					JSONObject jsonRet = HttpClientWorker.execute(req, getActivity());

					try {
						if (jsonRet == null) {
							throw new Exception("json obj is null");
						}
						// A reply with no return code shows no alert at all; 0 saves the message,
						// -27 and -6 show the no-credentials and forbidden-signature texts, and
						// any other code reaches the generic error alert through the thrown
						// exception.
						if (jsonRet.has(HttpMsgAttributes.RETURN_CODE)) {
							if (jsonRet.getInt(HttpMsgAttributes.RETURN_CODE) == 0) {

								// The sent message is saved as a call record with zero duration,
								// ANSWERED status and marked read; base64_body receives the text's
								// bytes in the platform default charset.
								ContentValues newSMPP = new ContentValues();
								newSMPP.put("cdr_type", 
										"outgoing_sms");									
								newSMPP.put("extension", 
										recipientNumber);
								newSMPP.put("call_date",
										DatabaseHelper.DATE_PARSER.format(new Date()));
								newSMPP.put("call_duration", 
										0);
								newSMPP.put("call_status", 
										CallStatus.getValue(CallStatus.ANSWERED));
								newSMPP.put("is_read", 
										1);
								newSMPP.put("used_number",
										PhoneNumberFormater.unformatPhoneNumber(((SnMyNumber) spinnerSelectMyNumber
												.getSelectedItem()).getMyNumber()));
								newSMPP.put("base64_body",
										etSmmContent.getText().toString().getBytes());

								// The record is inserted before the refresh so that the refresh
								// already includes it.
								db.insertToCallRecords(newSMPP);

								RefreshHelpter.refreshData();
								// The success text is shown through the same error-alert helper as
								// the failures.
								AlertBoxManager.showErrorAlertBox(
										getResources().getString(R.string.invite_fragment_msg_sent),
										getActivity());
								
							} else if (jsonRet.getInt(HttpMsgAttributes.RETURN_CODE) == -27) {

								AlertBoxManager.showErrorAlertBox(
										getResources().getString(R.string.invite_fragment_no_credentials),
										getActivity());

							} else if (jsonRet.getInt(HttpMsgAttributes.RETURN_CODE) == -6) {

								AlertBoxManager.showErrorAlertBox(
										getResources().getString(R.string.invite_fragment_forbidden_signature),
										getActivity());

							} else { 
								throw new Exception("SendSMMessage - wrong return_code " + jsonRet.toString());
							}
						} 
					} catch (Exception e) {

						e.printStackTrace();
						AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.mynumber_notification_error),
								getActivity());
					}

				} else {
					AlertBoxManager.showErrorAlertBox(
							getResources().getString(R.string.mynumber_notification_sip_acc_not_configured),
							getActivity());
				}
			}
		});

		return fView;
	}

	
	/**
	 * Returns the balance string from the server. It returns "0.00" without credentials, for a null
	 * reply, a missing or non-zero return code, or any exception, so a failed lookup reads as a zero
	 * balance.
	 */
	private CharSequence getAccountBalance() {

		AuthCredInfoVector authCredsVector = SipService.accCfg.getSipConfig().getAuthCreds();
		if (authCredsVector.size() == 0L) {
			return "0.00";
		}

		Map<String, String> httpsParamsHash = new HashMap<String, String>();
		httpsParamsHash.put(HttpMsgAttributes.ACTION, "account_balance");
		httpsParamsHash.put(HttpMsgAttributes.LOGIN, authCredsVector.get(0).getUsername());
		httpsParamsHash.put(HttpMsgAttributes.PASSWORD, authCredsVector.get(0).getData());

		DialogueRequest req = new DialogueRequest(httpsParamsHash);
		JSONObject jsonRet = HttpClientWorker.execute(req, getActivity());

		try {
			if (jsonRet != null) {
				if (jsonRet.has(HttpMsgAttributes.RETURN_CODE) && 
						jsonRet.getInt(HttpMsgAttributes.RETURN_CODE) == 0) {
					System.out.println("XY Got balance: " + jsonRet.getString(HttpMsgAttributes.BALANCE));
					// The balance is returned as the server's string without parsing, so its
					// format is whatever the server sends.
					return jsonRet.getString(HttpMsgAttributes.BALANCE);
				}
			} 
			
			return "0.00";
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "0.00";
	}
	
	/*
	 * 
	 * Get contact
	 * 
	 */
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Only GET_CONTACT results are handled, and only with RESULT_OK; a cancelled pick leaves
		// the recipient field unchanged.
		switch (reqCode) {
		case (GET_CONTACT): {

			if (resultCode == Activity.RESULT_OK) {
				getActivity().getIntent().removeExtra("inviteDstNumber");

				Uri contactData = data.getData();
				// The last segment of the picked contact's URI is used as the CONTACT_ID that
				// selects all of that contact's phone rows.
				String lastPath = contactData.getLastPathSegment();

				String dstNumber = "";
				Cursor c_number = getActivity().getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", 
						new String[] { lastPath }, null);
				
				int contact_column_index = c_number.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				int type_column_index = c_number.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
				
				// With several phone rows the user chooses in a dialog whose entries read "<type
				// label>: <number>", so the number has to be cut back out of the chosen entry.
				if (c_number.getCount() > 1) {
					final CharSequence[] contact_listings = new CharSequence[c_number.getCount()];
					if (c_number.moveToFirst()) {
						int count = 0;
						while (c_number.isAfterLast() == false) {
							int type = c_number.getInt(type_column_index);
							String customLabel = "";
							CharSequence phoneType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
									type, customLabel);
							String line = phoneType + ": " + c_number.getString(contact_column_index);

							contact_listings[count] = line;
							c_number.moveToNext();
							count++;
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Wybierz numer:");
						builder.setItems(contact_listings, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {

								String listing = (String) contact_listings[item];
								// indexOf(":") + 2 skips the colon and the space after it; e.g.
								// "Mobile: 600 700 800" gives "600 700 800" before spaces and
								// dashes are removed.
								String trimmedNumber = listing.substring(listing.indexOf(":") + 2);
								trimmedNumber = trimmedNumber.replaceAll(" ", "");
								trimmedNumber = trimmedNumber.replaceAll("-", "");
								trimmedNumber = trimmedNumber.trim();
								// Numbers longer than nine characters keep only their last nine,
								// e.g. "0600700800" becomes "600700800" before formatting.
								etInvitedNumber.setText(PhoneNumberFormater.formatPhoneNumber(trimmedNumber.length() > 9 ? 
										trimmedNumber.substring(trimmedNumber.length() - 9) : trimmedNumber));
							}
						});
						AlertDialog alert = builder.create();
						alert.setOwnerActivity(getActivity());
						alert.show();
					}
				} else if (c_number.getCount() == 1) {
					if (c_number.moveToFirst()) {
						dstNumber = c_number.getString(contact_column_index);
						dstNumber = dstNumber.replaceAll(" ", "");
						dstNumber = dstNumber.replaceAll("-", "");
						dstNumber = dstNumber.trim();						
						etInvitedNumber.setText(PhoneNumberFormater.formatPhoneNumber(dstNumber.length() > 9 ? 
									dstNumber.substring(dstNumber.length() - 9) : dstNumber));
					}
				}
				c_number.close();
			}

		}
		}
	}

	/**
	 * Already needed-free, pre-granted and newly granted outcomes open the picker, while declined,
	 * explanation-needed and really-declined outcomes only show the no-access toast.
	 */
	@Override
	public void onNoPermissionNeeded() {
		getContact();
	}

	@Override
	public void onPermissionDeclined(@NonNull String[] permissions) {
		Toast.makeText(getActivity(), R.string.priv_no_contact_access,  Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onPermissionGranted(@NonNull String[] permissions) {
		getContact();
	}
	
	@Override
	public void onPermissionNeedExplanation(@NonNull String permission) {
		Toast.makeText(getActivity(), R.string.priv_no_contact_access,  Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onPermissionPreGranted(@NonNull String permission) {
		getContact();
	}
	
	@Override
	public void onPermissionReallyDeclined(@NonNull String permission) {
		Toast.makeText(getActivity(), R.string.priv_no_contact_access,  Toast.LENGTH_LONG).show();
	}		
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		permissionFragmentHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * The picker's result comes back to onActivityResult under request code GET_CONTACT.
	 */
	private void getContact() {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, GET_CONTACT);
	}
	
	public static final int GET_CONTACT = 5562;
}
