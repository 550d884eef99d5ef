/*
 * Turns incoming Firebase Cloud Messaging data messages into system notifications that open
 * MainActivity. onMessageReceived expects the data map to hold a "message" entry whose value is
 * itself JSON text with notification_id, msg, target_url and an optional image_url, and hands
 * these to show_plain_notification. If the data map is empty or a required field fails to parse, a
 * fixed fallback notification with id 1234 is posted instead. show_plain_notification builds the
 * notification, optionally downloads a big picture, and attaches a PendingIntent that carries the
 * link, message and id as extras.
 */
package firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import gallatia.in.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

import spm.activities.MainActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM MESSAGE RECIEVED" );


        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            try {
                JSONObject data_payload = new JSONObject(remoteMessage.getData());
                // The "message" value is a string of nested JSON, so it is parsed a second time; a
                // missing key or malformed text throws and drops to the catch below.
                JSONObject json_recvd = new JSONObject(data_payload.getString("message"));

                int notification_id = json_recvd.getInt("notification_id");
                String msg = json_recvd.getString("msg");
                String target_url = json_recvd.getString("target_url");
                String image_url = null;
                // image_url is optional: a missing key leaves it null, and a null value later
                // skips the picture download.
                try{image_url = json_recvd.getString("image_url");}catch (Exception e){}

                show_plain_notification(getApplicationContext(),"GALLATIA",msg, notification_id, target_url, image_url);
                // Returning here stops the fallback notification from also being posted after a
                // successful one.
                return;
            }
            catch (Exception e)
            {
                Log.d(TAG, "Message data payload: Exception " + remoteMessage.getData()+" "+e.getMessage());
            }
        }

        // Reached when the data map is empty or parsing failed; because the id is always 1234,
        // repeated fallbacks replace one another instead of stacking.
        show_plain_notification(getApplicationContext(),"GALLATIA","Dummy notification", 1234, "http://www.shop.example", null);
    }

    private void sendNotification(String messageBody) {

    }
    /**
     * notification_id serves as both the PendingIntent request code and the notification id, so
     * posting an id that is already shown replaces that notification.
     */
    public void show_plain_notification(Context context,String title,String msg, int notification_id,String target_url,String image_url) {


        //get drawable bit map
        BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_action_32285);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setColor(context.getResources().getColor(R.color.notification_color))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(),
                                R.drawable.ic_launcher))
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        // The LED is set to blink red, 5000 ms on and 5000 ms off.
        mBuilder.setLights(Color.RED, 5000, 5000);
        mBuilder.setAutoCancel(true);

        // The download blocks the calling thread until the picture arrives or fails.
        if(image_url!=null)
        {
            Bitmap remote_picture = null;

            try {
                // An IOException or a stream that does not decode to a bitmap leaves
                // remote_picture null, so the text-only style stays.
                InputStream picture_stream = (InputStream)new URL(image_url).getContent();
                remote_picture = BitmapFactory.decodeStream(picture_stream);
                picture_stream.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            if(remote_picture != null){
                Log.v("Setting image", "image");
                NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
                bigPicStyle.bigPicture(remote_picture);
                bigPicStyle.setBigContentTitle(title);
                bigPicStyle.setSummaryText(msg);
                // Replaces the BigTextStyle set above, so the expanded view shows the picture with
                // msg as summary text instead of the full text.
                mBuilder.setStyle(bigPicStyle);
            }
        }
        mBuilder.setAutoCancel(true);
        // The first value is the delay before vibrating, then on and off durations alternate in
        // milliseconds: wait 500, vibrate 200, pause 500, vibrate 500, pause 200, vibrate 100.
        mBuilder.setVibrate(new long[] {500, 200, 500, 500, 200, 100});
        Uri audioURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(audioURI);
        Intent app_intent = new Intent(context, MainActivity.class);
        // The current time as action makes each Intent differ under Intent.filterEquals, so each
        // call gets its own PendingIntent instead of FLAG_UPDATE_CURRENT rewriting the extras of
        // an earlier one with the same request code.
        app_intent.setAction(Long.toString(System.currentTimeMillis()));

        app_intent.putExtra("link", target_url);
        app_intent.putExtra("message", msg);
        app_intent.putExtra("notification_id", notification_id);
        PendingIntent contentIntent = PendingIntent.getActivity(context, notification_id, app_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(notification_id, mBuilder.build());
    }
}
