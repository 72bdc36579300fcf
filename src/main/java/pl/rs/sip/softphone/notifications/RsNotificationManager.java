/*
 * Posts and clears the app's status-bar notifications and plays a short alert for new messages. On
 * Android O and later, each show method first creates the channel it needs, then posts under a
 * fixed id, so a repeat replaces the earlier notification instead of adding another. There are two
 * channels, pl.rs.notification at no importance and 2nr at high importance, and all three show
 * methods post to 2nr. signalIM works apart from the notifications: it reads the ringer mode, then
 * plays the default notification sound and vibrates, keeping one Vibrator in a static field.
 */
package pl.rs.sip.softphone.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import pl.rs.sip.softphone.MainActivity;
import pl.rs.sip.softphone.R;

public class RsNotificationManager {

    private static final String TAG = "McsNotificationManager";
    /**
     * These ids are fixed; cancel and notify must use the same one, and reusing an id replaces
     * whatever it showed.
     */
    public static final int NOTIFY_IM_ID = 1398;
    public static final int NOTIFY_CALL_IN_PROGRESS_ID = 1399;
    public static final int EVENTWAITING_ID = 1401;
    /**
     * Used both as the id and as the visible name of the high-importance channel.
     */
    public static final String channelName = "2nr";
    public static final String NOTIFICATION_CHANNEL_ID = "pl.rs.notification";

    /**
     * Fetched on the first signalIM and reused afterwards.
     */
    private static Vibrator vibrator;
    private static final long IM_NOTIFY_DURATION = 1000;

    /**
     * Registers the no-importance channel as a side step, then removes the call notification by
     * its id; cancelling an id that is not shown does nothing.
     */
    public static void cancelCallInProgressNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not change its importance, so these
        // repeated calls only matter the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.cancel(NOTIFY_CALL_IN_PROGRESS_ID);
    }

    public static void showCallInProgressNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The shared channel is IMPORTANCE_NONE, which shows nothing, so this goes to the 2nr
            // channel that showIMNotification uses, at its high importance.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelName, channelName, importance);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The tap target is the caller's own class, and CLEAR_TOP with SINGLE_TOP reuses an
        // instance already at the top instead of stacking a new one.
        Intent notificationIntent = new Intent(context, context.getClass());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelName);
        builder.setContentTitle("Trwa połączenie... ");
        builder.setContentText("Kliknij by przywrócić do rozmowy");
        builder.setContentIntent(contentIntent);
        // Not ongoing, so the user can swipe it away; otherwise it stays until
        // cancelCallInProgressNotification removes it.
        builder.setOngoing(false);
        // Below Lollipop the launcher icon is used as the small icon instead of the status-bar
        // icon.
        builder.setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_launcher : R.mipmap.ic_stat_2nr);
        notificationManager.notify(NOTIFY_CALL_IN_PROGRESS_ID, builder.build());
    }

    /**
     * Shows a caller-supplied title and text with the default notification sound; the notification
     * is auto-cancelled on tap and opens MainActivity.
     */
    public static void showEventWaitingNotification(Context context, String title, String text) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The shared channel is IMPORTANCE_NONE, which shows nothing, so this goes to the 2nr
            // channel that showIMNotification uses, at its high importance.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelName, channelName, importance);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelName);
        builder.setContentTitle(title);
        builder.setContentText(text);
        // Sets light on and off times of 1 ms each; on Android O and later the channel's settings
        // govern sound and lights instead.
        builder.setLights(Color.BLUE, 1, 1);
        builder.setSound(sound);
        builder.setAutoCancel(true);
        builder.setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_launcher : R.mipmap.ic_stat_2nr);
        // Gives the intent the same action and category as a launcher start of MainActivity.
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching PendingIntent is reused and its
        // extras replaced rather than duplicated.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        notificationManager.notify(EVENTWAITING_ID, builder.build());
    }
    /**
     * Posts a fixed unread-message notice; its text and id never change, so several messages leave
     * a single notification.
     */
    public static void showIMNotification(Context context) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The builder starts on the no-importance channel and is moved to 2nr below on Android O
        // and later; earlier versions ignore channel ids.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText("Masz nieodczytaną wiadomość");
        builder.setAutoCancel(true);
        builder.setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_launcher : R.mipmap.ic_stat_2nr);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelName, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(channelName);
        }
        notificationManager.notify(NOTIFY_IM_ID, builder.build());
    }

    /**
     * Alerts for a new message according to the ringer mode: silent does nothing, vibrate only
     * vibrates, and normal plays the default notification sound and also vibrates. Vibration lasts
     * IM_NOTIFY_DURATION.
     */
    public static void signalIM(Context context) {
        try{
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
            if(vibrator==null)
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getRingerMode();
            switch (mode) {
                case AudioManager.RINGER_MODE_VIBRATE:
                    vibrator.vibrate(IM_NOTIFY_DURATION);
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    ringtone.play();
                    vibrator.vibrate(IM_NOTIFY_DURATION);
                    break;
            }
        }catch (Exception exception){
            // Any failure, such as a null system service or a missing ringtone, is printed and the
            // alert is skipped.
            exception.printStackTrace();
        }
    }
}
