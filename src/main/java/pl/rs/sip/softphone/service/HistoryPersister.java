/*
 * Keeps one invite nickname in the INVITE_RC shared preferences under the key "Invite", written as
 * Gson JSON text and parsed back on load.
 */
package pl.rs.sip.softphone.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import pl.rs.sip.softphone.Constant;

public class HistoryPersister {

    public static String loadInviteNickname(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(Constant.INVITE_RC, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String invite = prefs.getString("Invite", "");
        // A missing key reads as the empty default and returns null without parsing.
        if (!invite.isEmpty()) {
            return gson.fromJson(invite, new TypeToken<String>() {
            }.getType());
        }
        return null;
    }

    public static void saveInviteNickname(Context ctx, String nickname) {

        SharedPreferences appSharedPrefs = ctx.getSharedPreferences(Constant.INVITE_RC, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        Gson gson = new Gson();
        // A null nickname is written as the JSON text null, which loads back as null.
        String json = gson.toJson(nickname);
        prefsEditor.putString("Invite", json);
        prefsEditor.apply();
    }

}
