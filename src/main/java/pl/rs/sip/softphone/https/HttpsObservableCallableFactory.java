/*
 * Wraps each service command in a cold RxJava Observable whose callable builds the request
 * parameters, runs them through HttpClientWorker and emits the JSON reply. Nothing is sent until
 * subscription, and the network call runs on whatever scheduler the subscription uses. Every
 * command except the suggestion carries the login and password and uses execute; the suggestion
 * uses executeSuggestionPost. When the worker returns null, fromCallable signals an error instead
 * of emitting.
 */
package pl.rs.sip.softphone.https;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import io.reactivex.Observable;

import timber.log.Timber;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import pl.rs.sip.softphone.model.HttpMsgAttributes;

/**
 * Klasa fabrykujaca observables typu Observable na osobe komendy z parametrami
 *
 */
public class HttpsObservableCallableFactory {
    /**
     * Each subscription sends a new "reserve_random_number" request, so resubscribing or retrying
     * repeats the reservation.
     */
    public static Observable<JSONObject> createRandomNumberObservableCallable(final String login, final String password, final Context context) {
        return Observable.fromCallable(() -> {
            Map<String, String> attrsMap = new HashMap<>();
            attrsMap.put(HttpMsgAttributes.ACTION, "reserve_random_number");
            attrsMap.put(HttpMsgAttributes.LOGIN, login);
            attrsMap.put(HttpMsgAttributes.PASSWORD, password);

            DialogueRequest dr = new DialogueRequest(attrsMap);
            // The emitted item is the parsed reply; an empty object means the reply was not valid
            // JSON.
            return HttpClientWorker.execute(dr, context);
        });
    }

