/*
 * Checks push notifications. pushNotification sends the phone's registration to the cloud process
 * started from stubs/DeviceCloud.java, and that process echoes the stored fields back in its
 * reply. FCM.onMessageReceived is fed data and notification messages, and the test reads what it
 * posted from the shadow NotificationManager. onNewToken is checked through the log.
 */
package it.fennerel.innovapp20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import it.fennerel.innovapp20.logic.FCM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Push notifications: the registration the page asks for, and the messages and tokens that FCM hands in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static String registration(MainWebViewActivity activity, boolean active) throws Exception {
        // devices is a JSON string inside the JSON argument, mapping UID1 to the name Kitchen.
        activity.pushNotification("{\"active\":" + active + ",\"devices\":\"{\\\"UID1\\\":\\\"Kitchen\\\"}\","
                + "\"url\":\"http://127.0.0.1:18042/api/v/1/push\"}");
        // The cloud's reply holds the registration fields as it stored them, so the assertions
        // below read the values that were actually sent.
        return Launch.event(activity, 15, "registration");
    }

    @Test
    public void pushNotificationRegistersThePhoneAndUnregistersIt() throws Exception {
        Process stub = DeviceJobsTest.stub(DeviceJobsTest.CLOUD);
        try {
            MainWebViewActivity activity = Robolectric.buildActivity(MainWebViewActivity.class).setup().get();
            // Setting the language through labels first is what makes the registration carry
            // language it.
            activity.labels("{\"language\":\"it\"}");
            String on = registration(activity, true);
            String token = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("fcmToken", "");
            // The token saved under fcmToken must be non-empty and must be sent as
            // notification_id.
            assertTrue(on, !token.isEmpty() && on.contains("\"notification_id\":\"" + token + "\""));
            // The devices map arrives with each name replaced by its UID, and active true is sent
            // as enabled 1.
            for (String field : new String[]{"\"devices\":\"{\\\"UID1\\\":\\\"UID1\\\"}\"", "\"device_type\":\"Android\"",
                    "\"version\":\"2.1.5\"", "\"language\":\"it\"", "\"enabled\":\"1\"", "\"phone_id\":\""})
                assertTrue(field, on.contains(field));
            String off = registration(activity, false);
            assertTrue(off, off.contains("\"enabled\":\"0\""));
        } finally {
            // Stopped in finally, so a failed assertion still frees the cloud port for other
            // tests.
            stub.destroy();
            stub.waitFor();
        }
    }

    private static Notification shown(RemoteMessage message) {
        // Each call builds a fresh service and returns the first posted notification, or null when
        // none was posted.
        FCM fcm = Robolectric.buildService(FCM.class).create().get();
        fcm.onMessageReceived(message);
        NotificationManager manager = (NotificationManager) fcm.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        return notifications.isEmpty() ? null : notifications.get(0);
    }

    @Test
    public void aDataMessageIsShownAndOpensTheApp() {
        Notification notification = shown(new RemoteMessage.Builder("app").addData("title", "Boiler").addData("message", "Alarm").build());
        // Shown on the default channel with the app's icon, and tapping it opens
        // MainWebViewActivity.
        assertEquals("default", notification.getChannelId());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals("Boiler", shadowOf(notification).getContentTitle());
        assertEquals("Alarm", shadowOf(notification).getContentText());
        assertEquals(MainWebViewActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aNotificationMessageIsShownAndAnEmptyOneIsNot() {
        // An empty bundle posts nothing. In a bundle, gcm.n.e set to 1 marks a notification
        // message, whose gcm.n.title and gcm.n.body become the title and text.
        assertEquals(null, shown(new RemoteMessage(new Bundle())));
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Kitchen");
        bundle.putString("gcm.n.body", "Online");
        Notification notification = shown(new RemoteMessage(bundle));
        assertEquals("Kitchen", shadowOf(notification).getContentTitle());
        assertEquals("Online", shadowOf(notification).getContentText());
    }

    @Test
    public void aNewTokenIsLogged() {
        Robolectric.buildService(FCM.class).create().get().onNewToken("token-1");
        // ShadowLog keeps the Log calls, so the line logged under the tag FCM can be matched
        // exactly.
        assertTrue(ShadowLog.getLogsForTag("FCM").stream().anyMatch(log -> log.msg.equals("Refreshed token: token-1")));
    }
}
