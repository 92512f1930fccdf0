/*
 * Turns each incoming push message into a system notification that opens HomeActivity, with the
 * message's data pairs copied into the launch intent as string extras. All of onMessageReceived
 * sits in one try block. A failure, such as a message with no notification part where
 * getNotification returns null, is therefore logged rather than thrown. onNewToken only logs the
 * new token, and only when debug flags are on.
 */
package com.valreVel.cloudPlayer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.valreVel.androidPlayerPro.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import unnamed.DebugFlags;
import androidx.core.app.NotificationCompat;

public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            RemoteMessage.Notification notification = remoteMessage.getNotification();

            Intent intent = new Intent(this, HomeActivity.class);
            // If HomeActivity is already in the task, CLEAR_TOP closes the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Map<String, String> data = remoteMessage.getData();
            if (data != null) {
                for (String key : data.keySet()) {
                    intent.putExtra(key, data.get(key));
                }
            }

            // Every message uses request code 0, so FLAG_UPDATE_CURRENT overwrites the extras of a
            // pending intent still held by an earlier notification; ONE_SHOT lets it fire only
            // once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // On Android 8 and later the notification appears only if a channel with the id
            // "general" exists.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "general")
                    .setSmallIcon(R.drawable.notify_audioplayerservice)
                    .setContentTitle(notification.getTitle())
                    .setContentText(notification.getBody())
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent);


            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // A fixed id makes each new message replace the previous notification rather than add
            // another.
            notificationManager.notify(926845860, notificationBuilder.build());
        }catch(Exception e){
            Log.e("MessagingService", "message error", e);
        }
    }

    @Override
    public void onNewToken(String s) {
        if (DebugFlags.isDebugEnabled(getApplicationContext())) {
            Log.d("MessagingService", "token: " + s);
        }
    }
}
