/*
 * Reserves a new phone number or edits the settings of one already held: its name, tab color,
 * active days, active hours and advertising flag, plus the voicemail greeting choice when editing.
 * onCreate binds the views and the commit button, then the intent extra "usednumber" starts create
 * mode, which loads a captcha image over Rx, while "editnumber" starts edit mode, which fills the
 * fields from an SnMyNumber and records baseline values. The day picker and color picker push
 * their selections into the daymap and color fields through the two callback interfaces, and
 * commit and the tasks read those fields. On commit, validated values go in a fixed order of ten
 * strings to ReservationTask or EditReservationTask, which post a DialogueRequest and, on return
 * code 0, refresh the numbers list and close the screen. A broadcast receiver re-reads the
 * greeting state whenever a call disconnects.
 */
package pl.rs.sip.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.pjsip.pjsua2.AuthCredInfoVector;

import pl.rs.sip.softphone.commons.AlertBoxManager;
import pl.rs.sip.softphone.commons.CommonsInputFilter;
import pl.rs.sip.softphone.commons.PhoneNumberFormater;
import pl.rs.sip.softphone.commons.TimeTextWatcher;
import pl.rs.sip.softphone.extra.fonts.CustomTextView;
import pl.rs.sip.softphone.extra.pickers.colorpicker.ColorPickerView;
import pl.rs.sip.softphone.extra.pickers.daysofweek.DaysOfWeekPicker;
import pl.rs.sip.softphone.https.DialogueRequest;
import pl.rs.sip.softphone.https.HttpClientWorker;
import pl.rs.sip.softphone.https.HttpsObservableCallableFactory;
import pl.rs.sip.softphone.model.HttpMsgAttributes;
import pl.rs.sip.softphone.model.SipTelephonyHelper;
import pl.rs.sip.softphone.model.SnMyNumber;
import pl.rs.sip.softphone.model.TabColor;
import pl.rs.sip.softphone.model.interfaces.ColorPickerViewListener;
import pl.rs.sip.softphone.model.interfaces.DaysOfWeekObserver;
import pl.rs.sip.softphone.service.SipService;

/**
 * Implements both picker callback interfaces, so the color grid and the day picker write straight
 * into the color and daymap fields that the commit listener, the tasks and modificationsMade read.
 */
public class ReservationDetailActivity extends AppCompatActivity implements ColorPickerViewListener, DaysOfWeekObserver {
    private CustomTextView tvSelectedNumber;
    private EditText etNumberName;
    private EditText etHourTo;
    private EditText etHourFrom;
    private CheckBox checkBoxDays;
    private CheckBox checkBoxHours;
    private ColorPickerView colorPickerView;
    private DaysOfWeekPicker daysPicker;
    /**
     * Baseline values that modificationsMade compares the form against when the user navigates up.
     * The defaults suit a new reservation, and initEditNumber overwrites them with the stored
     * settings of the edited number.
     */
    private String oldName = "";
    private int oldColor = 0;
    private String oldDaymap = "1111111";
    private String oldFrom = "08:00";
    private String oldTo = "21:00";
    /**
     * Current day selection as seven '0'/'1' characters, Monday first. notify rewrites it, and
     * commit sends it only while the days checkbox is ticked, otherwise "1111111".
     */
    private String daymap = "1111111";
    private TextView tvVMStatus;
    private Button btnVMRecord;
    private LinearLayout llVMManage;
    private ImageView ivCaptcha;
    private LinearLayout llCaptcha;
    private TextView tvCaptcha;
    private EditText etCaptcha;
    private ImageButton ibRefreshCaptcha;
    private CheckBox checkBoxVMOwnMessage;
    private CheckBox checkBoxVMGenericMessage;
    private CheckBox chkAdv;
    /**
     * MSISDN sent with every request. In create mode it comes from the "usednumber" extra, in edit
     * mode from the SnMyNumber.
     */
    private String number;
    /**
     * Stays null in create mode. CallDisconnectedReceiver checks this before it asks for the
     * greeting state.
     */
    private SnMyNumber objNumber;
    private Activity activity;
    /**
     * Tab color position that both tasks send as COLOR. onColorPickerClick sets it, and in edit
     * mode initEditNumber seeds it from the stored tab color.
     */
    private int color;
    /**
     * Set only by initEditNumber. It makes commit build an EditReservationTask instead of a
     * ReservationTask.
     */
    private boolean isEdit = false;
    private CallDisconnectedReceiver cdsReceiver;

