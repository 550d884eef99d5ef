/*
 * Keeps the Firebase Cloud Messaging registration token in local preferences and builds a JSON
 * description of the device. When Firebase issues a new token, onTokenRefresh reads it from
 * FirebaseInstanceId and passes it to sendRegistrationToServer, which only writes it under the
 * "fcm_token" key through SharedPref. phone_info is a separate static helper that gathers Build
 * fields into one JSON string.
 */
package firebase;

import android.os.Build;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONObject;

import spm.lib.SharedPref;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Only the event is logged, not the token value itself.
        Log.d(TAG, "Refreshed token received");

        sendRegistrationToServer(refreshedToken);
    }

    // Stores the token locally.
    private void sendRegistrationToServer(String token) {
        // Every refresh writes to the same key, so only the most recent token is kept.
        SharedPref.store_string(getApplicationContext(),"fcm_token",token);
    }

    /**
     * The string is assigned only after all sixteen puts succeed, so callers get either every
     * field or the empty string, never a partial object.
     */
    public static String phone_info()
    {
        String device_info_string = "";
        JSONObject phone_details = new JSONObject();
        try
        {
            phone_details.put("version_release",Build.VERSION.RELEASE);
            phone_details.put("version_incremental",Build.VERSION.INCREMENTAL);
            // SDK_INT is stored as a JSON number; every other field is stored as a string.
            phone_details.put("sdk_number",Build.VERSION.SDK_INT);
            phone_details.put("board",Build.BOARD);
            phone_details.put("bootloader",Build.BOOTLOADER);
            phone_details.put("brand",Build.BRAND);
            phone_details.put("display",Build.DISPLAY);
            phone_details.put("hardware",Build.HARDWARE);
            phone_details.put("host",Build.HOST);
            phone_details.put("build_id",Build.ID);
            phone_details.put("manufacturer",Build.MANUFACTURER);
            phone_details.put("model",Build.MODEL);
            phone_details.put("product",Build.PRODUCT);
            phone_details.put("serial",Build.SERIAL);
            phone_details.put("type",Build.TYPE);
            phone_details.put("user",Build.USER);
            device_info_string = phone_details.toString();
        }
        catch (Exception e)
        {}
        return device_info_string;
    }
}
