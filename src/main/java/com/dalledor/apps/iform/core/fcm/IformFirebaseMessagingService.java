/*
 * Receives Firebase Cloud Messaging pushes and turns any data payload into a system notification.
 * If FormsActivity is active, tapping it opens GcmAlertDialog in a new task; otherwise it starts
 * FormsActivity with the alert text. The service also keeps the messaging token in the
 * "AppPreferences" shared preferences: onNewToken sends the token to the server and stores it, and
 * getCachedToken returns the stored value or starts an asynchronous fetch when none is stored.
 * sendNotification creates the channel on Android O and later and always posts under id 0, so each
 * new message replaces the previous notification.
 */
package com.dalledor.apps.iform.core.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.server.gcm.GcmAlertDialog;

public class IformFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Intent intent;
        // Messages without a data payload produce no notification. Only the "alert" data value is
        // used, and it is null when that key is absent.
        if (remoteMessage.getData().size() > 0) {
            if (FormsActivity.isActive()) {
                intent = new Intent(this, GcmAlertDialog.class);
                // Starting an activity from a non-activity context requires the NEW_TASK flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("alert", remoteMessage.getData().get("alert"));
            }
            else {
                intent = new Intent(this, FormsActivity.class);
                intent.putExtra("Notification", remoteMessage.getData().get("alert"));
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            }
            sendNotification(intent, remoteMessage.getData().get("alert"));
        }
    }

    /**
     * Returns the stored token at once, or "" when none is stored yet. In that case the token is
     * requested asynchronously, and on success it is handed to ServerProxy and written to
     * preferences, so only a later call sees it. A failed request is only logged by the completion
     * listener.
     */
    public static String getCachedToken(final Context context) {
        String token = getTokenFromSharedPrefs(context);
        if (token.equals("")) {
            FirebaseInstanceId.getInstance()
                    .getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w("FCMService", "getInstance failed", task.getException());
                                return;
                            }
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String token = instanceIdResult.getToken();
                            ServerProxy.getInstance().setDeviceGcmRegistrationId(token);
                            writeTokenToSharedPrefs(context, token);
                        }
                    });
        }
        return token;
    }

    private static String getTokenFromSharedPrefs(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("AppPreferences",
                Context.MODE_PRIVATE);
        // The key comes from a string resource, and the default "" is what getCachedToken treats
        // as having no token.
        return sharedPreferences.getString(context
                .getResources()
                .getString(R.string.key_messaging_token), "");
    }

    private static void writeTokenToSharedPrefs(final Context context, String token) {
        context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                .edit()
                .putString(context.getResources().getString(R.string.key_messaging_token),
                        token)
                .apply();
    }

    @Override
    public void onNewToken(String s) {
        // Runs when Firebase issues a new token. The token is pushed to the server and then
        // cached, so getCachedToken can return it without a fetch.
        super.onNewToken(s);
        ServerProxy.getInstance().sendFcmTokenToServer(s);
        writeTokenToSharedPrefs(this, s);
    }

    private void sendNotification(Intent intent, String messageBody) {
        // Request code 0 with UPDATE_CURRENT means an existing pending intent for the same target
        // has its extras replaced by the newest alert. ONE_SHOT lets it fire only once, and
        // IMMUTABLE stops the receiver from altering it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        String channelId = "assigned_record_notification_channel";
        Uri netTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(getString(R.string.notice))
                        .setSmallIcon(R.drawable.icon)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(netTone)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 on. Creating an existing channel again on
        // later messages leaves it in place.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel newAssignedRecordChannel = new NotificationChannel(
                    channelId, getString(R.string.new_assigned_record_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            newAssignedRecordChannel.setDescription(getString(R.string.new_assigned_record_channel_description));
            notificationManager.createNotificationChannel(newAssignedRecordChannel);
        }

        notificationManager.notify(0, notificationBuilder.build());
    }
}
