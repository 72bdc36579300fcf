/*
 * Checks the launcher path. After Host.boot(true), the splash screen copies ca.crt into the files
 * directory and then hands over to MainActivity with its three tabs and version line, while
 * SipService runs in the foreground with the SIP library running and connected. After
 * Host.boot(false) and four refused permission requests, the splash finishes with one toast per
 * permission, no MainActivity and no certificate.
 */
package pl.rs.sip.softphone;

import android.app.Activity;
import android.app.Service;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsua_state;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import pl.rs.sip.softphone.model.RsEndpoint;
import pl.rs.sip.softphone.service.SipService;
import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainScreenWithThreeTabsAndStartsTheSipService() throws Exception {
        Host.boot(true);
        Activity splash = Host.launch().get();
        assertTrue(splash instanceof SplashScreen);
        // The certificate is already in place right after launch, before the 700 ms that lead to
        // MainActivity.
        assertTrue(new File(splash.getFilesDir(), "ca.crt").exists());
        Host.later(700);

        MainActivity main = MainActivity.activity;
        assertNotNull(main);
        TabLayout tabs = main.getTabLayout();
        assertEquals(3, tabs.getTabCount());
        assertEquals(main.getString(R.string.main_activity_tab_get_number), tabs.getTabAt(0).getText());
        assertEquals(main.getString(R.string.main_activity_tab_messages), tabs.getTabAt(1).getText());
        assertEquals(main.getString(R.string.main_activity_tab_request_contact), tabs.getTabAt(2).getText());
        assertEquals(main.getString(R.string.string_version) + " 1.0.42", ((TextView) main.findViewById(R.id.tvVersion)).getText().toString());

        // The service instance comes from Host's registry; a last foreground notification shows it
        // was started in the foreground.
        Service service = Host.services.get(SipService.class).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(pjsua_state.PJSUA_STATE_RUNNING, RsEndpoint.ep.libGetState());
        assertTrue(SipService.isConnected);
        // With nothing received yet, the new-notifications badge on the Messages tab is hidden.
        assertEquals(View.GONE, tabs.getTabAt(1).getCustomView().findViewById(R.id.new_notifications).getVisibility());
    }

    @Test
    public void refusedPermissionsCloseTheSplashWithAToastEach() throws Exception {
        Host.boot(false);
        Activity splash = Host.launch().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(4, request.requestedPermissions.length);
        for (String permission : request.requestedPermissions) {
            // refused once, without "don't ask again"
            shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        // Each -1 is PackageManager.PERMISSION_DENIED, one for each requested permission.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1, -1, -1});
        Host.later(700);

        assertTrue(splash.isFinishing());
        // One toast appears per refused permission; only the disk-access toast is checked by its
        // text.
        assertEquals(4, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(splash.getString(R.string.priv_no_disk_access)));
        assertNull(MainActivity.activity);
        assertFalse(new File(splash.getFilesDir(), "ca.crt").exists());
    }
}
