/*
 * Stores a new Firebase registration token in the private "pref" preferences and marks it as
 * changed, both in one edit.
 */
package pl.rs.sip.softphone.gcmpush;

import android.content.Context;
import android.content.SharedPreferences;

import timber.log.Timber;

public class FCMManager {

    public static void saveFcmToken(Context c, String token) {
        Timber.i("Firebase token: %s", token);

        SharedPreferences prefs = c.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("fcm_token", token);

        // Flaga oznaczajaca, ze token sie zmienil
        edit.putBoolean("fcm_token_changed", true);
        // apply() commits both keys together in memory and writes them to disk in the background
        // without blocking.
        edit.apply();
    }
}
