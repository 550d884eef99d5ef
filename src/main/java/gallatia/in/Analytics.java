/*
 * Application subclass that sets up crash reporting and analytics when the process starts.
 * attachBaseContext runs before onCreate, so ACRA is initialised first and its reports are tagged
 * with a source label and the stored user_id; onCreate then sets the same user_id as a Firebase
 * Analytics user property. The annotation makes ACRA post reports as JSON and show a toast on a
 * crash.
 */
package gallatia.in;

import android.app.Application;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import spm.lib.SharedPref;

@ReportsCrashes(formUri = "http://www.shop.example/cmd_crash_report?from=shop_app",
		httpMethod = HttpSender.Method.POST,
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.crash_toast_text,
		reportType = HttpSender.Type.JSON)
public class Analytics extends Application {

    public static boolean is_later = false;

	@Override
	public void onCreate() {
	    super.onCreate();

        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The stored int is turned into its decimal text by string concatenation, since user
        // properties take strings.
        mFirebaseAnalytics.setUserProperty("user_id",""+ SharedPref.get_int(getApplicationContext(),"user_id"));
	}

	@Override
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(base);
	    // ACRA is initialised at the earliest application hook, so crashes later in startup,
	    // including in onCreate, are reported.
	    ACRA.init(this);
        ACRA.getErrorReporter().putCustomData("from", "gallatia");
        ACRA.getErrorReporter().putCustomData("user_id", ""+ SharedPref.get_int(base,"user_id"));
    }

}
