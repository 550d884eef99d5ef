package spm.lib;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Stores this install's push registration id as "regId"; sign up and sign in send it.
 */
public class google_cloud_messaging {
    Context context;

    public google_cloud_messaging(Activity activity) {
        context = activity.getApplicationContext();
    }

    public void register_with_gcm() {
        new Thread() {
            @Override
            public void run() {
                SharedPref.store_string(context, "regId", FirebaseInstanceId.getInstance().getToken());
            }
        }.start();
    }
}
