// Stand-in for Firebase Cloud Messaging's service (Firebase is not served here): the service that
// is handed each push and each new token. As the SDK does, a push with a notification part that
// arrives while the app is in the background is shown as a notification (opening the app with the
// push's data) instead of reaching onMessageReceived.
package com.google.firebase.messaging;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Map;

public class FirebaseMessagingService extends Service {
    private static final String CHANNEL = "fcm_fallback_notification_channel";
    private static int shown;

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    /** The platform starts the service with each push (or a new token) as the intent. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
            return;
        }
        RemoteMessage message = new RemoteMessage(intent.getExtras());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(process);
        if (message.getNotification() == null
                || process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            onMessageReceived(message);
        } else {
            showNotification(message);
        }
    }

    private void showNotification(RemoteMessage message) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Misc", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            open.putExtra(entry.getKey(), entry.getValue());
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, ++shown, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Title and body go as sent, with the app's icon; Firebase puts the app's label in for a
        // missing title and can take the icon from manifest metadata.
        manager.notify(shown, new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(message.getNotification().getTitle())
                .setContentText(message.getNotification().getBody())
                .setSmallIcon(getApplicationInfo().icon)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
