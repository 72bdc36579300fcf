/*
 * Lets the user invite another phone number: a destination is typed, picked from contacts, or
 * taken from the host activity's "inviteDstNumber" intent extra, and one of the user's own numbers
 * is chosen in a spinner, a message template in a pager and a signature in a text field. Contact
 * access goes through PermissionFragmentHelper, whose callbacks start the contact picker. The
 * picker result reaches onActivityResult, which reduces the chosen phone to its last nine
 * characters. The spinner and signature field push their values into the pager adapter so the
 * template previews stay current. The confirm button sends a "notify_b_party" HTTP request, and on
 * success stores a "call_me" record in the call-record database.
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
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fastaccess.permission.base.PermissionFragmentHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.pjsip.pjsua2.AuthCredInfoVector;

import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.adapters.InvitePagerAdapter;
import pl.rs.sip.softphone.adapters.InviteSpinnerAdapter;
import pl.rs.sip.softphone.commons.AlertBoxManager;
import pl.rs.sip.softphone.commons.CommonsInputFilter;
import pl.rs.sip.softphone.commons.PhoneNumberFormater;
import pl.rs.sip.softphone.commons.RefreshHelpter;
import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.https.DialogueRequest;
import pl.rs.sip.softphone.https.HttpClientWorker;
import pl.rs.sip.softphone.model.CallStatus;
import pl.rs.sip.softphone.model.HttpMsgAttributes;
import pl.rs.sip.softphone.model.SmMessage;
import pl.rs.sip.softphone.model.SnMyNumber;
import pl.rs.sip.softphone.service.HistoryPersister;
import pl.rs.sip.softphone.service.SipService;

/**
 * Implements OnPermissionCallback so the permission helper reports the outcome of the contacts
 * request here, and every granting outcome opens the picker.
 */
public class InviteFragment extends Fragment implements OnPermissionCallback{

    private static final String TAG = "GsmFragment";

    /**
     * Request code whose successful result makes onActivityResult read the destination from the
     * host activity's intent extra rather than from the returned data.
     */
    public static final int SET_DST = 5567;
    /**
     * Request code for the contact picker started in getContact and handled in onActivityResult.
     */
    public static final int GET_CONTACT = 5562;
    /**
     * Requested each time the contact button is tapped; the picker opens only after a granting
     * callback.
     */
    private static final String SINGLE_PERMISSION = Manifest.permission.READ_CONTACTS;

    private ImageButton btnSelectContact;
    /**
     * Singleton obtained in onCreateView; used only to insert the call record after a successful
     * send.
     */
    DatabaseHelper db;
    private EditText etInvitedNumber, etWhosCalling;
    private Spinner spinnerSelectMyNumber;
    private InvitePagerAdapter mInvitePagerAdapter;
    /**
     * Template shown in the pager; stays null until a page change, so the confirm handler falls
     * back to page 0.
     */
    private SmMessage currentItem = null;
    /**
     * Bound to this fragment in onCreateView; needs onRequestPermissionsResult forwarded to it.
     */
    private PermissionFragmentHelper permissionFragmentHelper;


    /**
     * Only the permission callbacks that mean access is available call this, and the result comes
     * back with GET_CONTACT.
     */
    private void getContact() {
        Intent getContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(getContactIntent, GET_CONTACT);
    }

    /**
     * Both branches normalise a number the same way: drop spaces and dashes, then keep the last
     * nine characters, e.g. "+00 123-456-789" becomes "+00123456789" and then "123456789".
     */
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        Cursor cursor = null;
        String number = "";

