/*
 * IntentService with two ways to post a notification that opens MainActivity; onHandleIntent does
 * nothing with the intents it receives. show_plain_notification builds one from explicit fields,
 * with an optional downloaded big picture. sendNotification builds one from a Bundle's "message"
 * and "link" extras, derives the id from the message text's hash and stores that id in the static
 * NOTIFICATION_ID. Both pass the link and message to MainActivity as extras.
 */
package gallatia.in;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import spm.activities.MainActivity;

public class GcmIntentService extends IntentService {
    /**
     * Static and so shared by all instances; sendNotification overwrites it with each message's
     * hash, so it holds the id of the last notification posted that way.
     */
    public static int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        // The name is used for the service's worker thread.
        super("GcmIntentService");
    }
    /**
     * Assigned only by sendNotification; show_plain_notification declares a local with the same
     * name that shadows it.
     */
    private NotificationManager mNotificationManager;

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    // Builds and posts a notification, with a big picture if image_url can be loaded.
    public void show_plain_notification(String title,String msg, int notification_id,String target_url,String image_url) {
        //get drawable bit map
        BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_32285);

        // This local shadows the field, so this method leaves the field unchanged.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(title)
                        .setColor(getResources().getColor(R.color.notification_color))
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                R.drawable.ic_launcher))
                        .setSmallIcon(R.drawable.ic_stat_app_icon2)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        // The LED is set to blink red, 5000 ms on and 5000 ms off.
        mBuilder.setLights(Color.RED, 5000, 5000);
        mBuilder.setAutoCancel(true);

        if(image_url!=null)
        {
            Bitmap remote_picture = null;

            try {
                // The download blocks the calling thread; an IOException or undecodable data
                // leaves remote_picture null and keeps the text style.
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
                // Replaces the BigTextStyle above, so the expanded view shows the picture with msg
                // as summary text.
                mBuilder.setStyle(bigPicStyle);
            }
        }

        mBuilder.setAutoCancel(true);
        // Wait 500 ms, then vibrate and pause alternately: 200 on, 500 off, 500 on, 200 off, 100
        // on.
        mBuilder.setVibrate(new long[] {500, 200, 500, 500, 200, 100});
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(uri);
        Intent app_intent = new Intent(this, MainActivity.class);
        // A time-based action makes each Intent distinct, so FLAG_UPDATE_CURRENT does not rewrite
        // an earlier PendingIntent that has the same request code.
        app_intent.setAction(Long.toString(System.currentTimeMillis()));
        app_intent.putExtra("link", target_url);
        app_intent.putExtra("message", msg);
        // Unlike the extras of the Firebase service, no notification_id extra is added here, so
        // MainActivity receives only link and message.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notification_id, app_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(notification_id, mBuilder.build());
    }

    /**
     * The "message" extra must be present: a null value makes hashCode throw before anything is
     * posted.
     */
    private void sendNotification(Bundle extras) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, activities above it are cleared, and an instance
        // already on top receives the intent through onNewIntent instead of a new instance being
        // created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("message", extras.getString("message"));
        intent.putExtra("link", extras.getString("link"));
        // The same text always gives the same id, so a repeated message replaces its earlier
        // notification; different texts whose hashes collide, such as "Aa" and "BB" (both 2112),
        // also replace each other.
        NOTIFICATION_ID = extras.getString("message").hashCode();
        // Flags 0 with no varying action means a matching PendingIntent for the same hash is
        // reused with its original extras, so a repeated message keeps the first link.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), NOTIFICATION_ID, intent, 0);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle("GALLATIA")
                        .setColor(getResources().getColor(R.color.notification_color))
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                R.drawable.ic_launcher))
                        .setSmallIcon(R.drawable.ic_stat_app_icon2)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(extras.getString("message")))
                        .setContentText(extras.getString("message"));
        mBuilder.setAutoCancel(true);
        // Wait 500 ms, then vibrate and pause alternately: 200 on, 500 off, 500 on, 200 off, 100
        // on.
        mBuilder.setVibrate(new long[] {500, 200, 500, 500, 200, 100});
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The device's default notification sound is played.
        mBuilder.setSound(uri);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
