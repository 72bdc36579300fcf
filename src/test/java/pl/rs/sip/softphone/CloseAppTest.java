/*
 * Checks both ways the app closes itself: refusing the terms at the first start, and the drawer's
 * close item. Each path deletes pjsua2.json beforehand, then assertClosed checks that the config
 * was written again with the current login, that SipService.app is cleared, that the service
 * stopped itself and that the process was killed. After a refusal rules_accepted stays false, so
 * the next boot creates a new user and asks again.
 */
package pl.rs.sip.softphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import pl.rs.sip.softphone.onboarding.InfoActivity;
import pl.rs.sip.softphone.onboarding.OnboardingActivity;
import pl.rs.sip.softphone.service.SipService;
import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Refusing the terms and the drawer's close item end the app; its config is saved. */
@RunWith(RobolectricTestRunner.class)
public class CloseAppTest {

    /** The service saved the config (removed beforehand) and ended, and the process was killed. */
    static void assertClosed(SipService service, String login) throws Exception {
        // The config was deleted before closing, so this username can only come from a save done
        // while closing.
        assertEquals(login, FirstStartTest.savedCred().getString("username"));
        assertNull(SipService.app);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void refusingTheTermsClosesTheApp_nextStartAsksAgainAndTheDrawerItemCloses() throws Exception {
        Host.boot(true);
        Host.launch();
        Host.later(700);
        // onFinish(null) ends onboarding directly so the terms screen and its dialog appear.
        Host.current(OnboardingActivity.class).onFinish(null);
        Host.settle();
        InfoActivity info = Host.current(InfoActivity.class);
        MainActivity main = MainActivity.activity;
        // The running service is taken before closing, since SipService.app is cleared afterwards.
        SipService service = (SipService) Host.services.get(SipService.class).get();
        String login = FirstStartTest.login();
        FirstStartTest.conf().delete();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertTrue(info.isFinishing());
        assertTrue(main.isFinishing());
        assertClosed(service, login);
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE)
                .getBoolean("rules_accepted", false));

        // Terms not accepted: the next start makes a new user and shows onboarding and terms again.
        ShadowProcess.clearKilledProcesses();
        // The earlier kill record was cleared just above, so the second assertClosed can only pass
        // on a new kill.
        Host.boot(true);
        main = Host.firstStart();
        assertNotEquals(login, FirstStartTest.login());
        login = FirstStartTest.login();
        service = (SipService) Host.services.get(SipService.class).get();
        FirstStartTest.conf().delete();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Goes through the activity's item listener, as a tap on the drawer item would.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_close_app));
        Host.settle();
        assertTrue(main.isFinishing());
        assertClosed(service, login);
    }
}
