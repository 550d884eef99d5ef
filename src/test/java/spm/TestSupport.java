package spm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import backend.StubBackend;
import spm.lib.CatHelper;
import spm.lib.SharedPref;

/** Helpers of the tests: the stub backend, waiting for background work, the stored category list. */
public class TestSupport {
    public static final File DATA = new File("target/stub-data");

    // Starts the stub backend in a JVM of its own (once: it ends with this JVM), serving a copy of
    // its data files that a test may change.
    public static void startBackend() throws Exception {
        if (backendAnswers())
            return;
        DATA.mkdirs();
        for (File f : new File("stubs/backend/data").listFiles())
            Files.copy(f.toPath(), new File(DATA, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Process backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dstub.data=" + DATA, "-Dstub.keystore=" + System.getProperty("stub.keystore"),
                "-Dstub.storepass=" + System.getProperty("stub.storepass"),
                "-cp", "target/test-classes", StubBackend.class.getName()).inheritIO()
                .redirectInput(ProcessBuilder.Redirect.PIPE).start();
        System.getProperties().put("stub.backend.process", backend);
        for (int i = 0; i < 100 && !backendAnswers(); i++)
            Thread.sleep(100);
    }

    private static boolean backendAnswers() {
        return CatHelper.GET("http://m.shop.example/annoucements/notification_count.json").startsWith("{");
    }

    // The line holding the marker among what the backend kept of the POSTs to the URL, once there.
    public static String kept(String url, String marker) {
        String[] line = new String[1];
        waitFor(() -> (line[0] = Arrays.stream(CatHelper.GET(url).split("\n")).filter(l -> l.contains(marker))
                .findFirst().orElse(null)) != null);
        return line[0];
    }

    // Runs the main looper until the condition holds, for background tasks and server answers.
    public static void waitFor(BooleanSupplier condition) {
        waitFor(15, condition);
    }

    public static void waitFor(int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A user on the backend with that phone (and email phone@mail.example) and password.
    public static void createUser(String phone, String password) {
        CatHelper.GET("http://m.app-host.example/users/app_user_create.json?name=Test&email=" + phone
                + "@mail.example&phone=" + phone + "&city=Pune");
        CatHelper.GET("http://m.app-host.example/users/app_user_request_otp.json?phone=" + phone + "&password=" + password);
    }

    public static Intent nextStartedActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    public static String stored(String key) {
        return SharedPref.get_string(RuntimeEnvironment.getApplication(), key);
    }

    public static void storeCategoryList(Context context) {
        SharedPref.store_string(context, "category_list", CatHelper.GET("https://m.shop.example/cats/cat_list.json"));
    }
}
