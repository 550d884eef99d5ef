/*
 * Shows the splash layout and starts two download tasks and a cloud messaging registration. A
 * background thread then waits and opens MainActivity for registered or verified users, or
 * GetStartedActivity otherwise. The thread waits on its own monitor with a timeout, and onDestroy
 * interrupts it to cancel the navigation.
 */
package spm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import gallatia.in.R;

import spm.lib.SharedPref;
import spm.lib.google_cloud_messaging;

public class SplashActivity extends Activity {
    private Thread mSplashThread;
    private int splash_time = 5000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        new DownloadAsyncTask(this).execute("load_new");
        new DownloadPromoteAsyncTask(this).execute("load_new");

        mSplashThread = new Thread() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // Either flag routes to the main screen. A user who is only verified gets the
                // registered flag written too, so the first check succeeds on later launches.
                if(SharedPref.get_string(getApplicationContext(),"user_registered").equals("registered") ||
                        SharedPref.get_string(getApplicationContext(),"user_verified").equals("verified")) {
                    SharedPref.store_string(getApplicationContext(),"user_registered","registered");
                    // Returning users wait 3000 ms instead of 5000; this is set before the wait,
                    // so it takes effect on this launch.
                    splash_time = 3000;
                    intent.setClass(SplashActivity.this, MainActivity.class);
                }
                else{
                    intent.setClass(SplashActivity.this, GetStartedActivity.class);
                }
                try {
                    // wait() needs the thread's own monitor held. Nothing calls notify, so it ends
                    // only on the timeout or an interrupt.
                    synchronized (this) {
                        wait(splash_time);
                    }
                } catch (InterruptedException ex) {
                    return;
                }

                // Finishing first keeps the splash off the back stack once the next screen opens.
                finish();

                startActivity(intent);
            }
        };
        // Registration errors are swallowed so the splash thread still starts.
        try{
            google_cloud_messaging gcm = new google_cloud_messaging(this);
            gcm.register_with_gcm();
        }catch (Exception ex){}
        mSplashThread.start();
    }

    // Left (back, rotation) before the wait is over: this screen opens nothing.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSplashThread.interrupt();
    }
}
