/*
 * Robolectric test of FCMCallbackService. It checks that a push message posts the event
 * notification only once it has both a title and text, and that the notification opens
 * MainActivity on a channel that is not switched off. It also checks that a new token is saved in
 * the "pref" preferences with a changed flag and reaches the stub server only on the next start.
 */
package pl.rs.sip.softphone;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.rs.sip.softphone.gcmpush.FCMCallbackService;
import pl.rs.sip.softphone.notifications.RsNotificationManager;
import stubs.ActionServer;
import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push message posts the event notification; a new token is kept and sent. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushWithTitleAndTextPostsTheEventNotification_newTokenIsSentOnTheNextStart() throws Exception {
        ActionServer server = ActionServer.start();
        Host.boot(true);
        Host.firstStart();
        String login = FirstStartTest.login();
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        FCMCallbackService fcm = Robolectric.setupService(FCMCallbackService.class);

        Bundle push = new Bundle();
        // The push carries a title but no text yet.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.notification.title", "Poczta głosowa");
        fcm.onMessageReceived(new RemoteMessage(push));
        // A title alone posts no notification.
        assertNull(shadowOf(nm).getNotification(RsNotificationManager.EVENTWAITING_ID));

        // The same bundle is reused, so the second message carries both the title and the text.
        push.putString("text", "Masz nową wiadomość głosową");
        fcm.onMessageReceived(new RemoteMessage(push));
        Notification n = shadowOf(nm).getNotification(RsNotificationManager.EVENTWAITING_ID);
        assertEquals("Poczta głosowa", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Masz nową wiadomość głosową", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, nm.getNotificationChannel(n.getChannelId()).getImportance());

        fcm.onNewToken("token-abc-123");
        SharedPreferences pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
        assertEquals("token-abc-123", pref.getString("fcm_token", null));
        assertTrue(pref.getBoolean("fcm_token_changed", false));
        // The new token is only stored locally; the server does not get it right away.
        assertNull(server.token(login));

        FirstStartTest.nextStart();
        // The next start sends the stored token, and the stub server now has it for this login.
        assertEquals("token-abc-123", server.token(login));
    }
}
