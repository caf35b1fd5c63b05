/*
 * Exercises push messaging in three tests. The push helper sends the messaging broadcast with an
 * "alert" extra, waits for the service start whose action is MESSAGING_EVENT, and then builds and
 * starts IformFirebaseMessagingService with that intent. The notification is found by its content
 * text; sending its content intent opens GcmAlertDialog. The cold-start test clears two static
 * flags so the tap goes through splash and login before FormsActivity receives the start as a new
 * intent. The token test calls onNewToken on another thread and waits until the stub server has
 * recorded the token for bob.
 */
package com.dalledor.apps.iform.core.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.LoginActivity;
import com.dalledor.apps.iform.core.activities.SplashActivity;
import com.dalledor.apps.iform.core.fcm.IformFirebaseMessagingService;
import com.dalledor.apps.iform.core.server.gcm.GcmAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric provides the notification, service and activity shadows these tests read.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Delivers a push as the host does: the messaging broadcast to the app's receiver, then the service
     * start that the receiver asks for.
     */
    private static void push(String alert) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Setting the package makes the broadcast explicit to this app, and the foreground flag
        // marks the receiver's work as foreground priority.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("alert", alert));
        // A one-element array lets the lambda store the intent, because captured locals must be
        // effectively final.
        Intent[] start = new Intent[1];
        StandIns.idleUntil(() -> {
            // Each call removes the next started service from the queue, so starts with other
            // actions are dropped while waiting.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && "com.google.firebase.MESSAGING_EVENT".equals(next.getAction())) {
                start[0] = next;
            }
            return start[0] != null;
        });
        // Runs onStartCommand with flags 0 and start id 1 on the captured intent, as the system
        // would after the receiver's request.
        Robolectric.buildService(IformFirebaseMessagingService.class, start[0]).create().startCommand(0, 1);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification alertNotification() {
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            // Matches on content text because other notifications may also be posted.
            if ("New record assigned".equals(shadowOf(notification).getContentText())) {
                return notification;
            }
        }
        // Returns null while the alert is not yet posted, so callers wait on this.
        return null;
    }

    @Test
    public void alertMessageShowsNotificationThatOpensTheAlertDialog() throws Exception {
        StandIns.signIn("alice", "alice-pass");
        push("New record assigned");
        StandIns.idleUntil(() -> alertNotification() != null);

        Notification notification = alertNotification();
        // Sends the notification's PendingIntent; the next started activity must be the alert
        // dialog.
        notification.contentIntent.send();
        GcmAlertDialog dialog = (GcmAlertDialog) StandIns.nextActivity();
        assertEquals("New record assigned",
                ((TextView) dialog.findViewById(R.id.dialog_notification_message)).getText().toString());
        dialog.findViewById(R.id.dialog_notification_done).performClick();
        // The done button finishes the dialog.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void messageTappedWhileTheAppIsNotRunningShowsOnTheFormsScreen() throws Exception {
        StandIns.signIn("alice", "alice-pass");
        // A new process: the sign-in stays in the preferences, nothing of the app has run yet.
        ReflectionHelpers.setStaticField(FormsActivity.class, "sActive", false);
        ReflectionHelpers.setStaticField(SplashActivity.class, "sIsInitialized", false);
        // The app is started before the push, so the push lands on a running process without any
        // screen open.
        StandIns.startApp();
        push("New record assigned");
        StandIns.idleUntil(() -> alertNotification() != null);

        Application app = RuntimeEnvironment.getApplication();
        alertNotification().contentIntent.send();
        // The activity started by the notification is built as FormsActivity and set up through
        // create, start and resume.
        ActivityController<FormsActivity> forms = Robolectric.buildActivity(FormsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // The forms screen sends the user on to splash and then login.
        assertTrue(StandIns.nextActivity() instanceof SplashActivity);
        assertTrue(StandIns.nextActivity() instanceof LoginActivity);
        // The login starts the forms screen; Android hands a start of a singleTask screen to the one in the task.
        Intent loginStart = shadowOf(app).getNextStartedActivity();
        // Skips started intents without a component until the explicit start of the forms screen.
        while (loginStart.getComponent() == null) {
            loginStart = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(FormsActivity.class.getName(), loginStart.getComponent().getClassName());
        // The manifest must declare the forms screen singleTask, which is why the start is handed
        // to the existing instance.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                app.getPackageManager().getActivityInfo(loginStart.getComponent(), 0).launchMode);
        // Delivers the login's start to the existing forms instance, which then opens the alert
        // dialog.
        forms.newIntent(loginStart);
        GcmAlertDialog dialog = (GcmAlertDialog) StandIns.nextActivity();
        assertEquals("New record assigned",
                ((TextView) dialog.findViewById(R.id.dialog_notification_message)).getText().toString());
    }

    @Test
    public void newTokenReachesTheServer() throws Exception {
        StubServer server = StandIns.startServer();
        StandIns.signIn("bob", "bob-pass");
        IformFirebaseMessagingService service = Robolectric.buildService(IformFirebaseMessagingService.class).create().get();
        // onNewToken runs on its own thread while the main thread idles until the server has
        // recorded the token.
        new Thread(() -> service.onNewToken("token-from-host")).start();
        // The server's token map is keyed by user name.
        StandIns.idleUntil(() -> "token-from-host".equals(server.fcmTokens().get("bob")));
    }
}
