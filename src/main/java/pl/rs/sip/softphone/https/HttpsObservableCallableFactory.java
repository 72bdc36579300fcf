package pl.rs.sip.softphone.https;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import d.a.d_2;

import i.a.a_2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import pl.rs.sip.softphone.model.HttpMsgAttributes;

/**
 * Klasa fabrykujaca observables typu d_2 na osobe komendy z parametrami
 *
 */
public class HttpsObservableCallableFactory {
    public static d_2<JSONObject> createRandomNumberObservableCallable(final String l, final String p, final Context context) {
        return d_2.c(() -> {
            Map<String, String> attrsMap = new HashMap<>();
            attrsMap.put(HttpMsgAttributes.ACTION, "reserve_random_number");
            attrsMap.put(HttpMsgAttributes.LOGIN, l);
            attrsMap.put(HttpMsgAttributes.PASSWORD, p);

            DialogueRequest dr = new DialogueRequest(attrsMap);
            return HttpClientWorker.execute(dr, context);
        });
    }

    public static d_2<JSONObject> createRefreshNumbersObservableCallable(final String l, final String p, final Context context) {
        return d_2.c(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                Map<String, String> attrsMap = new HashMap<String, String>();
                attrsMap.put(HttpMsgAttributes.ACTION, "get_reservations");
                attrsMap.put(HttpMsgAttributes.LOGIN, l);
                attrsMap.put(HttpMsgAttributes.PASSWORD, p);

                DialogueRequest dr = new DialogueRequest(attrsMap);
                return HttpClientWorker.execute(dr, context);
            }
        });
    }

    public static d_2<JSONObject> createRegisterTokenObservableCallable(final String l, final String p, final Context context, final String firebase_reg_token) {
        return d_2.c(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                Map<String, String> attrsMap = new HashMap<String, String>();
                attrsMap.put(HttpMsgAttributes.ACTION, "register_fcm_token");
                attrsMap.put(HttpMsgAttributes.LOGIN, l);
                attrsMap.put(HttpMsgAttributes.PASSWORD, p);
                attrsMap.put(HttpMsgAttributes.SANDBOX, "0");
                attrsMap.put(HttpMsgAttributes.APP_TYPE, "1");
                attrsMap.put(HttpMsgAttributes.TOKEN, firebase_reg_token);

                DialogueRequest dr = new DialogueRequest(attrsMap);
                return HttpClientWorker.execute(dr, context);
            }
        });
    }

    public static d_2<JSONObject> createRegisterDataObservableCallable(final String l, final String p, final Context context) {
        return d_2.c(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                String android_ID = "unknown";
                String imei = "unknown";

                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    android_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    imei = telephonyManager.getDeviceId();
                } catch (SecurityException e) {
                    a_2.a("getDeviceId error: %s", e.getMessage());
                }

                Map<String, String> attrsMap = new HashMap<String, String>();
                attrsMap.put(HttpMsgAttributes.ACTION, "register_data");
                attrsMap.put(HttpMsgAttributes.LOGIN, l);
                attrsMap.put(HttpMsgAttributes.PASSWORD, p);
                attrsMap.put(HttpMsgAttributes.PHONE_ID, android_ID);
                attrsMap.put(HttpMsgAttributes.LINE1, imei);
                attrsMap.put(HttpMsgAttributes.LINE2, "");

                DialogueRequest dr = new DialogueRequest(attrsMap);
                return HttpClientWorker.execute(dr, context);
            }
        });
    }

    public static d_2<JSONObject> createSendSuggestionObservableCallable(final Context context, final String sContent, final boolean bAttachLogs, final String sEmailAddr) {
        return d_2.c(new Callable<JSONObject>() {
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

    public static d_2<JSONObject> createChangeCaptchaObservableCallable(final String l, final String p, final String msisdn, final Context context) {
        return d_2.c(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                Map<String, String> attrsMap = new HashMap<String, String>();
                attrsMap.put(HttpMsgAttributes.ACTION, "change_captcha");
                attrsMap.put(HttpMsgAttributes.LOGIN, l);
                attrsMap.put(HttpMsgAttributes.PASSWORD, p);
                attrsMap.put(HttpMsgAttributes.MSISDN, msisdn);

                DialogueRequest dr = new DialogueRequest(attrsMap);
                return HttpClientWorker.execute(dr, context);
            }
        });
    }

    public static d_2<JSONObject> getVMStatusObservableCallable(final String l, final String p, final String usednumber, final Context context) {
        return d_2.c(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                Map<String, String> attrsMap = new HashMap<String, String>();
                attrsMap.put(HttpMsgAttributes.ACTION, "get_vm_status_msg");
                attrsMap.put(HttpMsgAttributes.LOGIN, l);
                attrsMap.put(HttpMsgAttributes.PASSWORD, p);
                attrsMap.put(HttpMsgAttributes.MSISDN, usednumber);


                DialogueRequest dr = new DialogueRequest(attrsMap);
                return HttpClientWorker.execute(dr, context);
            }
        });
    }

    public static d_2<JSONObject> getVMStatusChangeObservableCallable(final String l, final String p, final int state, final String msisdn, final Context context) {
        return d_2.c(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                Map<String, String> attrsMap = new HashMap<String, String>();
                attrsMap.put(HttpMsgAttributes.ACTION, "set_vm_status_msg");
                attrsMap.put(HttpMsgAttributes.LOGIN, l);
                attrsMap.put(HttpMsgAttributes.PASSWORD, p);
                attrsMap.put(HttpMsgAttributes.STATE, "" + state);
                attrsMap.put(HttpMsgAttributes.MSISDN, "" + msisdn);

                DialogueRequest dr = new DialogueRequest(attrsMap);
                return HttpClientWorker.execute(dr, context);
            }
        });
    }
}
