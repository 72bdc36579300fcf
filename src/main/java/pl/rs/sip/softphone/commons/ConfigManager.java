/*
 * Sets up the SIP account: it waits for the pjsua2 endpoint, then checks the stored credentials
 * with the server. When needed, it asks the server to create a user, applies the returned login to
 * the shared SipService account config and opens onboarding. It then sends registration data, plus
 * a changed FCM token, through Rx observables run on the io scheduler. configureAccount sleeps and
 * makes blocking network calls on the calling thread. setSipConfiguration changes
 * SipService.accCfg and SipService.account in place.
 */
package pl.rs.sip.softphone.commons;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;

import pl.rs.sip.softphone.Constant;
import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.https.DialogueManager;
import pl.rs.sip.softphone.https.DialogueRequest;
import pl.rs.sip.softphone.https.HttpClientWorker;
import pl.rs.sip.softphone.https.HttpsObservableCallableFactory;
import pl.rs.sip.softphone.model.HttpMsgAttributes;
import pl.rs.sip.softphone.onboarding.OnboardingActivity;
import pl.rs.sip.softphone.service.SipService;

public class ConfigManager {

	public static void configureAccount(final Context context) {
		Timber.d("Configure account");

		// Polls every 2.5 s, with no timeout, until the endpoint reports it is initialized;
		// everything below reads SipService state.
		while(!SipService.app.endpointInitialized()) {
			SystemClock.sleep(2500);
		}

		final SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		// Set by the terms dialog in AlertBoxManager; while it is false, the user-creation branch
		// below runs on every call.
		final boolean accepted = pref.getBoolean("rules_accepted", false);

		// permitAll lifts StrictMode checks on this thread, so the blocking network calls below
		// are not flagged. StrictMode arrived in API 9, GINGERBREAD.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Starts at -1 so that, with no stored credentials, the creation branch below is taken.
		int accId = -1;
		final AuthCredInfoVector credInfo = SipService.getUserCredentials();
		if(credInfo.size() > 0) {
			accId = DialogueManager.getAccountId(credInfo.get(0).getUsername(), credInfo.get(0).getData(), context);
		}

		Timber.d("Account id: %s | rules accepted: %s", accId, accepted);
		// A user is created when accId is in -99..-1 or the terms are not accepted. With rules
		// accepted, -100 and lower or any non-negative id skips creation. For example, accId -1
		// creates a user, while -100 does not.
		if ((accId < 0 && accId > -100) || !accepted) {

			Map<String, String> paramsMap = new HashMap<>();
			paramsMap.put(HttpMsgAttributes.ACTION, "create_user");

			final DialogueRequest dialogueRequest = new DialogueRequest(paramsMap);
			final JSONObject retData = HttpClientWorker.execute(dialogueRequest, context);

			try {
				if(retData == null) {
					FirebaseCrashlytics.getInstance().log("create_user returned null response");
					Timber.e("create_user response is null.");
					return;
				}
				// Requires return code 0 plus both login and password. Anything else is thrown
				// into the catch below, so no config is changed and onboarding is not started.
				if(!retData.has(HttpMsgAttributes.RETURN_CODE) || retData.getInt(HttpMsgAttributes.RETURN_CODE) != 0
						|| !retData.has(HttpMsgAttributes.LOGIN) || !retData.has(HttpMsgAttributes.PASSWORD)) {
					throw new Exception("ReservationTask - wrong: return_code " + retData.toString());
				}
				final String login = retData.getString(HttpMsgAttributes.LOGIN);
				final String password = retData.getString(HttpMsgAttributes.PASSWORD);
				// Applies the new credentials to the live account, then persists the configuration
				// through SipService.app.
				setSipConfiguration(login, password, "sip.provider.example:6062");
				SipService.app.saveConfig();

				accId = DialogueManager.getAccountId(credInfo.get(0).getUsername(), credInfo.get(0).getData(), context);

				Intent intent = new Intent(context, OnboardingActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an
				// activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Only exactly -100 shows the long toast; it can come from either getAccountId call.
		if(accId == -100) {
			Toast.makeText(context, context.getResources().getString(R.string.main_activity_no_connection_to_server), Toast.LENGTH_LONG).show();
		}

		// credentials may have changed after creating a new user
		final AuthCredInfoVector currentCredInfo = SipService.getUserCredentials();
		if(currentCredInfo.size() > 0) {
			HttpsObservableCallableFactory.createRegisterDataObservableCallable(currentCredInfo.get(0).getUsername(),
					currentCredInfo.get(0).getData(), context).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(getDisposableObserver());
			// The token is sent only when the changed flag is set and a token is stored.
			boolean changedFcmToken = pref.getBoolean("fcm_token_changed", false);
			final String fcmToken = pref.getString("fcm_token", null);
			if (changedFcmToken && fcmToken != null) {
				HttpsObservableCallableFactory.createRegisterTokenObservableCallable(currentCredInfo.get(0).getUsername(),
						currentCredInfo.get(0).getData(), context, fcmToken).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(getDisposableObserver());
			}
		}
	}

	/**
	 * Returns a new observer for each subscription. Results are read but not acted on; a null
	 * result or a JSON error is only logged at debug level. onError and onComplete do nothing.
	 */
	private static DisposableObserver<JSONObject> getDisposableObserver() {
		return new DisposableObserver<JSONObject>() {

			@Override
			public void onNext(JSONObject o) {
				try {
					if (o != null) {
						if(o.has(HttpMsgAttributes.RETURN_CODE)) {
							o.getInt(HttpMsgAttributes.RETURN_CODE);
						}
					} else {
						throw new Exception("json obj is null");
					}
				} catch (Exception e) {
					Timber.d("getDisposableObserver error: %s", e.getMessage());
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
	 * Replaces the account's identity URI, registrar, credentials and proxies, then pushes the
	 * whole config to the live account with modify. An empty username leaves the credential list
	 * empty. An error from modify is logged and not rethrown.
	 */
	public static void setSipConfiguration(String username, String password, String domainName) {
		SipService.accCfg.setIdUri(SipUriManipulator.createAccountIdUri(username, domainName));
		SipService.accCfg.getRegConfig().setRegistrarUri(SipUriManipulator.createRegistrarUri(domainName));

			AuthCredInfoVector creds = SipService.accCfg.getSipConfig().getAuthCreds();
			creds.clear();

		if (username.length() != 0) {
			// Digest credential for any realm ("*"), with data type 0 so the password is given as
			// plain text.
			creds.add(new AuthCredInfo("Digest", "*", username, 0, password));
		}

		SipService.accCfg.getSipConfig().getProxies().clear();
		SipService.accCfg.getNatConfig().setIceEnabled(true);
		SipService.accCfg.getRegConfig().setRetryIntervalSec(Constant.SIP_SERVICE_RETRY_INTERVAL);
		// Resets the stored registration status, since the previous value belonged to the old
		// configuration.
		SipService.lastRegStatus = "";

		try {
			SipService.account.modify(SipService.accCfg);
		} catch (Exception e) {
			Timber.d("setSipConfiguration error: %s", e.getMessage());
		}
	}
}
