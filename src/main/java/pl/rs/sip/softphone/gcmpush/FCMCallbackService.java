/*
 * Turns Firebase Cloud Messaging events into app actions: a data message with a "text" entry shows
 * a waiting-event notification titled from the message's notification part, and each new token is
 * passed to FCMManager.
 */
package pl.rs.sip.softphone.gcmpush;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import timber.log.Timber;

import pl.rs.sip.softphone.notifications.RsNotificationManager;

public class FCMCallbackService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Timber.d("onMessageReceived %s", remoteMessage.getData());
        // Messages without a "text" entry are only logged and show nothing.
        if (remoteMessage != null && remoteMessage.getData() != null && remoteMessage.getData().containsKey("text")) {
            RsNotificationManager.showEventWaitingNotification(getBaseContext(), remoteMessage.getNotification().getTitle(), remoteMessage.getData().get("text"));
        }
    }
    @Override
    public void onNewToken(String s) {
        FCMManager.saveFcmToken(this, s);
    }
}
