/*
 * Checks how a registration result reaches the user: after a first start, the status line, the
 * connection flag and the main screen's icon show success. ConfigActivity, opened from the drawer,
 * repeats that status in its connected colour and shows the stored registrar, login and password.
 * Leaving ConfigActivity by Up must not rewrite the config file. A second boot, with the stub
 * registrar answering 403, must turn the same places into the refused state, with the reason
 * appended.
 */
package pl.rs.sip.softphone;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipNetwork;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import pl.rs.sip.softphone.service.SipService;
import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The registration result on the main screen and in ConfigActivity (drawer). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Compares drawables by the resource id they were inflated from, so the green and red status
     * frames can be told apart without comparing bitmaps.
     */
    static int icon(MainActivity main) {
        return shadowOf(((ImageView) main.findViewById(R.id.connection_status)).getDrawable()).getCreatedFromResId();
    }

    /** Opens ConfigActivity from the drawer. */
    static ConfigActivity openConfig(MainActivity main) throws Exception {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the activity's drawer handler directly with the config item, which is the same
        // entry a tap on that item reaches.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_config));
        Host.settle();
        return Host.current(ConfigActivity.class);
    }

    static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void registeredAccountShowsGreenAndConfigScreenShowsItsData_refusedShowsRed() throws Exception {
        Host.boot(true);
        MainActivity main = Host.firstStart();
        String login = FirstStartTest.login();
        String password = SipService.getUserCredentials().get(0).getData();
        assertEquals(main.getString(R.string.reg_text) + " " + main.getString(R.string.reg_success), SipService.lastRegStatus);
        assertTrue(SipService.isConnected);
        assertEquals(R.drawable.radio_green_frame_1, icon(main));

        ConfigActivity config = openConfig(main);
        assertEquals(SipService.lastRegStatus, text(config, R.id.textViewInfo));
        assertEquals(ContextCompat.getColor(config, R.color.config_activity_connected),
                ((EditText) config.findViewById(R.id.textViewInfo)).getCurrentTextColor());
        assertEquals("sip.provider.example:6062", text(config, R.id.editTextRegistrar));
        assertEquals(login, text(config, R.id.editTextUsername));
        assertEquals(password, text(config, R.id.editTextPassword));

        // Back: the result (Constant.SAVE_CONFIG, not OK) reaches MainActivity, which saves nothing.
        FirstStartTest.conf().delete();
        // Up finishes the screen; because the config file was deleted just before, its absence
        // after settling shows the returned result saved nothing.
        config.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(config.isFinishing());
        Host.settle();
        assertFalse(FirstStartTest.conf().exists());

        // The next start finds the registrar refusing the account.
        SipService.app.saveConfig();
        // saveConfig rewrites the file deleted above, so this boot finds the same account, as the
        // login check further down confirms.
        Host.boot(true);
        // Set between boot and launch so that this start meets a 403 answer; the expected status
        // has the reason 'Forbidden' glued to reg_unsuccess without a space.
        SipNetwork.registrarStatus = 403;
        Host.launch();
        // Advances 700 ms, the same wait StartTest uses before MainActivity appears, and the new
        // activity is then read from its static field.
        Host.later(700);
        main = MainActivity.activity;
        assertEquals(main.getString(R.string.reg_text) + " " + main.getString(R.string.reg_unsuccess) + "Forbidden",
                SipService.lastRegStatus);
        assertFalse(SipService.isConnected);
        assertEquals(R.drawable.radio_red_frame_1, icon(main));
        config = openConfig(main);
        assertEquals(SipService.lastRegStatus, text(config, R.id.textViewInfo));
        assertEquals(ContextCompat.getColor(config, R.color.config_activity_disconnected),
                ((EditText) config.findViewById(R.id.textViewInfo)).getCurrentTextColor());
        assertEquals(login, text(config, R.id.editTextUsername));
    }
}