    /**
     * Sends "get_reservations" with only the credentials; the reply JSON is emitted as is.
     */
    public static Observable<JSONObject> createRefreshNumbersObservableCallable(final String login, final String password, final Context context) {
        return Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                Map<String, String> attrsMap = new HashMap<String, String>();
                attrsMap.put(HttpMsgAttributes.ACTION, "get_reservations");
                attrsMap.put(HttpMsgAttributes.LOGIN, login);
                attrsMap.put(HttpMsgAttributes.PASSWORD, password);

                DialogueRequest dr = new DialogueRequest(attrsMap);
                return HttpClientWorker.execute(dr, context);
            }
        });
    }

    /**
     * SANDBOX is always "0" and APP_TYPE always "1". A null token is sent as an empty value,
     * because DialogueRequest sends null values empty.
     */
    public static Observable<JSONObject> createRegisterTokenObservableCallable(final String login, final String password, final Context context, final String firebase_reg_token) {
        return Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                Map<String, String> attrsMap = new HashMap<String, String>();
                attrsMap.put(HttpMsgAttributes.ACTION, "register_fcm_token");
                attrsMap.put(HttpMsgAttributes.LOGIN, login);
                attrsMap.put(HttpMsgAttributes.PASSWORD, password);
                attrsMap.put(HttpMsgAttributes.SANDBOX, "0");
                attrsMap.put(HttpMsgAttributes.APP_TYPE, "1");
                attrsMap.put(HttpMsgAttributes.TOKEN, firebase_reg_token);

                DialogueRequest dr = new DialogueRequest(attrsMap);
                return HttpClientWorker.execute(dr, context);
            }
        });
    }

    /**
     * Both identifiers start as "unknown". ANDROID_ID is read first, so if only the device-ID read
     * throws a SecurityException, the ANDROID_ID value is kept and imei stays "unknown". A null
     * result from either read is sent as an empty value. LINE2 is always empty.
     */
    public static Observable<JSONObject> createRegisterDataObservableCallable(final String login, final String password, final Context context) {
        return Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                String android_ID = "unknown";
                String imei = "unknown";

                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    android_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    imei = telephonyManager.getDeviceId();
                } catch (SecurityException e) {
                    Timber.d("getDeviceId error: %s", e.getMessage());
                }

                Map<String, String> attrsMap = new HashMap<String, String>();
                attrsMap.put(HttpMsgAttributes.ACTION, "register_data");
                attrsMap.put(HttpMsgAttributes.LOGIN, login);
                attrsMap.put(HttpMsgAttributes.PASSWORD, password);
                attrsMap.put(HttpMsgAttributes.PHONE_ID, android_ID);
                attrsMap.put(HttpMsgAttributes.LINE1, imei);
                attrsMap.put(HttpMsgAttributes.LINE2, "");

                DialogueRequest dr = new DialogueRequest(attrsMap);
                return HttpClientWorker.execute(dr, context);
            }
        });
    }

    /**
     * The email becomes "unknown" when it is null or empty. sContent is sent as given, and no file
     * is passed to the POST.
     */
    public static Observable<JSONObject> createSendSuggestionObservableCallable(final Context context, final String sContent, final boolean bAttachLogs, final String sEmailAddr) {
        return Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                String email = "unknown";
                if (!TextUtils.isEmpty(sEmailAddr))
                    email = sEmailAddr;

                Map<String, String> attrsMap = new HashMap<String, String>();
                attrsMap.put(HttpMsgAttributes.ACTION, "suggestion");
                attrsMap.put(HttpMsgAttributes.CONTENT, sContent);
                attrsMap.put(HttpMsgAttributes.EMAIL, email);

                DialogueRequest dr = new DialogueRequest(attrsMap);
                return HttpClientWorker.executeSuggestionPost(dr, null, context);
            }
        });
    }

    /**
     * Sends the msisdn under MSISDN together with the credentials for "change_captcha".
     */
    public static Observable<JSONObject> createChangeCaptchaObservableCallable(final String login, final String password, final String msisdn, final Context context) {
        return Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                Map<String, String> attrsMap = new HashMap<String, String>();
                attrsMap.put(HttpMsgAttributes.ACTION, "change_captcha");
                attrsMap.put(HttpMsgAttributes.LOGIN, login);
                attrsMap.put(HttpMsgAttributes.PASSWORD, password);
                attrsMap.put(HttpMsgAttributes.MSISDN, msisdn);

                DialogueRequest dr = new DialogueRequest(attrsMap);
                return HttpClientWorker.execute(dr, context);
            }
        });
    }

    /**
     * usednumber is sent under the MSISDN key.
     */
    public static Observable<JSONObject> getVMStatusObservableCallable(final String login, final String password, final String usednumber, final Context context) {
        return Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                Map<String, String> attrsMap = new HashMap<String, String>();
                attrsMap.put(HttpMsgAttributes.ACTION, "get_vm_status_msg");
                attrsMap.put(HttpMsgAttributes.LOGIN, login);
                attrsMap.put(HttpMsgAttributes.PASSWORD, password);
                attrsMap.put(HttpMsgAttributes.MSISDN, usednumber);


                DialogueRequest dr = new DialogueRequest(attrsMap);
                return HttpClientWorker.execute(dr, context);
            }
        });
    }

    /**
     * The int state is sent as decimal text, so state 1 gives "1". msisdn is joined to "", so a
     * null msisdn is sent as the text "null" rather than as an empty value.
     */
    public static Observable<JSONObject> getVMStatusChangeObservableCallable(final String login, final String password, final int state, final String msisdn, final Context context) {
        return Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                Map<String, String> attrsMap = new HashMap<String, String>();
                attrsMap.put(HttpMsgAttributes.ACTION, "set_vm_status_msg");
                attrsMap.put(HttpMsgAttributes.LOGIN, login);
                attrsMap.put(HttpMsgAttributes.PASSWORD, password);
                attrsMap.put(HttpMsgAttributes.STATE, "" + state);
                attrsMap.put(HttpMsgAttributes.MSISDN, "" + msisdn);

                DialogueRequest dr = new DialogueRequest(attrsMap);
                return HttpClientWorker.execute(dr, context);
            }
        });
    }
}
