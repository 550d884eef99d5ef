/*
 * Checks push handling under Robolectric by building each service directly and calling its
 * callback. Every resulting notification is read back from the shadow NotificationManager by its
 * id. assertPosted verifies the shared shape of every notification: the fixed app title, the
 * message text, and a content intent that opens MainActivity with a "link" extra.
 */
package firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gallatia.in.GcmIntentService;
import spm.TestSupport;
import spm.activities.MainActivity;

/** Push message, push token, GcmIntentService.show_plain_notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Starts the stub backend once for the class, before any test runs.
     */
    @BeforeClass
    public static void backend() throws Exception {
        TestSupport.startBackend();
    }

    private void push(Map<String, String> data) {
        // create() runs the service's onCreate before the message is delivered, as the system
        // would do.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private void assertPosted(Notification n, String title, String text, String link) {
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(link, open.getStringExtra("link"));
    }

    @Test
    public void pushMessagePostsItsNotificationWithPictureAndLink() {
        push(Map.of("message", "{\"notification_id\":42,\"msg\":\"New mock test\",\"target_url\":\"http://m.shop.example/tests\","
                + "\"image_url\":\"http://m.gallatia.in/images/mock.png\"}"));
        assertPosted(shadowOf(manager).getNotification(42), "GALLATIA", "New mock test", "http://m.shop.example/tests");
        assertNotNull(shadowOf(manager).getNotification(42).extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void pushFallbacks() {
        push(Map.of("message", "{\"notification_id\":43,\"msg\":\"No picture\",\"target_url\":\"http://m.shop.example/\"}"));
        // Without image_url, the notification is posted with no picture.
        assertNull(shadowOf(manager).getNotification(43).extras.get(Notification.EXTRA_PICTURE));
        // An empty data map falls back to id 1234, a dummy text and a default link.
        push(Map.of());
        assertPosted(shadowOf(manager).getNotification(1234), "GALLATIA", "Dummy notification", "http://www.shop.example");
        // Clearing the notifications here ensures that the next check at 1234 passes only if the
        // message without an id posts again.
        manager.cancelAll();
        push(Map.of("message", "{\"msg\":\"no id\"}"));
        assertPosted(shadowOf(manager).getNotification(1234), "GALLATIA", "Dummy notification", "http://www.shop.example");
    }

    @Test
    public void tokenRefreshStoresTheTokenAndPhoneInfoDescribesTheDevice() throws Exception {
        // onTokenRefresh must store the current token under "fcm_token"; phone_info returns JSON
        // describing the device's model and SDK level.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), TestSupport.stored("fcm_token"));
        JSONObject info = new JSONObject(MyFirebaseInstanceIDService.phone_info());
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdk_number"));
    }

    @Test
    public void gcmServicePostsAPlainNotification() {
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class).create().get();
        // Takes the arguments in this order: title, text, notification id, link and image URL; the
        // id 5 becomes the notification id checked below.
        service.show_plain_notification("Results", "CA Final results are out", 5, "http://m.shop.example/results",
                "http://m.gallatia.in/images/results.png");
        assertPosted(shadowOf(manager).getNotification(5), "Results", "CA Final results are out", "http://m.shop.example/results");
        assertNotNull(shadowOf(manager).getNotification(5).extras.get(Notification.EXTRA_PICTURE));
    }
}
