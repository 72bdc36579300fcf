/*
 * Turns one JSON server reply into the shared SipService.snMyNumberList. onNext validates the
 * reply and rebuilds the list with one SnMyNumber per content element, filling defaults for
 * missing or malformed fields. It pads the list to three entries with placeholders and sorts it by
 * date. It then runs the reminder check and always asks MainActivity to redraw, even when the
 * reply was rejected.
 */
package pl.rs.sip.softphone.observers;

import android.content.Context;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.rs.sip.softphone.MainActivity;
import pl.rs.sip.softphone.model.HttpMsgAttributes;
import pl.rs.sip.softphone.model.SnMyNumber;
import pl.rs.sip.softphone.model.TabColor;
import pl.rs.sip.softphone.service.FriendlyReminder;
import pl.rs.sip.softphone.service.SipService;

/**
 * Rebuilds SipService.snMyNumberList from a server reply, checks it for friendly reminders, then
 * asks the main activity to refresh its number list.
 */
public class MyNumbersObserver implements Observer<JSONObject> {
    /**
     * Context handed to FriendlyReminder.friendlyReminderCheck once the list is rebuilt.
     */
    protected Context mContext;

    public MyNumbersObserver(Context context) {
        this.mContext = context;
    }

    /**
     * The Disposable is not kept, so this observer cannot cancel its own subscription.
     */
    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                // Only a present return code equal to 0 is accepted; anything else throws and is
                // caught below, leaving the list as it was.
                if (jsonObject.has(HttpMsgAttributes.RETURN_CODE) &&
                        jsonObject.getInt(HttpMsgAttributes.RETURN_CODE) == 0) {

                    if (jsonObject.has(HttpMsgAttributes.CONTENT) &&
                            jsonObject.getJSONArray(HttpMsgAttributes.CONTENT) != null) {

                        // Cleared before refilling so entries from an earlier reply never mix with
                        // this one. If an element lacks a required key such as MSISDN, the
                        // JSONException ends the loop, leaving only the entries parsed so far,
                        // unsorted, and the reminder check is skipped.
                        SipService.snMyNumberList.clear();

                        final JSONArray values = jsonObject.getJSONArray(HttpMsgAttributes.CONTENT);

                        for (int i = 0; i < values.length(); i++) {
                            SnMyNumber snMyNumber = new SnMyNumber();
                            snMyNumber.setMyNumber(values.getJSONObject(i).getString(HttpMsgAttributes.MSISDN));
                            snMyNumber.setTabColor(TabColor.getColor(values.getJSONObject(i).getInt(HttpMsgAttributes.COLOR)));
                            snMyNumber.setNumberName(values.getJSONObject(i).getString(HttpMsgAttributes.NAME));

                            // Keeps the first five characters of the start time, e.g. "08:30:00"
                            // becomes "08:30"; a missing or shorter value falls back to "00:00".
                            snMyNumber.setHoursFrom(values.getJSONObject(i).has(HttpMsgAttributes.FROM)
                                    && values.getJSONObject(i).getString(HttpMsgAttributes.FROM).length() >= 5 ?
                                    values.getJSONObject(i).getString(HttpMsgAttributes.FROM).substring(0, 5) : "00:00");

                            snMyNumber.setHoursTo(values.getJSONObject(i).has(HttpMsgAttributes.TO)
                                    && values.getJSONObject(i).getString(HttpMsgAttributes.TO).length() >= 5 ?
                                    values.getJSONObject(i).getString(HttpMsgAttributes.TO).substring(0, 5) : "23:59");

                            // The day map is accepted only at exactly seven characters, e.g.
                            // "1111100"; any other length becomes "0000000".
                            snMyNumber.setDayMap(values.getJSONObject(i).has(HttpMsgAttributes.DAYMAP)
                                    && values.getJSONObject(i).getString(HttpMsgAttributes.DAYMAP).length() == 7 ?
                                    values.getJSONObject(i).getString(HttpMsgAttributes.DAYMAP) : "0000000");

                            // domyślnie "2", jeżeli canAdv nie istnieje lub nie jest 1 lub 2
                            snMyNumber.setCanAdv(values.getJSONObject(i).has(HttpMsgAttributes.ADV)
                                    && values.getJSONObject(i).getString(HttpMsgAttributes.ADV).length() == 1
                                    && (values.getJSONObject(i).getString(HttpMsgAttributes.ADV).equals("1")
                                    || values.getJSONObject(i).getString(HttpMsgAttributes.ADV).equals("2"))
                                    ? values.getJSONObject(i).getString(HttpMsgAttributes.ADV) : "2");

                            // Parses in the device's default locale; a malformed reservation date
                            // only prints the exception, and the entry is still added without a
                            // date being set here.
                            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            try {
                                snMyNumber.setToDate(df.parse(values.getJSONObject(i).getString(HttpMsgAttributes.RESERVATION_DATE)));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            snMyNumber.setDaysToEndInt(values.getJSONObject(i).getString(HttpMsgAttributes.DAYSTOENDINT));

                            SipService.snMyNumberList.add(snMyNumber);
                        }
                        // Pads only lists holding one or two real numbers up to three, e.g. one
                        // number gets two "???" entries; an empty content array stays empty.
                        if (SipService.snMyNumberList.size() != 0 && SipService.snMyNumberList.size() < 3)
                            for (int i = SipService.snMyNumberList.size(); i < 3; i++) {
                                try {
                                    SnMyNumber snMyNumber = new SnMyNumber();
                                    snMyNumber.setMyNumber("???");
                                    // The far-future date makes placeholders sort after any real
                                    // number whose reservation date is earlier.
                                    snMyNumber.setToDate(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse("2050-12-30"));
                                    SipService.snMyNumberList.add(snMyNumber);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        // Ascending by toDate, so the earliest-expiring number comes first.
                        Comparator<SnMyNumber> comparator = new Comparator<SnMyNumber>() {
                            public int compare(SnMyNumber one, SnMyNumber other) {
                                return one.getToDate().compareTo(other.getToDate());
                            }
                        };
                        Collections.sort(SipService.snMyNumberList, comparator);
                        // Runs on the final padded and sorted list.
                        FriendlyReminder.friendlyReminderCheck(mContext);

                    } else {
                        throw new Exception("ReservationTask - wrong: return_code " + jsonObject.toString());
                    }
                } else {
                    throw new Exception("ReservationTask - wrong: return_code " + jsonObject.toString());
                }
            } else {
                throw new Exception("json obj is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read into a local first because the static reference may be null when no main screen
        // exists; the refresh runs after every onNext, whether or not parsing succeeded.
        MainActivity tempActivity = MainActivity.activity;
        if (tempActivity != null)
            tempActivity.numbersDataSetChanged();

    }

    /**
     * Stream errors are ignored here, so the list and the screen stay as they were.
     */
    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
