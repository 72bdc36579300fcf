/*
 * Covers app starts against ActionServer: the first start creates a user, saves its credential to
 * pjsua2.json and sends the device data, then runs onboarding and the terms, and later starts
 * reuse the saved account. Other tests rewrite the config with a wrong password or an older
 * layout, clear the device id, or stop the server, then check how the next start behaves. The
 * static helpers read the saved credential, the login and the transport, and CloseAppTest uses
 * them too.
 */
package pl.rs.sip.softphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_ssl_method;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import pl.rs.sip.softphone.onboarding.InfoActivity;
import pl.rs.sip.softphone.onboarding.OnboardingActivity;
import pl.rs.sip.softphone.service.SipService;
import pl.rs.sip.softphone.service.SipServiceBroker;
import stubs.ActionServer;
import stubs.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start through create_user, onboarding and terms; later starts. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    static File conf() {
        // pjsua2.json in the app's files directory, where the account is saved.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "pjsua2.json");
    }

    /** The first credential saved in pjsua2.json. */
    static JSONObject savedCred() throws Exception {
        // Walks accounts[0].AccountConfig.AccountSipConfig.authCreds[0]; throws JSONException if
        // any of these is missing.
        JSONObject acc = new JSONObject(new String(Files.readAllBytes(conf().toPath()), StandardCharsets.UTF_8))
                .getJSONArray("accounts").getJSONObject(0).getJSONObject("AccountConfig");
        return acc.getJSONObject("AccountSipConfig").getJSONArray("authCreds").getJSONObject(0);
    }

    static String login() {
        // Username of the service's first credential; throws IndexOutOfBoundsException when it
        // holds none.
        return SipService.getUserCredentials().get(0).getUsername();
    }

    /** A new process on the same device data, started from the launcher. */
    static void nextStart() throws Exception {
        // Same steps as a first start; what differs is the data left on disk by the previous run.
        Host.boot(true);
        Host.launch();
        Host.later(700);
    }

    /** The TLS transport of this start: port 33222, the copied CA list, TLS 1.2. */
    static void assertTransport() {
        TransportConfig tp = SipServiceBroker.sipTpConfig;
        assertEquals(33222, tp.getPort());
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ca.crt").getPath(), tp.getTlsConfig().getCaListFile());
        assertEquals(pjsip_ssl_method.PJSIP_TLSV1_2_METHOD, tp.getTlsConfig().getMethod());
    }

    @Test
    public void firstStartCreatesTheUserThenOnboardingSwipedOutAndTermsAgreed_laterStartKeepsIt() throws Exception {
        ActionServer server = ActionServer.start();
        Host.boot(true);
        Host.launch();
        Host.later(700);

        String login = login();
        assertEquals(login, savedCred().getString("username"));
        assertEquals(SipService.getUserCredentials().get(0).getData(), savedCred().getString("data"));
        // The server received three device values for this login, the last of them empty in this
        // setup.
        assertArrayEquals(new String[]{"9774d56d682e549c", "356938035643809", ""}, server.phoneData(login));

        OnboardingActivity onboarding = Host.current(OnboardingActivity.class);
        CustomViewPager pager = onboarding.findViewById(R.id.container);
        assertEquals(3, pager.getAdapter().getCount());
        // Jumps to the last page without animation, then a leftward swipe from x 250 to 50 past
        // that page closes onboarding.
        pager.setCurrentItem(2, false);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100, 0));
        Host.settle();
        assertTrue(onboarding.isFinishing());

        assertNotNull(Host.current(InfoActivity.class));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the terms dialog accepts them, and acceptance is kept as
        // rules_accepted in the pref file.
        Host.settle();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE)
                .getBoolean("rules_accepted", false));

        // Second start: validate_user accepts the saved account; no new user, no onboarding.
        nextStart();
        assertNotNull(MainActivity.activity);
        assertNull(Host.current(OnboardingActivity.class));
        // The same login as before the restart shows the saved account was reused.
        assertEquals(login, login());
        assertTrue(SipService.isConnected);
        assertTransport();
    }

    @Test
    public void finishButtonOpensTheTerms_aWrongSavedPasswordMakesTheAppCreateANewUser() throws Exception {
        Host.boot(true);
        Host.launch();
        Host.later(700);
        OnboardingActivity onboarding = Host.current(OnboardingActivity.class);
        ViewGroup layout = (ViewGroup) onboarding.findViewById(R.id.container).getParent();
        // The view after the pager in its parent closes onboarding without swiping.
        layout.getChildAt(1).performClick();
        Host.settle();
        assertTrue(onboarding.isFinishing());
        assertNotNull(Host.current(InfoActivity.class));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        String login = login();
        String text = new String(Files.readAllBytes(conf().toPath()), StandardCharsets.UTF_8);
        // Replaces the saved password in the raw text so the next start's validation fails.
        Files.write(conf().toPath(), text.replace(savedCred().getString("data"), "zlehaslo123").getBytes(StandardCharsets.UTF_8));

        nextStart();
        // A new login, written back to the config, and onboarding shown again: the failed
        // validation leads to a fresh first start.
        assertNotEquals(login, login());
        assertEquals(login(), savedCred().getString("username"));
        assertNotNull(Host.current(OnboardingActivity.class));
    }

    @Test
    public void oldFormatConfigIsConvertedKeepingLoginAndPassword() throws Exception {
        Host.boot(true);
        Host.firstStart();
        String login = login();
        String password = SipService.getUserCredentials().get(0).getData();
        // A config in the older layout: an Endpoint block with a userAgent, and an account on
        // another registrar host with no transport settings.
        String old = "{\"Endpoint\": {\"UaConfig\": {\"userAgent\": \"Pjsua2 Android 2.4.5\"}},"
                + " \"accounts\": [{\"AccountConfig\": {\"idUri\": \"sip:" + login + "@old.example\","
                + " \"AccountSipConfig\": {\"authCreds\": [{\"scheme\": \"digest\", \"realm\": \"*\","
                + " \"username\": \"" + login + "\", \"dataType\": 0, \"data\": \"" + password + "\"}]}}}]}";
        Files.write(conf().toPath(), old.getBytes(StandardCharsets.UTF_8));

        nextStart();
        String text = new String(Files.readAllBytes(conf().toPath()), StandardCharsets.UTF_8);
        // After conversion the old userAgent is gone, login and password are carried over, and the
        // registrar and transport have the current values.
        assertFalse(text.contains("Pjsua2 Android 2.4.5"));
        assertEquals(login, savedCred().getString("username"));
        assertEquals(password, savedCred().getString("data"));
        assertEquals("sip:sip.provider.example:6062;transport=tls", SipService.accCfg.getRegConfig().getRegistrarUri());
        assertTransport();
        assertEquals(login, login());
        assertTrue(SipService.isConnected);
    }

    @Test
    public void deviceWithoutTelephony_registersItsDataWithAnEmptyLine() throws Exception {
        Host.boot(true);
        // A null device id stands for a device without telephony; its slot is then sent as an
        // empty string.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        Host.firstStart();
        assertArrayEquals(new String[]{"9774d56d682e549c", "", ""}, ActionServer.start().phoneData(login()));
    }

    @Test
    public void serviceUnreachable_firstStartSavesNothing_laterStartShowsTheNoConnectionToast() throws Exception {
        ActionServer server = ActionServer.start();
        // Stopped before the boot so create_user cannot be reached; the finally block restarts it
        // for later tests.
        server.stop();
        try {
            Host.boot(true);
            Host.launch();
            Host.later(700);
            assertNotNull(MainActivity.activity);
            assertNull(Host.current(OnboardingActivity.class));
            assertEquals(0, SipService.getUserCredentials().size());
            assertFalse(conf().exists());
            assertFalse(SipService.isConnected);
            NavigationView drawer = MainActivity.activity.findViewById(R.id.nav_view);
            // Another drawer item still works without an account and shows a zero balance.
            drawer.getMenu().performIdentifierAction(R.id.nav_send_sms, 0);
            Host.settle();
            TextView balance = MainActivity.activity.findViewById(R.id.tvAccountBalance);
            assertEquals("0.00 zł", balance.getText().toString());

            // Restarting lets a first start save an account; the server is then stopped again to
            // test a later start without it.
            server.restart();
            Host.boot(true);
            Host.firstStart();
            String login = login();
            server.stop();

            nextStart();
            assertEquals(MainActivity.activity.getString(R.string.main_activity_no_connection_to_server),
                    ShadowToast.getTextOfLatestToast());
            assertNull(Host.current(OnboardingActivity.class));
            assertEquals(login, login());
        } finally {
            server.restart();
        }
    }
}