    /**
     * One observer serves both the first captcha load and every refresh click. A response with
     * return code 0 and an image field replaces the captcha bitmap. Any other response shows the
     * captcha problem alert, and stream errors reaching onError are ignored.
     */
    Observer<JSONObject> mAsyncSubscriber = new Observer<JSONObject>() {
        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(JSONObject jsonObject) {
            try {
                if (jsonObject == null) {
                    throw new Exception("json obj is null");
                }
                // All three conditions must hold. The else branch shows the alert first and then
                // throws, only so that the catch below logs the response.
                if (jsonObject.has(HttpMsgAttributes.RETURN_CODE) &&
                        jsonObject.getInt(HttpMsgAttributes.RETURN_CODE) == 0 &&
                        jsonObject.has(HttpMsgAttributes.CAPTCHA_B64_IMG)) {
                    // The server sends the captcha as base64 text, so it is decoded to raw bytes
                    // before BitmapFactory turns it into an image.
                    byte[] decodedString = Base64.decode(jsonObject.getString(HttpMsgAttributes.CAPTCHA_B64_IMG), Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    ivCaptcha.setImageBitmap(decodedByte);
                } else {
                    AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.captcha_problem),
                            activity);
                    throw new Exception("GetFreeNumberTask - wrong return_code " + jsonObject.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {
        }
    };

    /**
     * matches() tests the whole string, so a single character outside the allowed class makes this
     * return true. An empty name matches, but commit never passes one here because it substitutes
     * the default name first. The range of surrogate code units lets emoji, which are stored as
     * surrogate pairs, through.
     */
    private boolean containsSpecialCharacter(String name) {
        String regex = "[a-zA-Z0-9ĄąĆćĘęŁłŃńÓóŚśŹźŻż,.?!()-+ \\uD83C-\\uDBFF\\uDC00-\\uDFFF]*";    //specjalne znaki + wraz z emotkami

        Pattern pattern = Pattern.compile(regex);
        return !pattern.matcher(name).matches();
    }

    /**
     * Turns a stored seven-character day string into the map the day picker expects, Monday at
     * index 0. A null string or one of any other length becomes "0000000", so no day is selected.
     * Any character other than '1' counts as unselected. For example, "1100010" selects Mon, Tue
     * and Sat.
     */
    private HashMap<DaysOfWeekPicker.Day, Boolean> dayMapFromString(String daymap) {
        if (daymap == null || daymap.length() != 7) {
            daymap = "0000000";
        }

        HashMap<DaysOfWeekPicker.Day, Boolean> dayMap = new HashMap<>();
        char[] daySymbols = daymap.toCharArray();
        dayMap.put(DaysOfWeekPicker.Day.Mon, daySymbols[0] == '1' ? true : false);
        dayMap.put(DaysOfWeekPicker.Day.Tue, daySymbols[1] == '1' ? true : false);
        dayMap.put(DaysOfWeekPicker.Day.Wed, daySymbols[2] == '1' ? true : false);
        dayMap.put(DaysOfWeekPicker.Day.Thu, daySymbols[3] == '1' ? true : false);
        dayMap.put(DaysOfWeekPicker.Day.Fri, daySymbols[4] == '1' ? true : false);
        dayMap.put(DaysOfWeekPicker.Day.Sat, daySymbols[5] == '1' ? true : false);
        dayMap.put(DaysOfWeekPicker.Day.Sun, daySymbols[6] == '1' ? true : false);

        return dayMap;
    }

    /**
     * Shown when navigating up with unsaved changes. Confirm finishes the activity and drops the
     * edits, while cancel closes only the dialog and leaves the form as it is.
     */
    private void dlgConfirmCancel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.reservation_cancel_message));
        builder.setCancelable(true);
        builder.setPositiveButton(
                getResources().getString(R.string.dlg_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        builder.setNegativeButton(
                getResources().getString(R.string.dlg_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.show();
        // Gravity is set after show(), once the dialog has created its message view.
        TextView textView = dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Builds the observer for a greeting change request. Return code -18 shows a "not recorded"
     * toast. Every non-null response then re-reads the state through getVmStatus, so the
     * checkboxes end up showing what the server holds. A null response or a JSON error is
     * swallowed and triggers no re-read.
     */
    private static DisposableObserver<JSONObject> getDisposableObserverVMStateModifier(final Context context,
                                                                                             final String usednumber,
                                                                                             final TextView tvVMStatus,
                                                                                             final CheckBox checkBoxVMGenericMessage,
                                                                                             final CheckBox checkBoxVMOwnMessage) {
        return new DisposableObserver<JSONObject>() {
            @Override
            public void onNext(JSONObject jsonObject) {
                try {
                    if (jsonObject == null) {
                        throw new Exception("json obj is null");
                    }

                    if (jsonObject.has(HttpMsgAttributes.RETURN_CODE) &&
                            jsonObject.getInt(HttpMsgAttributes.RETURN_CODE) == -18) {
                        Toast.makeText(context, R.string.vm_info_message_not_recorded, Toast.LENGTH_LONG).show();
                    }

                    getVmStatus(context, usednumber, tvVMStatus,
                            checkBoxVMGenericMessage, checkBoxVMOwnMessage);
                } catch (Exception e) {

                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }

    /**
     * Builds the observer that applies a greeting state read. It acts only on return code 0: STATE
     * 1 ticks "own message", and any other or missing STATE ticks "generic". A non-zero return
     * code leaves both checkboxes as they were.
     */
    private static DisposableObserver<JSONObject> getDisposableObserverVMStateReader(final TextView tvVMStatus,
                                                                                           final CheckBox checkBoxVMGenericMessage,
                                                                                           final CheckBox checkBoxVMOwnMessage) {
        return new DisposableObserver<JSONObject>() {
            @Override
            public void onNext(JSONObject jsonObject) {
                try {
                    if (jsonObject == null) {
                        throw new Exception("json obj is null");
                    }
                    if (jsonObject.has(HttpMsgAttributes.RETURN_CODE) &&
                            jsonObject.getInt(HttpMsgAttributes.RETURN_CODE) == 0
                            ) {
                        if (jsonObject.has(HttpMsgAttributes.STATE) &&
                                jsonObject.getInt(HttpMsgAttributes.STATE) == 1) {
                            checkBoxVMOwnMessage.setChecked(true);
                            checkBoxVMGenericMessage.setChecked(false);
                        } else {
                            checkBoxVMGenericMessage.setChecked(true);
                            checkBoxVMOwnMessage.setChecked(false);
                        }
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }

    /**
     * Static, so the static modifier observer can call it again after a change. It uses the
     * username and data of the first credential, sends nothing when there are none, and runs the
     * request on the io scheduler. The result is delivered on the main thread because the observer
     * touches views.
     */
    private static void getVmStatus(Context ctxt, String usednumber, TextView tvVMStatus, CheckBox checkBoxVMGenericMessage, CheckBox checkBoxVMOwnMessage) {
        AuthCredInfoVector creds = SipService.getUserCredentials();
        if (creds.size() > 0) {
            HttpsObservableCallableFactory.getVMStatusObservableCallable(
                    creds.get(0).getUsername(),
                    creds.get(0).getData(),
                    usednumber,
                    ctxt)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getDisposableObserverVMStateReader(tvVMStatus, checkBoxVMGenericMessage, checkBoxVMOwnMessage));
        }
    }

    /**
     * Create mode. The number comes from the "usednumber" extra and is shown formatted. A captcha
     * is requested at once and again on each refresh click. The voicemail controls are hidden
     * because greeting management applies only to a number already held, in edit mode.
     */
    private void initCreateNewNumber() {
        tvSelectedNumber.setText(PhoneNumberFormater.formatPhoneNumber(getIntent().getStringExtra("usednumber")));
        number = getIntent().getStringExtra("usednumber");

        // These credentials come from the account config. The refresh listener below captures the
        // same vector, so a refresh reuses the credentials read at setup.
        AuthCredInfoVector creds = SipService.accCfg.getSipConfig().getAuthCreds();
        if (creds.size() > 0) {
            HttpsObservableCallableFactory.createChangeCaptchaObservableCallable(
                    creds.get(0).getUsername(),
                    creds.get(0).getData(),
                    number,
                    ReservationDetailActivity.this)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(mAsyncSubscriber);

        }

        ibRefreshCaptcha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click starts a new subscription with the shared mAsyncSubscriber, so the
                // latest successful response decides which image is shown.
                if (creds.size() > 0) {
                    HttpsObservableCallableFactory.createChangeCaptchaObservableCallable(
                            creds.get(0).getUsername(),
                            creds.get(0).getData(),
                            number,
                            getBaseContext())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(mAsyncSubscriber);
                }
            }
        });

        tvVMStatus.setVisibility(View.GONE);
        btnVMRecord.setVisibility(View.GONE);
        llVMManage.setVisibility(View.GONE);
    }

    /**
     * Edit mode. This expects the "editnumber" extra to hold an SnMyNumber. It hides the captcha
     * views because the edit request carries no captcha, then fills every field and the old*
     * baselines from the stored number.
     */
    private void initEditNumber() {
        objNumber = (SnMyNumber) getIntent().getSerializableExtra("editnumber");
        isEdit = true;
        llCaptcha.setVisibility(View.GONE);
        tvCaptcha.setVisibility(View.GONE);
        etCaptcha.setVisibility(View.GONE);
        tvSelectedNumber.setText(PhoneNumberFormater.formatPhoneNumber(objNumber.getMyNumber()));
        number = objNumber.getMyNumber();
        etNumberName.setText(objNumber.getNumberName());
        oldName = objNumber.getNumberName();
        // TabColor.getValue maps the stored tab color to a picker position. The same value goes
        // into color and oldColor, so a picker left untouched counts as no change.
        int color = TabColor.getValue(objNumber.getTabColor());
        colorPickerView.setBasicSelection(color);
        this.color = color;
        oldColor = color;

        // The raw stored string becomes the baseline. The picker receives it as a map, and any
        // malformed string shows as no days selected.
        HashMap<DaysOfWeekPicker.Day, Boolean> dayMap = dayMapFromString(objNumber.getDayMap());
        oldDaymap = objNumber.getDayMap();
        daysPicker.setSelectedDays(dayMap);

        // Hours are shown, and the hours checkbox ticked, only when the range differs from the
        // full day 00:00–23:59 that commit sends when the box is off. Otherwise the fields keep
        // their defaults, and so does the baseline.
        if (!objNumber.getHoursFrom().equals("00:00") || !objNumber.getHoursTo().equals("23:59")) {
            oldFrom = objNumber.getHoursFrom();
            oldTo = objNumber.getHoursTo();
            etHourFrom.setText(objNumber.getHoursFrom());
            etHourTo.setText(objNumber.getHoursTo());
            checkBoxHours.setChecked(true);
        }

        // Reads the current greeting choice so the two checkboxes start in the server's state.
        getVmStatus(getBaseContext(), objNumber.getMyNumber(), tvVMStatus, checkBoxVMGenericMessage, checkBoxVMOwnMessage);

        // These look up the same ids already bound in onCreate, so the fields keep pointing at the
        // same views.
        checkBoxVMOwnMessage = findViewById(R.id.manage_vm_own);
        checkBoxVMGenericMessage = findViewById(R.id.manage_vm_default);
        chkAdv = findViewById(R.id.chkAdv);
        // Only the exact string "1" ticks the box, and null or any other value leaves it clear.
        // Commit sends "1" for ticked and "2" for clear.
        if (objNumber.getCanAdv() != null && objNumber.getCanAdv().equals("1")) {
            chkAdv.setChecked(true);
        } else {
            chkAdv.setChecked(false);
        }

        // Only ticking acts. It asks the server for state 1, own message, then unticks the generic
        // box so at most one stays ticked. The modifier observer then re-reads the real state.
        // Unticking sends nothing.
        checkBoxVMOwnMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    AuthCredInfoVector creds = SipService.getUserCredentials();
                    if (creds.size() > 0) {
                        HttpsObservableCallableFactory.getVMStatusChangeObservableCallable(
                                creds.get(0).getUsername(),
                                creds.get(0).getData(),
                                1,
                                objNumber.getMyNumber(),
                                getBaseContext())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(getDisposableObserverVMStateModifier(getBaseContext(), objNumber.getMyNumber(), tvVMStatus, checkBoxVMGenericMessage, checkBoxVMOwnMessage));
                    }
                    checkBoxVMGenericMessage.setChecked(false);
                }
            }
        });
        // Mirror of the listener above: ticking requests state 0, the generic message, and unticks
        // the own-message box.
        checkBoxVMGenericMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    AuthCredInfoVector creds = SipService.getUserCredentials();
                    if (creds.size() > 0) {
                        HttpsObservableCallableFactory.getVMStatusChangeObservableCallable(
                                creds.get(0).getUsername(),
                                creds.get(0).getData(),
                                0,
                                objNumber.getMyNumber(),
                                getBaseContext())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(getDisposableObserverVMStateModifier(getBaseContext(), objNumber.getMyNumber(), tvVMStatus, checkBoxVMGenericMessage, checkBoxVMOwnMessage));
                    }
                    checkBoxVMOwnMessage.setChecked(false);
                }
            }
        });
        // Starts a call to the recorder for this number. When the call ends, the disconnect
        // broadcast makes CallDisconnectedReceiver refresh the greeting state.
        btnVMRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SipTelephonyHelper.placeCallToVmRecorder(ReservationDetailActivity.this, "2nrRecorder", objNumber.getMyNumber());
            }
        });
    }

    /**
     * True when any of the name, color position, day string or the two hour texts differs from its
     * baseline. The advertising box, the captcha and the hours checkbox are not compared. For
     * example, an unchanged name with picker position 3 against oldColor 0 gives true.
     */
    private boolean modificationsMade() {
        boolean changes = false;

        // This first comparison replaces the initial false, and every later check can only turn
        // the result to true.
        changes = !etNumberName.getText().toString().equals(oldName);

        if (colorPickerView.getCheckedItemPosition() != oldColor) {
            changes = true;
        }
        if (!oldDaymap.equals(daymap)) {
            changes = true;
        }
        if (!etHourFrom.getText().toString().equals(oldFrom)) {
            changes = true;
        }
        if (!etHourTo.getText().toString().equals(oldTo)) {
            changes = true;
        }

        return changes;
    }

    /**
     * Normalizes a time field in place through a parse and format with "HH:mm". Because the parser
     * is lenient by default, "8:5" becomes "08:05" and "25:00" rolls over to "01:00". Text that
     * will not parse, or an empty field, is replaced by defaultTime.
     */
    private void validateTime(EditText view, String defaultTime) {
        String timeToValidate = view.getText().toString();
        if (!timeToValidate.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            try {
                view.setText(sdf.format(sdf.parse(timeToValidate)));
            } catch (ParseException e) {
                view.setText(defaultTime);
            }
        } else {
            view.setText(defaultTime);
        }
    }

    /**
     * Views must be bound before any listener or init method uses them. The receiver is registered
     * before the mode setup, and the two hasExtra checks run independently, so an intent carrying
     * both extras runs both inits in order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_detail);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        String sTitle = getString(R.string.reservation_details_title);
        // The title is wrapped in an HTML font tag so it shows in white on the action bar.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + sTitle + "</font>"));
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_ab_back_material_app);
        // The custom back arrow is tinted white to match the title.
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        activity = this;
        tvSelectedNumber = findViewById(R.id.tvSelectedNumber);
        etNumberName = findViewById(R.id.etNumberName);
        etHourFrom = findViewById(R.id.etHourFrom);
        etHourTo = findViewById(R.id.etHourTo);
        checkBoxDays = findViewById(R.id.checkBoxDays);
        checkBoxHours = findViewById(R.id.checkBoxHours);
        tvVMStatus = findViewById(R.id.tvVMStatus);
        btnVMRecord = findViewById(R.id.btnVMRecord);
        llVMManage = findViewById(R.id.llVMManage);
        ivCaptcha = findViewById(R.id.ivCaptcha);
        llCaptcha = findViewById(R.id.llCaptcha);
        tvCaptcha = findViewById(R.id.tvCaptcha);
        etCaptcha = findViewById(R.id.etCaptcha);
        ibRefreshCaptcha = findViewById(R.id.ibRefreshCaptcha);
        checkBoxVMOwnMessage = findViewById(R.id.manage_vm_own);
        checkBoxVMGenericMessage = findViewById(R.id.manage_vm_default);
        chkAdv = findViewById(R.id.chkAdv);

        // Input filters limit what can be typed into the name. commit still runs
        // containsSpecialCharacter on the final text.
        etNumberName.setFilters(CommonsInputFilter.getNameInputFilters());

        checkBoxDays.setText(Html.fromHtml(getString(R.string.mynumber_active_days)));
        checkBoxHours.setText(Html.fromHtml(getString(R.string.mynumber_active_hours)));
        // Each hour field gets a TimeTextWatcher while typing and is normalized when it loses
        // focus. A bad "from" falls back to 08:00 and a bad "to" to 23:59.
        etHourFrom.addTextChangedListener(new TimeTextWatcher(etHourFrom));
        etHourFrom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    validateTime(etHourFrom, "08:00");
                }
            }
        });
        etHourTo.addTextChangedListener(new TimeTextWatcher(etHourTo));
        etHourTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    validateTime(etHourTo, "23:59");
                }
            }
        });


        // Registering this activity as listener and observer is what keeps the color and daymap
        // fields in step with the pickers.
        colorPickerView = findViewById(R.id.gridview);
        colorPickerView.setListener(this);

        daysPicker = findViewById(R.id.daysOfWeek);
        daysPicker.registerObserver(this);

        Button btnCommit = findViewById(R.id.btnCommit);
        // Commit runs its checks in order: credentials first, then the name, then the hours,
        // stopping at the first failure with an alert. It then starts a new task for each click.
        btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthCredInfoVector creds = SipService.accCfg.getSipConfig().getAuthCreds();
                if (creds.size() > 0) {
                    AsyncTask<String, Void, JSONObject> task;
                    // A new task is built on every click because each AsyncTask instance can
                    // execute only once.
                    if (!isEdit) {
                        task = new ReservationTask(getBaseContext());
                    } else {
                        task = new EditReservationTask(getBaseContext());
                    }
                    String numbername;
                    // An empty name falls back to the default name resource, which skips the
                    // character check.
                    if (etNumberName.getText().toString().isEmpty()) {
                        numbername = getString(R.string.default_numbername);
                    } else {
                        numbername = etNumberName.getText().toString();
                        if (containsSpecialCharacter(numbername)) {
                            AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.mynumber_notification_forbidden_characters),
                                    activity);
                            return;
                        }
                    }
                    // With the days box clear, every day is sent as active.
                    String checkedDaymap = "1111111";
                    if (checkBoxDays.isChecked()) {
                        checkedDaymap = daymap;
                    }
                    String hoursFrom;
                    String hoursTo;

                    // Both fields are normalized first, so the parse below sees HH:mm text or a
                    // default. Here the "to" default is 23:00, whereas the focus listener uses
                    // 23:59.
                    validateTime(etHourTo, "23:00");
                    validateTime(etHourFrom, "08:00");
                    String canAdv = "2";
                    if (chkAdv.isChecked()) {
                        canAdv = "1";
                    }
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        Date dateFrom = sdf.parse(etHourFrom.getText().toString());
                        Date dateTo = sdf.parse(etHourTo.getText().toString());
                        // Runs before the hours checkbox is consulted, so an inverted range is
                        // refused even when the checkbox is clear. Equal times pass. For example,
                        // from 10:00 to 09:30 shows the alert and sends nothing.
                        if (dateTo.before(dateFrom)) {
                            AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.mynumber_notification_wrong_to_before_from),
                                    activity);
                            return;
                        }
                        // A clear hours box sends the full day 00:00–23:59, which is the pair
                        // initEditNumber treats as meaning no hour limit.
                        if (checkBoxHours.isChecked()) {
                            hoursFrom = etHourFrom.getText().toString();
                            hoursTo = etHourTo.getText().toString();
                        } else {
                            hoursFrom = "00:00";
                            hoursTo = "23:59";
                        }
                    } catch (Exception exc) {
                        AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.mynumber_notification_wrong_hour),
                                activity);
                        return;
                    }
                    // Read even in edit mode, where the captcha views are hidden and
                    // EditReservationTask ignores this argument.
                    String captcha = etCaptcha.getText().toString();
                    try {
                        // The tasks read arguments by index: 0 username, 1 password data, 2
                        // number, 3 color position, 4 name, 5 daymap, 6 from, 7 to, 8 advertising
                        // flag, 9 captcha. Index 3 is never read, because both tasks send the
                        // color field instead. Name and hours are URL-encoded, so "08:00" goes out
                        // as "08%3A00".
                        task.execute(
                                creds.get(0).getUsername(),
                                creds.get(0).getData(),
                                number,
                                "" + colorPickerView.getCheckedItemPosition(),
                                URLEncoder.encode(numbername, "UTF-8"),
                                checkedDaymap,
                                URLEncoder.encode(hoursFrom, "UTF-8"),
                                URLEncoder.encode(hoursTo, "UTF-8"),
                                canAdv,
                                captcha);
                    } catch (UnsupportedEncodingException e) {

                    }

                } else {
                    // Without configured SIP credentials nothing is sent and the user is told the
                    // account is missing.
                    AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.mynumber_notification_sip_acc_not_configured),
                            activity);
                }
            }
        });

        // Listens for the app's own call-disconnected action. onDestroy unregisters the receiver,
        // and the two calls must stay paired.
        cdsReceiver = new CallDisconnectedReceiver();
        IntentFilter it = new IntentFilter();
        it.addAction("pl.rs.call.disconnected");
        registerReceiver(cdsReceiver, it);

        if (getIntent().hasExtra("usednumber")) {
            initCreateNewNumber();
        }

        if (getIntent().hasExtra("editnumber")) {
            initEditNumber();
        }
    }

    /**
     * Unregisters the receiver registered in onCreate, so it is not left attached after the
     * activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.cdsReceiver);
    }

    /**
     * The up arrow asks for confirmation only when modificationsMade finds a difference. Otherwise
     * it closes at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (modificationsMade()) {
                    dlgConfirmCancel();
                } else {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onColorPickerClick(int pos) {
        this.color = pos;
    }

    /**
     * Rebuilds daymap from the picker's full selection map. A day missing from the map stays '0',
     * and the days checkbox is ticked exactly when at least one day is selected. For example, Mon
     * and Fri selected gives "1000100" with the box ticked.
     */
    @Override
    public void notify(DaysOfWeekPicker.DaysOfWeekSelections selections) {
        boolean isChecked = false;
        Character tab[] = {'0', '0', '0', '0', '0', '0', '0'};
        for (Map.Entry<DaysOfWeekPicker.Day, Boolean> entry : selections.selections.entrySet()) {
            if (entry.getValue()) {
                isChecked = true;
            }
            if (entry.getKey() == DaysOfWeekPicker.Day.Mon) {
                if (entry.getValue()) {
                    tab[0] = '1';
                } else {
                    tab[0] = '0';
                }
            }
            if (entry.getKey() == DaysOfWeekPicker.Day.Tue) {
                if (entry.getValue()) {
                    tab[1] = '1';
                } else {
                    tab[1] = '0';
                }
            }
            if (entry.getKey() == DaysOfWeekPicker.Day.Wed) {
                if (entry.getValue()) {
                    tab[2] = '1';
                } else {
                    tab[2] = '0';
                }
            }
            if (entry.getKey() == DaysOfWeekPicker.Day.Thu) {
                if (entry.getValue()) {
                    tab[3] = '1';
                } else {
                    tab[3] = '0';
                }
            }
            if (entry.getKey() == DaysOfWeekPicker.Day.Fri) {
                if (entry.getValue()) {
                    tab[4] = '1';
                } else {
                    tab[4] = '0';
                }
            }
            if (entry.getKey() == DaysOfWeekPicker.Day.Sat) {
                if (entry.getValue()) {
                    tab[5] = '1';
                } else {
                    tab[5] = '0';
                }
            }
            if (entry.getKey() == DaysOfWeekPicker.Day.Sun) {
                if (entry.getValue()) {
                    tab[6] = '1';
                } else {
                    tab[6] = '0';
                }
            }
        }
        // Arrays.asList keeps the Monday-first order, so joining with no separator yields the
        // seven-character string the server expects.
        List<Character> list = Arrays.asList(tab);
        checkBoxDays.setChecked(isChecked);
        daymap = TextUtils.join("", list);
    }

    /**
     * Non-static inner receiver, so it can reach the activity's fields. After each disconnect,
     * such as the end of a recorder call, it refreshes the greeting checkboxes.
     */
    public class CallDisconnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a number being edited (objNumber, set by initEditNumber) has a greeting state.
            if (objNumber != null)
                getVmStatus(getBaseContext(), objNumber.getMyNumber(), tvVMStatus, checkBoxVMGenericMessage, checkBoxVMOwnMessage);
        }
    }

    /**
     * Sends "create_reservation" on a background thread and handles the reply on the main thread.
     * Code 0 refreshes the shared numbers list and closes the screen, -10 reports the number
     * limit, and -20 reports a wrong captcha. A null reply or any other code ends in the generic
     * error alert.
     */
    private class ReservationTask extends AsyncTask<String, Void, JSONObject> {
        private final Context context;

        public ReservationTask(Context context) {
            super();
            this.context = context;
        }

        protected JSONObject doInBackground(String... strings) {
            Map<String, String> params;

            params = new HashMap<String, String>();
            params.put(HttpMsgAttributes.ACTION, "create_reservation");
            params.put(HttpMsgAttributes.LOGIN, strings[0]);
            params.put(HttpMsgAttributes.PASSWORD, strings[1]);
            params.put(HttpMsgAttributes.MSISDN, strings[2]);
            // Color is taken from the activity's field rather than from strings[3], so the value
            // comes from the last picker callback or from initEditNumber.
            params.put(HttpMsgAttributes.COLOR, "" + ReservationDetailActivity.this.color);
            params.put(HttpMsgAttributes.NAME, strings[4]);
            params.put(HttpMsgAttributes.DAYMAP, strings[5]);
            params.put(HttpMsgAttributes.FROM, strings[6]);
            params.put(HttpMsgAttributes.TO, strings[7]);
            params.put(HttpMsgAttributes.ADV, strings[8]);
            params.put(HttpMsgAttributes.CAPTCHA, strings[9]);

            // The response JSON is passed to onPostExecute, which treats a null result as an
            // error.
            return HttpClientWorker.execute(new DialogueRequest(params), context);
        }

        protected void onPostExecute(JSONObject json) {
            try {
                if (json == null) {
                    throw new Exception("json obj is null");
                }

                if (json.has(HttpMsgAttributes.RETURN_CODE) &&
                        json.getInt(HttpMsgAttributes.RETURN_CODE) == 0) {
                    // On success, the numbers list is reloaded into SipService.numbersObserver
                    // before finish(), so the rest of the app sees the new reservation.
                    AuthCredInfoVector creds = SipService.accCfg.getSipConfig().getAuthCreds();
                    HttpsObservableCallableFactory.createRefreshNumbersObservableCallable(
                            creds.get(0).getUsername(),
                            creds.get(0).getData(),
                            context)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(SipService.numbersObserver);

                    finish();
                } else if (json.has(HttpMsgAttributes.RETURN_CODE) &&
                        json.getInt(HttpMsgAttributes.RETURN_CODE) == -10) {
                    AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.mynumber_notification_max_numbers_error),
                            activity);
                } else if (json.has(HttpMsgAttributes.RETURN_CODE) &&
                        json.getInt(HttpMsgAttributes.RETURN_CODE) == -20) {
                    AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.captcha_string_incorrect),
                            activity);
                } else {
                    // Throwing here sends unknown codes to the catch below, so they share the
                    // generic error alert.
                    throw new Exception("ReservationTask - wrong: return_code " + json.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.mynumber_notification_error),
                        activity);
            }
        }
    }

    /**
     * Sends "edit_reservation" with the same arguments as a create, minus the captcha. Only return
     * code 0 counts as success, which refreshes the numbers list and closes the screen. Every
     * other code, and a null reply, shows the generic error alert.
     */
    private class EditReservationTask extends AsyncTask<String, Void, JSONObject> {
        private final Context context;

        public EditReservationTask(Context context) {
            super();
            this.context = context;
        }

        protected JSONObject doInBackground(String... strings) {
            Map<String, String> params;

            params = new HashMap<String, String>();
            params.put(HttpMsgAttributes.ACTION, "edit_reservation");
            params.put(HttpMsgAttributes.LOGIN, strings[0]);
            params.put(HttpMsgAttributes.PASSWORD, strings[1]);
            params.put(HttpMsgAttributes.MSISDN, strings[2]);
            // As in ReservationTask, the color comes from the activity field, not from the
            // argument at index 3.
            params.put(HttpMsgAttributes.COLOR, "" + ReservationDetailActivity.this.color);
            params.put(HttpMsgAttributes.NAME, strings[4]);
            params.put(HttpMsgAttributes.DAYMAP, strings[5]);
            params.put(HttpMsgAttributes.FROM, strings[6]);
            params.put(HttpMsgAttributes.TO, strings[7]);
            params.put(HttpMsgAttributes.ADV, strings[8]);

            return HttpClientWorker.execute(new DialogueRequest(params), context);
        }

        protected void onPostExecute(JSONObject json) {
            try {
                if (json == null) {
                    throw new Exception("json obj is null");
                }

                if (json.has(HttpMsgAttributes.RETURN_CODE) &&
                        json.getInt(HttpMsgAttributes.RETURN_CODE) == 0) {
                    // Same refresh as after a create, here with the activity as context, so the
                    // shared numbers list reflects the edit before the screen closes.
                    AuthCredInfoVector creds = SipService.accCfg.getSipConfig().getAuthCreds();
                    HttpsObservableCallableFactory.createRefreshNumbersObservableCallable(
                            creds.get(0).getUsername(),
                            creds.get(0).getData(),
                            ReservationDetailActivity.this)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(SipService.numbersObserver);
                    finish();
                } else {
                    throw new Exception("ReservationTask - wrong: return_code " + json.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                AlertBoxManager.showErrorAlertBox(getResources().getString(R.string.mynumber_notification_error),
                        activity);
            }
        }
    }
}
