/*
 * Raises a handled exception through ACRA and checks the report the stub backend kept, then waits
 * for the crash toast.
 */
package gallatia.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import spm.TestSupport;

/** Crash reports. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void backend() throws Exception {
        TestSupport.startBackend();
    }

    @Test
    public void crashIsPostedAsJsonWithFromAndUserIdAndAToastShows() throws Exception {
        // The analytics user property reads "-1", matching the value SharedPref returns for a
        // missing int.
        assertEquals("-1", FirebaseAnalytics.getInstance(app).userProperties.get("user_id"));
        // The nanoTime marker singles out this report among any that earlier runs left on the
        // backend.
        String marker = "crash-" + System.nanoTime();
        ACRA.getErrorReporter().handleException(new IllegalStateException(marker));
        // kept polls the backend's record of POSTs to the crash-report URL until a line contains
        // the marker, then parses that line.
        JSONObject report = new JSONObject(TestSupport.kept("http://www.shop.example/cmd_crash_report", marker));
        assertEquals("gallatia", report.getJSONObject("CUSTOM_DATA").getString("from"));
        assertEquals("-1", report.getJSONObject("CUSTOM_DATA").getString("user_id"));
        assertTrue(report.getString("STACK_TRACE").contains(marker));
        // The toast can appear after the report is sent, so waitFor runs the main looper until it
        // does.
        TestSupport.waitFor(() -> app.getString(R.string.crash_toast_text).equals(ShadowToast.getTextOfLatestToast()));
    }
}
