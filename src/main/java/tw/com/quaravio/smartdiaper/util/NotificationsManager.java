/*
 * Posts notifications for the wet-diaper reminder broadcasts and offers post and cancel for the
 * app's other alerts. onReceive drops intents that are not of type wetdiaper, drops them when
 * reminder alerts are off or the peripheral is unknown, and otherwise derives a notification ID
 * from the sensor's Bluetooth name and alarm ID. post ensures the channel exists, then shows a
 * notification whose tap opens MainActivity with the sensor's UUID.
 */
package tw.com.quaravio.smartdiaper.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.bt.PeripheralsManager;
import tw.com.quaravio.smartdiaper.data.local.model.PeripheralManager;
import tw.com.quaravio.smartdiaper.ui.main.MainActivity;

/**
 * Receives the reminder alarms that bleService schedules ("type" wetdiaper, NAME, UUID, ALARM_ID)
 * and posts them; also posts the app's other alerts. A tap opens MainActivity on that sensor.
 */
public class NotificationsManager extends BroadcastReceiver {
    static final String CHANNEL_ID = "tw.com.quaravio.smartdiaper.alerts";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The type check comes first, so other broadcasts reaching this receiver are ignored.
        if (!"wetdiaper".equals(intent.getStringExtra("type")))
            return;
        if (!SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.ReminderAlerts))
            return;
        String uuid = intent.getStringExtra("UUID");
        PeripheralManager pm = PeripheralsManager.getInstance().getItem(uuid);
        if (pm == null)
            return;
        // A missing ALARM_ID counts as 0; cancel needs the same ID to remove this notification
        // later.
        int mid = PeripheralManager.getNotificationMIDfromBTName(pm.bluetoothName, intent.getIntExtra("ALARM_ID", 0));
        post(context, mid, context.getString(R.string.wet_diaper_title),
                context.getString(R.string.reminder_text, intent.getStringExtra("NAME")), uuid);
    }

    public static void post(Context context, int id, String title, String text, String uuid) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification needs a channel; creating one with an existing ID adds no
            // second channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_HIGH));
        }
        Intent open = new Intent(context, MainActivity.class);
        open.putExtra("UUID", uuid);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the notification ID as the request code keeps one PendingIntent per notification;
        // FLAG_UPDATE_CURRENT refreshes its UUID extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_action_happy_face)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Removes the notification that post showed under this ID.
     */
    public static void cancel(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
