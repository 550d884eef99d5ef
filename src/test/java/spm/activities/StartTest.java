package spm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static spm.TestSupport.stored;

import android.app.Application;
import android.view.ViewGroup;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import spm.TestSupport;
import spm.lib.CatHelper;
import spm.lib.SharedPref;

/** Start, category list refresh, promote URLs refresh. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void backend() throws Exception {
        TestSupport.startBackend();
    }

    @Test
    public void newUserSeesSplashThenGetStartedWithListsAndPushIdStored() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(1, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());
        assertEquals(GetStartedActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(stored("category_list").contains("\"cats\""));
        assertTrue(stored("promote_urls").contains("\"urls\""));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), stored("regId"));
    }

    @Test
    public void verifiedUserLandsOnMain() {
        SharedPref.store_string(app, "user_verified", "verified");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        assertEquals("registered", stored("user_registered"));
    }

    @Test
    public void splashLeftDuringTheWaitOpensNothing() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup().destroy();
        Thread.sleep(5500);
        assertNull(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void categoryListIsFetchedOnlyWhenMissingOrOverAnHourOld() throws Exception {
        new DownloadAsyncTask(app).execute("load_new").get();
        assertTrue(stored("category_list").contains("\"cats\""));

        String recent = new Date(System.currentTimeMillis() - 50 * 60 * 1000).toString();
        SharedPref.store_string(app, "category_list", "{\"cats\":[]}");
        SharedPref.store_string(app, "cat_last_downloaded", recent);
        new DownloadAsyncTask(app).execute("load_new").get();
        assertEquals("{\"cats\":[]}", stored("category_list"));

        SharedPref.store_string(app, "cat_last_downloaded", new Date(System.currentTimeMillis() - 61 * 60 * 1000).toString());
        new DownloadAsyncTask(app).execute("load_new").get();
        assertTrue(stored("category_list").contains("CA Final"));
        assertNotEquals(recent, stored("cat_last_downloaded"));
    }

    @Test
    public void aBodyThatIsNotAJsonObjectKeepsTheOldCopies() throws Exception {
        File cats = new File(TestSupport.DATA, "cat_list.json"), urls = new File(TestSupport.DATA, "promote_urls.json");
        byte[] good_cats = Files.readAllBytes(cats.toPath()), good_urls = Files.readAllBytes(urls.toPath());
        Files.writeString(cats.toPath(), "<html>maintenance</html>");
        Files.writeString(urls.toPath(), "[]");
        SharedPref.store_string(app, "category_list", "old list");
        SharedPref.store_string(app, "promote_urls", "old urls");
        try {
            new DownloadAsyncTask(app).execute("load_new").get();
            new DownloadPromoteAsyncTask(app).execute("load_new").get();
        } finally {
            Files.write(cats.toPath(), good_cats);
            Files.write(urls.toPath(), good_urls);
        }
        assertEquals("old list", stored("category_list"));
        assertTrue(new CatHelper(app).getCats(1).isEmpty());
        assertEquals("na", stored("cat_last_downloaded"));
        assertEquals("old urls", stored("promote_urls"));
        assertEquals("na", stored("promte_last_downloaded"));
    }

    @Test
    public void promoteUrlsAreFetchedUnderTheirOwnKeys() throws Exception {
        SharedPref.store_string(app, "cat_last_downloaded", new Date().toString());
        new DownloadPromoteAsyncTask(app).execute("load_new").get();
        assertTrue(stored("promote_urls").contains("CS mock tests"));
        assertNotEquals("na", stored("promte_last_downloaded"));
        assertEquals("na", stored("category_list"));
    }
}
