package pl.rs.sip.softphone.gcmpush;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.u;

import i.a.a_2;

import pl.rs.sip.softphone.notifications.RsNotificationManager;

public class FCMCallbackService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(u remoteMessage) {
        a_2.a("onMessageReceived %s", remoteMessage.getData());
        if (remoteMessage != null && remoteMessage.getData() != null && remoteMessage.getData().containsKey("text")) {
            RsNotificationManager.showEventWaitingNotification(getBaseContext(), remoteMessage.b().b(), ((String) remoteMessage.getData().get("text")).toString());
        }
    }
    @Override
    public void onNewToken(String s) {
        FCMManager.saveFcmToken(this, s);
    }
}