        switch (reqCode) {
            case SET_DST:
                if (resultCode == Activity.RESULT_OK) {
                    // The number comes from the activity's intent, not from the result Intent.
                    if (getActivity().getIntent().hasExtra("inviteDstNumber")) {
                        number = getActivity().getIntent().getStringExtra("inviteDstNumber");
                        number = number.replaceAll(" ", "").replaceAll("-", "").trim();
                        if (number.length() > 9){
                            number = number.substring(number.length()-9);
                        }
                        // In this path only a result of exactly nine characters is written; a
                        // shorter number leaves the field unchanged.
                        if (number.length() == 9) {
                            etInvitedNumber.setText(PhoneNumberFormater.formatPhoneNumber(number));
                        }
                    }
                }
                break;

            case GET_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    // Removing the extra stops the next onResume from overwriting the picked
                    // number with the older extra.
                    getActivity().getIntent().removeExtra("inviteDstNumber");
                    Uri contactData = data.getData();
                    // The last segment of the picked contact URI is used as the contact ID to
                    // select that contact's phone rows.
                    String contactID = contactData.getLastPathSegment();
                    cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactID}, null);
                    int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int typeIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                    // With several phones the user chooses one from a dialog; with zero rows
                    // neither branch runs and the field is left unchanged.
                    if (cursor.getCount() > 1) {
                        final CharSequence[] numbers = new CharSequence[cursor.getCount()];
                        int i = 0;
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                // Turns the numeric phone type into its display label; an empty
                                // string is passed for custom labels.
                                String type = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), cursor.getInt(typeIdx), "");
                                numbers[i] = type + ": " + cursor.getString(numberIdx);
                                cursor.moveToNext();
                                i++;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Wybierz numer:");
                            builder.setItems(numbers, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    // Items are built as "label: number", so skipping the first
                                    // colon and the space after it leaves the raw number, e.g.
                                    // "Mobile: 123 456 789" gives "123 456 789".
                                    String number = (String) numbers[item];
                                    int index = number.indexOf(":");
                                    number = number.substring(index + 2);
                                    number = number.replaceAll(" ", "").replaceAll("-", "").trim();
                                    if (number.length() > 9){
                                        number = number.substring(number.length()-9);
                                    }
                                    // Unlike the intent-extra path, a number shorter than nine
                                    // characters is still written to the field here.
                                    etInvitedNumber.setText(PhoneNumberFormater.formatPhoneNumber(number));
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.setOwnerActivity(getActivity());
                            alert.show();
                        }

                    } else if (cursor.getCount() == 1) {
                        // A single phone is used directly, without a dialog.
                        if (cursor.moveToFirst()) {
                            number = cursor.getString(numberIdx);
                            number = number.replaceAll(" ", "").replaceAll("-", "").trim();
                            if (number.length() > 9){
                                number = number.substring(number.length()-9);
                            }
                            etInvitedNumber.setText(PhoneNumberFormater.formatPhoneNumber(number));
                        }
                    }
                    // Closed after either branch, once the dialog items have been copied into the
                    // array.
                    cursor.close();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_invite, container, false);
        // The helper keeps a reference to this fragment and delivers its verdict through the
        // OnPermissionCallback methods below.
        permissionFragmentHelper = PermissionFragmentHelper.getInstance(this);
        db = DatabaseHelper.getInstance(getActivity());
        btnSelectContact = rootView.findViewById(R.id.btnSelectContact);
        btnSelectContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Depending on the current grant state, this ends in getContact or in a toast
                // saying contacts are not accessible.
                permissionFragmentHelper.request(SINGLE_PERMISSION);
            }
        });

        spinnerSelectMyNumber = rootView.findViewById(R.id.spinnerSelectMyNumber);
        ArrayList<SnMyNumber> spinnerList = new ArrayList<>();
        // Own numbers whose value is "???" are left out of the spinner.
        for (SnMyNumber myNumber : SipService.snMyNumberList) {
            if (!myNumber.getMyNumber().equals("???"))
                spinnerList.add(myNumber);
        }
        InviteSpinnerAdapter spinnerAdapter = new InviteSpinnerAdapter(getActivity(), R.layout.spinner_item, spinnerList);
        spinnerSelectMyNumber.setAdapter(spinnerAdapter);

        Button btnConfirmNumber = rootView.findViewById(R.id.btnConfirmNumber);
        btnConfirmNumber.setTypeface(btnConfirmNumber.getTypeface(), Typeface.BOLD);

        etInvitedNumber = rootView.findViewById(R.id.etInvitedNumber);

        // All three methods are overridden without calling super, so the base class's formatting
        // does not run; this watcher groups digits as 3-3-rest itself.
        etInvitedNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            private boolean backspacingFlag = false;
            private boolean editedFlag = false;
            private int cursorComplement;

            @Override
            public void afterTextChanged(Editable s) {
                String string = s.toString();
                String phone = string.replaceAll("[^\\d]", "");

                // setText below re-enters afterTextChanged; that nested call only clears
                // editedFlag, which keeps the edit from looping.
                if (!editedFlag) {
                    // There is an edited flag to avoid infinite looping
                    if (phone.length() >= 6 && !backspacingFlag) {
                        editedFlag = true;
                        String ans = phone.substring(0, 3) + "-" + phone.substring(3, 6) + "-" + phone.substring(6);
                        etInvitedNumber.setText(ans);
                        // setText moves the cursor to the end; the complement stored in
                        // beforeTextChanged restores its offset from the end.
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
                } else {
                    // Make it false and wait for the next changes
                    editedFlag = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Store the cursor complement value which is the difference between the length of the string and the cursor position
                cursorComplement = s.length() - etInvitedNumber.getSelectionStart();
                // Update the backspacing flag if there are more texts in the string than there should be
                // that means, user is pressing backward arrow
                backspacingFlag = count > after;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        etWhosCalling = rootView.findViewById(R.id.etWhosCalling);
        // Nickname saved after the last successful send, used to prefill the signature.
        String nickname = HistoryPersister.loadInviteNickname(getActivity());
        if (nickname != null && nickname.length() > 0){
            etWhosCalling.setText(nickname);
        }
        // The adapter must exist before the listeners and the calls at the end of this method,
        // since setWhosCalling and setNumberFromSpinner both use it.
        mInvitePagerAdapter = new InvitePagerAdapter(getActivity());
        ViewPager pager = rootView.findViewById(R.id.pager);
        pager.setAdapter(mInvitePagerAdapter);
        // With clipping off, the 30-pixel side padding lets the edges of neighbouring template
        // pages show beside the current one.
        pager.setClipToPadding(false);
        pager.setPadding(30, 0, 30, 0);
        pager.setPageMargin(10);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Fires only on a page change, not for the page shown first, which is why
                // currentItem can still be null on confirm.
                currentItem = mInvitePagerAdapter.getSmMessage(position);

            }
        });

        etWhosCalling.setFilters(CommonsInputFilter.getSignatureInputFilters());
        etWhosCalling.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit pushes the signature into the adapter so the previews show it.
                setWhosCalling();
            }
        });

        spinnerSelectMyNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selecting another own number refreshes the previews with that number.
                setNumberFromSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnConfirmNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String destinationNumber = PhoneNumberFormater.unformatPhoneNumber(etInvitedNumber.getText().toString());
                // With no templates at all the click does nothing and shows no message.
                if (currentItem == null) {
                    currentItem = mInvitePagerAdapter.getSmMessage(0);
                    if (currentItem == null) {
                        return;
                    }
                }

                // The destination must be exactly nine characters and not start with "0", and an
                // own number must be selected; otherwise the format error below is shown.
                if ((destinationNumber != null)
                        && (!destinationNumber.startsWith("0"))
                        && (destinationNumber.length() == 9)
                        && (spinnerSelectMyNumber.getSelectedItem() != null)
                        && (spinnerSelectMyNumber.getSelectedItem().toString().length() > 0)) {
                    // The first SIP credential's username and data are sent as login and password;
                    // with no credential configured the account error is shown.
                    AuthCredInfoVector authCredInfoVector = SipService.accCfg.getSipConfig().getAuthCreds();
                    if (authCredInfoVector.size() > 0) {
                        // Default signature used when the field is empty; it also replaces the
                        // placeholder in the stored body.
                        String sygnatura = "Kto\u015b";

                        if ((etWhosCalling.getText() != null ) && (!etWhosCalling.getText().toString().isEmpty())) {
                            sygnatura = etWhosCalling.getText().toString();
                        }
                        // "pl" only for a Polish device locale, "en" for every other locale.
                        String language = "pl";
                        if (!getActivity().getResources().getConfiguration().locale.getLanguage().equals("pl")) {
                            language = "en";
                        }

                        Map<String, String> attributes = new HashMap<>();
                        attributes.put(HttpMsgAttributes.ACTION, "notify_b_party");
                        attributes.put(HttpMsgAttributes.LOGIN, authCredInfoVector.get(0).getUsername());
                        attributes.put(HttpMsgAttributes.PASSWORD, authCredInfoVector.get(0).getData());
                        attributes.put(HttpMsgAttributes.MSISDN, PhoneNumberFormater.unformatPhoneNumber(((SnMyNumber) spinnerSelectMyNumber.getSelectedItem()).getMyNumber()));
                        try {
                            // The signature is URL-encoded for the request; if UTF-8 were reported
                            // unsupported, an unaccented default is sent instead.
                            attributes.put(HttpMsgAttributes.SIGNATURE, URLEncoder.encode(sygnatura, "UTF-8"));
                        } catch (UnsupportedEncodingException ue) {
                            attributes.put(HttpMsgAttributes.SIGNATURE, "Ktos");
                        }
                        attributes.put(HttpMsgAttributes.DST_NUMBER, destinationNumber);
                        attributes.put(HttpMsgAttributes.MESSAGE_ID, currentItem.id + "");
                        attributes.put(HttpMsgAttributes.LANGUAGE, language);
                        DialogueRequest message = new DialogueRequest(attributes);
                        // Returns the parsed JSON response, or null, which the code below treats
                        // as an error.
                        JSONObject json = HttpClientWorker.execute(message, getActivity());

                        try {
                            if (json != null) {
                                // return_code == 0 - SM sent
                                // return_code != 0 - error
                                    if(json.has(HttpMsgAttributes.RETURN_CODE)){
                                        // Return code 0 means the request succeeded: the send is
                                        // stored as an answered "call_me" record with zero
                                        // duration, already marked read.
                                        if(json.getInt(HttpMsgAttributes.RETURN_CODE) == 0){
                                            final ContentValues cv = new ContentValues();
                                            cv.put("cdr_type", "call_me");
                                            cv.put("extension", destinationNumber);
                                            cv.put("call_date", DatabaseHelper.DATE_PARSER.format(new Date()));
                                            cv.put("call_duration", 0);
                                            cv.put("call_status", CallStatus.getValue(CallStatus.ANSWERED));
                                            cv.put("is_read", 1);
                                            cv.put("used_number", PhoneNumberFormater.unformatPhoneNumber( ((SnMyNumber)spinnerSelectMyNumber.getSelectedItem()).getMyNumber()));
                                            String numer = (spinnerSelectMyNumber.getSelectedItem() != null) && (!spinnerSelectMyNumber.getSelectedItem().toString().isEmpty()) ? ((SnMyNumber)spinnerSelectMyNumber.getSelectedItem()).getMyNumber() : "XXXXXXXXX";
                                            // The stored body is the template with "<podpis>"
                                            // replaced by the raw (not URL-encoded) signature and
                                            // "<numer>" replaced by the chosen own number, kept as
                                            // bytes.
                                            cv.put("base64_body", currentItem.content.replaceAll("<podpis>", sygnatura).replaceAll("<numer>", numer).getBytes());
                                            db.insertToCallRecords(cv);
                                            // Other screens reload their data so the new record
                                            // appears; the nickname is saved only after this
                                            // success.
                                            RefreshHelpter.refreshData();
                                            AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.invite_fragment_msg_sent), InviteFragment.this.getActivity());
                                            HistoryPersister.saveInviteNickname(getActivity(), etWhosCalling.getText().toString());
                                        } else if (json.getInt(HttpMsgAttributes.RETURN_CODE) == -13){
                                            AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.invite_fragment_info_period), InviteFragment.this.getActivity());
                                        } else if (json.getInt(HttpMsgAttributes.RETURN_CODE) == -4){
                                            AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.invite_fragment_black_list), InviteFragment.this.getActivity());
                                        } else if (json.getInt(HttpMsgAttributes.RETURN_CODE) == -12){
                                            AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.invite_fragment_daily_limit), InviteFragment.this.getActivity());
                                        } else if (json.getInt(HttpMsgAttributes.RETURN_CODE) == -11){
                                            AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.invite_fragment_to_reservation), InviteFragment.this.getActivity());
                                        } else if (json.getInt(HttpMsgAttributes.RETURN_CODE) == -17){
                                            AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.invite_fragment_forbidden_signature), InviteFragment.this.getActivity());
                                        } else
                                            throw new Exception("GetSmMessagesTask - wrong return_code " + json.toString());
                                    }
                            } else
                                throw new Exception("json obj is null");
                        } catch (Exception e) {
                            // A null response, a JSON read failure or an unrecognised return code
                            // all end here with the generic notification error.
                            e.printStackTrace();
                            AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.mynumber_notification_error), InviteFragment.this.getActivity());
                        }
                    } else {
                        // Reached when the SIP account has no auth credentials.
                        AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.mynumber_notification_sip_acc_not_configured), InviteFragment.this.getActivity());
                    }
                } else {
                    // Reached when the destination or the own-number selection fails the checks
                    // above.
                    AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.invite_fragment_wrong_number_format), InviteFragment.this.getActivity());
                }
            }
        });
        // Pushes the initial signature and own number into the adapter so the first render shows
        // them before any listener fires.
        setWhosCalling();
        setNumberFromSpinner();
        return rootView;
    }

    @Override
    public void onPermissionDeclined(String[] permissions) {
        // Any denial, including a permanent one or one that needs an explanation, only shows the
        // same toast, and the picker is not opened.
        Toast.makeText(getActivity(), R.string.priv_no_contact_access, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNoPermissionNeeded() {
        // Access is already available, so the picker opens at once.
        getContact();
    }

    @Override
    public void onPermissionReallyDeclined(String permission) {
        Toast.makeText(getActivity(), R.string.priv_no_contact_access, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPermissionNeedExplanation(String permission) {
        // No explanation dialog is shown; the user gets the same no-access toast.
        Toast.makeText(getActivity(), R.string.priv_no_contact_access, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPermissionPreGranted(String permission) {
        // Already granted before the request, so the picker opens directly.
        getContact();
    }

    @Override
    public void onPermissionGranted(String[] permissions) {
        // Granted in response to the system dialog, so the picker opens.
        getContact();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without this forwarding the helper would never learn the dialog's outcome, and none of
        // the callbacks above would run.
        permissionFragmentHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The extra stays on the activity's intent, so every resume refills the field from it
        // until the contact picker removes it.
        if (getActivity().getIntent().hasExtra("inviteDstNumber")) {
            String number = "";
            number = getActivity().getIntent().getStringExtra("inviteDstNumber");
            number = number.replaceAll(" ", "").replaceAll("-", "").trim();
            if (number.length() > 9){
                number = number.substring(number.length()-9);
            }
            if (number.length() == 9) {
                // Same nine-character rule as onActivityResult, but formatted with the
                // two-argument formatPhoneNumber and false.
                etInvitedNumber.setText(PhoneNumberFormater.formatPhoneNumber(number, false));
            }
        }

        // Refreshes the template pages each time the fragment returns to the foreground.
        mInvitePagerAdapter.notifyDataSetChanged();
    }

    public void setNumberFromSpinner(){
        // "XXXXXXXXX" is shown in the previews when no own number is selected.
        mInvitePagerAdapter.setPhone((spinnerSelectMyNumber.getSelectedItem() != null) && (!spinnerSelectMyNumber.getSelectedItem().toString().equals("")) ? ((SnMyNumber)spinnerSelectMyNumber.getSelectedItem()).getMyNumber() : "XXXXXXXXX");
        mInvitePagerAdapter.notifyDataSetChanged();

    }

    public void setWhosCalling(){
        // An empty signature field shows the default signature resource in the previews.
        mInvitePagerAdapter.setSignature((etWhosCalling.getText() != null) && (!etWhosCalling.getText().toString().isEmpty()) ? etWhosCalling.getText().toString() : getString(R.string.notify_signature_default));
        mInvitePagerAdapter.notifyDataSetChanged();

    }
}
