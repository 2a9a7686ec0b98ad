/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. `onMessageReceived`
 * picks a title and body from the message's data payload, or from its notification payload when
 * there is no data. It hands them to `sendNotification`, which builds a notification that opens
 * `MainWebViewActivity` when tapped. On Android O and later it first registers the notification
 * channel. Token refreshes are logged and handed to `sendRegistrationToServer`.
 */
package it.fennerel.innovapp20.logic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.fennerel.innovapp20.MainWebViewActivity;
import it.fennerel.innovapp20.R;
import it.fennerel.innovapp20.override.LogUtils;

public class FCM extends FirebaseMessagingService {
    private static String TAG = "FCM";

    /**
     * A non-empty data map takes priority, so the notification payload of a message that carries
     * both is never shown.
     */
    @Override
    public void onMessageReceived( RemoteMessage remoteMessage ) {

        LogUtils.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if ( remoteMessage.getData().size() > 0 ) {
            LogUtils.d(TAG, "Message data payload: " + remoteMessage.getData() );
            // `Map.get` returns null for a missing key, and a null title or message is passed on
            // as it is.
            String title = remoteMessage.getData().get( "title" );
            String message = remoteMessage.getData().get( "message");
            sendNotification( title, message );
        }
        // Check if message contains a notification payload.
        else {
            // A message with neither a data map nor a notification payload is logged and then
            // dropped without showing anything.
            if (remoteMessage.getNotification() != null) {
                LogUtils.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
                sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
            }
        }
    }

    /**
     * Firebase calls this when the app's registration token is issued or rotated.
     */
    @Override
    public void onNewToken( String token ) {
        LogUtils.d(TAG, "Refreshed token: " + token );
        sendRegistrationToServer( token );
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title of FCM message received.
     * @param messageBody FCM message body received.
     */
    private void sendNotification( String title, String messageBody ) {
        Intent intent = new Intent( this, MainWebViewActivity.class );
        // `CLEAR_TOP` reuses an existing `MainWebViewActivity` in the task by removing the
        // activities above it, instead of stacking a new copy.
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        // `FLAG_ONE_SHOT` lets the pending intent fire once; request code 0 is used for every
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, intent, PendingIntent.FLAG_ONE_SHOT );

        // The same resource id names the channel created below, so the builder and the channel
        // must agree on it.
        String channelId = getString( R.string.default_notification_channel_id );
        Uri defaultSoundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder( this, channelId )
                        .setSmallIcon( R.drawable.ic_notification )
                        .setContentTitle( title )
                        .setContentText( messageBody )
                        .setAutoCancel( true )
                        .setSound( defaultSoundUri )
                        .setContentIntent( pendingIntent );

        NotificationManager notificationManager =
                (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        // Since android Oreo notification channel is needed.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel( channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT );
            notificationManager.createNotificationChannel( channel );
        }

        // The id is always 0, so each new notification replaces the one currently shown.
        notificationManager.notify( 0, notificationBuilder.build() );
    }

    private void sendRegistrationToServer( String token ) {}
}
