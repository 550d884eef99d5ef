package spm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import backend.StubBackend;
import spm.lib.CatHelper;
import spm.lib.SharedPref;

/** Helpers of the tests: the stub backend, waiting for background work, the stored category list. */
public class TestSupport {
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    // Runs the main looper until the condition holds, for background tasks and server answers.
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void storeCategoryList(Context context) {
        SharedPref.store_string(context, "category_list", CatHelper.GET("https://m.shop.example/cats/cat_list.json"));
    }
}
