/*
 * Builds and shows the app's modal dialogs: a plain error box with one dismiss button, and a terms
 * dialog. The terms dialog's agree button stores rules_accepted in the private "pref" preferences,
 * and its disagree button closes the app. Neither dialog can be cancelled, so the user has to
 * press a button. The terms text is HTML from a string resource, trimmed of trailing newlines and
 * made link-clickable.
 */
package pl.rs.sip.softphone.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import pl.rs.sip.softphone.MainActivity;
import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.wakelock.HamburgerNavigationActivity;

public class AlertBoxManager {

	/**
	 * Removes newline characters from the end one at a time, so the dialog shows no blank lines
	 * below the converted HTML; for "a\n\n" it returns "a".
	 */
	private static CharSequence noTrailingwhiteLines(CharSequence text) {
  		while (text.charAt(text.length() - 1) == '\n') {
    		text = text.subSequence(0, text.length() - 1);
  		}
  		return text;
	}

	public static void showErrorAlertBox(String message, Context ctx) {
		AlertDialog.Builder alertBox = new AlertDialog.Builder(ctx);
		alertBox.setMessage(message);
		alertBox.setCancelable(false);
		alertBox.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = alertBox.show();
		// findViewById on a dialog finds its content only after it is shown, which is why the
		// dialog returned by the builder's show() is used here.
		TextView messageText = alert.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER_VERTICAL);
	}

	public static AlertDialog showTermsAndConditions(final Activity ctx) {
		AlertDialog.Builder alertBox = new AlertDialog.Builder(ctx);
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.alert_terms_conditions, null);

		// FROM_HTML_MODE_LEGACY exists only from API 24 (N); older releases use the one-argument
		// overload.
		Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
				Html.fromHtml(ctx.getString(R.string.accept_rules), Html.FROM_HTML_MODE_LEGACY) :
				Html.fromHtml(ctx.getString(R.string.accept_rules));
		TextView info = view.findViewById(R.id.textView);
		info.setText(noTrailingwhiteLines(spanned));
		// Without LinkMovementMethod, links in the HTML would render but not respond to taps.
		info.setMovementMethod(LinkMovementMethod.getInstance());

		alertBox.setView(view);
		alertBox.setCancelable(false);
		alertBox.setPositiveButton(R.string.rules_agree, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Same "pref" file and key that ConfigManager.configureAccount reads; commit()
				// writes synchronously, so the flag is stored before the dialog closes.
				SharedPreferences pref = ctx.getSharedPreferences("pref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("rules_accepted", true);
				editor.commit();
				dialog.cancel();
			}
		});
		alertBox.setNegativeButton(R.string.rules_disagree, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// MainActivity.activity may be null when that screen is not alive; the passed
				// activity is finished either way.
				HamburgerNavigationActivity activity = MainActivity.activity;
				if(activity != null) {
					activity.closeApp();
				}
				ctx.finish();
			}
		});

		final AlertDialog alert = alertBox.create();
		// The dialog buttons exist only once the dialog is shown, so their text size is set in the
		// show listener rather than before show().
		alert.setOnShowListener( new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(13);
				alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(13);
			}
		});
		alert.show();
		return alert;
	}
}
