package pl.rs.sip.softphone.gcmpush;

import android.content.Context;
import android.content.SharedPreferences;

import i.a.a_2;

public class FCMManager {

    public static void saveFcmToken(Context c, String FCM_TOKEN) {
        a_2.d("Firebase token: %s", FCM_TOKEN);

        SharedPreferences prefs = c.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("fcm_token", FCM_TOKEN);

        // Flaga oznaczajaca, ze token sie zmienil
        edit.putBoolean("fcm_token_changed", true);
        edit.apply();
    }
}
