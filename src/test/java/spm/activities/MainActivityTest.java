/*
 * Drives the main screen under Robolectric against a test backend started once per class, and each
 * test first seeds a category list, user 7, exam 1 and a fresh push token into shared preferences.
 * Every test builds the activity through main(), which waits until the web view has loaded a first
 * URL; later URLs are read back from the web view's shadow. The tests check the URLs built for
 * pages and drawer entries, the preferences that taps write, the toolbar badge, the drawer and
 * dialogs, and how the web client handles dial, error, back and download events.
 */
package spm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static spm.TestSupport.stored;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import gallatia.in.R;
import spm.TestSupport;
import spm.fragments.cat_fragment;
import spm.fragments.catc_fragment;
import spm.fragments.top_cat_fragment;
import spm.lib.BadgeDrawable;
import spm.lib.SharedPref;
import spm.models.Cat;

/** Main screen, badge, switch category, subjects and menu, top category picker, web view, test notification. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * nanoTime makes the token differ for each test instance, so app info that the backend keeps
     * under one test's token is not found by another test.
     */
    String token = "token-" + System.nanoTime();

    @BeforeClass
    public static void backend() throws Exception {
        // Static and run once before any test; every test below talks to this backend for its
        // lists, sign-in data and app info.
        TestSupport.startBackend();
    }

    @Before
    public void user() {
        // Runs before each test, so these preferences are in place before any activity is built;
        // MainActivity reads user 7 and exam 1 from them to build its URLs.
        TestSupport.storeCategoryList(app);
        SharedPref.store_int(app, "user_id", 7);
        SharedPref.store_int(app, "preparingfor_id", 1);
        SharedPref.store_string(app, "fcm_token", token);
    }

    /**
     * Setup alone can return before the first page request. Waiting for a loaded URL keeps every
     * later URL assertion from seeing null.
     */
    private MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> url(main) != null);
        return main;
    }

    private static WebView web(MainActivity main) {
        return (WebView) main.findViewById(R.id.webview);
    }

    private static String url(MainActivity main) {
        // Returns null, not a failure, when the layout has no web view yet, so waitFor can keep
        // polling.
        return web(main) == null ? null : shadowOf(web(main)).getLastLoadedUrl();
    }

    @Test
    public void mainScreenLoadsPagesWithTheUsersParametersAndPostsAppInfo() throws Exception {
        MainActivity main = main(new Intent());
        // The query every app page must carry: user 7 and exam 1 come from user(), and catc_id is
        // -1 because no subject is stored.
        String params = "app_user_id=7&cat_id=1&catc_id=-1&app_version=1.0";
        assertTrue(url(main).startsWith("http://m.shop.example/app_home?" + params + "&manufacturer="));
        main.findViewById(R.id.btn_profile).performClick();
        assertTrue(url(main).startsWith("http://m.shop.example/app_profile?" + params));
        main.findViewById(R.id.btn_order).performClick();
        assertTrue(url(main).startsWith("http://m.shop.example/app_order?" + params));
        main.findViewById(R.id.btn_home).performClick();
        assertTrue(url(main).startsWith("http://m.shop.example/app_home?" + params));

        // Subscribing to topic exam_1 follows from preparingfor_id 1, and the ad must have been
        // asked to load at least once during setup.
        assertTrue(FirebaseMessaging.getInstance().topics.contains("exam_1"));
        assertTrue(((AdView) main.findViewById(R.id.adView)).loads > 0);
        // The app info the backend kept for this token must carry the user, the version and a
        // phone_info JSON object; %7B is a URL-encoded opening brace.
        String info = TestSupport.kept("http://www.shop.example/app_info.json", token);
        assertTrue(info.contains("user_id=7") && info.contains("app_version=1.0") && info.contains("phone_info=%7B"));

        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertEquals(1, shadowOf(web(main)).getReloadInvocations());
        // While loading, the refresh item's action view is replaced by a progress view, and hiding
        // it puts the action view back to null.
        main.showProgressBar();
        assertTrue(main.menu.findItem(R.id.action_refresh).getActionView() != null);
        main.hideProgressBar();
        assertNull(main.menu.findItem(R.id.action_refresh).getActionView());

        // Back does not close the screen directly; it must first be confirmed in the exit dialog.
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Really Exit?", shadowOf(exit).getTitle().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The finish happens only after queued main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void appInfoIsSentAtMostEveryTwelveHours() {
        // 11 hours back is 39,600,000 ms, inside the twelve-hour window, so setup must not send
        // app info or rewrite last_sent.
        String recent = "" + (System.currentTimeMillis() - 11L * 60 * 60 * 1000);
        SharedPref.store_string(app, "last_sent", recent);
        MainActivity main = main(new Intent());
        assertEquals(recent, stored("last_sent"));
        // 13 hours back lies outside the window, so calling send_info_to_server sends again; kept
        // then finds the app info under this token.
        SharedPref.store_string(app, "last_sent", "" + (System.currentTimeMillis() - 13L * 60 * 60 * 1000));
        main.send_info_to_server();
        TestSupport.kept("http://www.shop.example/app_info.json", token);
    }

    @Test
    public void notificationLinkOpensOnlySiteHostsWithTheUserAndPeeksTheDrawer() {
        Intent intent = new Intent().putExtra("link", "https://www.shop.example/courses?c=5").putExtra("notification_id", 9);
        MainActivity main = main(intent);
        // A link on the site's own host is loaded as given, with user_id=7 appended after the
        // existing query using an ampersand.
        assertEquals("https://www.shop.example/courses?c=5&user_id=7", url(main));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer opens on its own within 2.9 s of the notification launch and shuts again
        // within another 2 s. computeScroll moves the drawer along, so isDrawerVisible reflects
        // the time that has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        drawer.computeScroll();
        assertTrue(drawer.isDrawerVisible(Gravity.START));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        drawer.computeScroll();
        assertFalse(drawer.isDrawerVisible(Gravity.START));

        // Hosts that only contain or resemble the site host, and a javascript: link, must all be
        // ignored so the normal home page loads instead.
        for (String foreign : new String[]{"http://shop.example.evil.example/x", "javascript:alert(1)", "http://evilshop.example/"}) {
            main = main(new Intent().putExtra("link", foreign));
            assertTrue(url(main).startsWith("http://m.shop.example/app_home?"));
        }
    }

    @Test
    public void reconstructedUrlsCarryTheUsersChoice() {
        MainActivity main = main(new Intent());
        SharedPref.store_int(app, "cat_id", 2);
        SharedPref.store_int(app, "catc_id", 23);
        // With a query already present, recontruct_url adds its parameters after an ampersand and
        // appends device details from manufacturer= onward, using the cat_id 2 and catc_id 23
        // stored just before.
        assertTrue(main.recontruct_url("http://m.gallatia.in/x?a=1").startsWith("http://m.gallatia.in/x?a=1&app_user_id=7&cat_id=2&catc_id=23&app_version=1.0&manufacturer="));
        SharedPref.store_int(app, "dont_show_instruction", 1);
        // With dont_show_instruction set to 1 the device details are left out, and a URL with no
        // query gets its parameters after a question mark.
        assertEquals("http://m.gallatia.in/x?app_user_id=7&cat_id=2&catc_id=23&app_version=1.0", main.recontruct_url("http://m.gallatia.in/x"));
    }

    @Test
    public void bellShowsTheAnnouncementCountAndOpensTheAnnouncements() {
        // the count comes after the menu is made, as on a device
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work now queues on this executor until runAll, so the menu is certainly built
        // before the count arrives and the badge must be updated afterwards.
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        background.runAll();
        TestSupport.waitFor(() -> url(main) != null);
        // The bell icon is a layer list, and its badge layer must have been swapped for a
        // BadgeDrawable that draws the backend's count of 3.
        Drawable badge = ((LayerDrawable) main.menu.findItem(R.id.action_bell).getIcon()).findDrawableByLayerId(R.id.ic_badge);
        assertTrue(badge instanceof BadgeDrawable);
        assertEquals("3", drawnText(badge));

        shadowOf(main).clickMenuItem(R.id.action_bell);
        assertTrue(url(main).startsWith("http://m.shop.example/annoucements/?app_user_id=7"));
        // Opening announcements resets the count to 0, and the badge then draws no text at all.
        assertEquals(0, main.notification_count);
        assertEquals("", drawnText(badge));
    }

    /**
     * Draws the badge onto a 48 by 48 bitmap and returns the first text it drew, or an empty
     * string when it drew none, so an empty badge reads as "".
     */
    private static String drawnText(Drawable badge) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        badge.setBounds(0, 0, 48, 48);
        badge.draw(canvas);
        return shadowOf(canvas).getTextHistoryCount() == 0 ? "" : shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    @Test
    public void categoryButtonTogglesCategoriesAndPickingOneReloadsItsSubjects() {
        MainActivity main = main(new Intent());
        Button cat_btn = (Button) main.findViewById(R.id.btn_cat);
        // The button shows the name of the stored exam, CA for cat_id 1.
        assertEquals("CA", cat_btn.getText().toString());
        cat_btn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.menu_fragment) instanceof cat_fragment);
        ListView cats = (ListView) main.findViewById(R.id.listView1);
        assertEquals("CA", ((TextView) cats.getAdapter().getView(0, null, cats)).getText().toString());
        // Picking the second category stores cat_id 2 and resets catb_id to -1; the subject list
        // then replaces the category list in a later step, which is why this waits.
        shadowOf(cats).performItemClick(1);
        assertEquals(2, SharedPref.get_int(app, "cat_id"));
        assertEquals(-1, SharedPref.get_int(app, "catb_id"));
        TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.menu_fragment) instanceof catc_fragment);
        assertEquals("CS", cat_btn.getText().toString());
        assertEquals("Company Law", main.catcs.get(0).getName());
    }

    @Test
    public void subjectsShowOpenedAndPickingOneLoadsItsPage() {
        SharedPref.store_int(app, "cat_id", 1);
        MainActivity main = main(new Intent());
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.list_menu);
        tap(menu, "Subjects");
        // Tapping the Subjects header expands group 0 instead of loading a page.
        assertTrue(menu.isGroupExpanded(0));
        tap(menu, "Business Law");
        // Business Law is the second subject, with id 22. Picking it stores that id, marks that
        // entry as selected and loads the home page with catc_id=22.
        assertEquals(22, SharedPref.get_int(app, "catc_id"));
        assertTrue(main.catcs.get(1).is_selected());
        assertTrue(url(main).startsWith("http://m.gallatia.in/app_home?app_user_id=7&cat_id=1&catc_id=22"));
        entriesDoTheirOwnActions(main, menu);
    }

    @Test
    public void withoutSubjectsEachEntryStillDoesItsOwnAction() {
        // With an exam that has no subjects, the drawer still has 9 groups and each entry must
        // keep its own action, not one shifted by the missing Subjects group.
        SharedPref.store_int(app, "preparingfor_id", 11); // CA Foundation has no subjects
        MainActivity main = main(new Intent());
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.list_menu);
        assertEquals(9, menu.getExpandableListAdapter().getGroupCount());
        entriesDoTheirOwnActions(main, menu);
    }

    private void entriesDoTheirOwnActions(MainActivity main, ExpandableListView menu) {
        tap(menu, "Exam Updates");
        assertTrue(url(main).startsWith("http://m.gallatia.in/annoucements?app_user_id=7"));
        tap(menu, "My Courses");
        assertTrue(url(main).startsWith("http://m.gallatia.in/my_courses?app_user_id=7"));
        tap(menu, "My Favorites");
        assertTrue(url(main).startsWith("http://m.gallatia.in/users/wishlist?app_user_id=7"));
        tap(menu, "QA Forum");
        assertEquals("http://community.gallatia.in?app_user_id=7", url(main));
        tap(menu, "Talk to a Mentor");
        // Talk to a Mentor leaves the app for a store listing, while Refer a friend opens a
        // chooser that wraps a text share naming the app's id.
        assertEquals("market://details?id=clear.my.doubts", shadowOf(app).getNextStartedActivity().getDataString());
        tap(menu, "Refer a friend");
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("id=gallatia.in"));
        tap(menu, "My Downloads");
        // My Downloads reports an empty folder with a toast; this waits because the toast may
        // appear later.
        TestSupport.waitFor(() -> "No Downloads Found".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the drawer entry that shows this text, as a user would. */
    private static void tap(ExpandableListView menu, String text) {
        // Walks the flat positions and builds each row's view from the adapter to read its text,
        // then clicks with the position passed as the id. Throws when no row matches, so a missing
        // entry fails the test.
        for (int i = 0; i < menu.getCount(); i++)
            if (((TextView) menu.getAdapter().getView(i, null, menu)).getText().toString().equals(text)) {
                menu.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no entry " + text);
    }

    @Test
    public void topCategoryPickReloadsTheMenuWithItsExams() throws Exception {
        MainActivity main = main(new Intent());
        // Two top categories are built from JSON. Index 1 is Costing with id 200, which the tap
        // below picks.
        top_cat_fragment picker = new top_cat_fragment(Arrays.asList(
                new Cat(new JSONObject("{\"id\":100,\"name\":\"Commerce\"}")), new Cat(new JSONObject("{\"id\":200,\"name\":\"Costing\"}"))));
        main.getSupportFragmentManager().beginTransaction().replace(R.id.menu_fragment, picker).commitNow();
        ListView tops = (ListView) picker.getView().findViewById(R.id.listView1);
        // The pick stores top_cat_id 200 and clears cat_id to -1. The menu then reloads, holding a
        // single exam, CMA, which becomes the current choice with cat_id 3.
        shadowOf(tops).performItemClick(1);
        assertEquals(200, SharedPref.get_int(app, "top_cat_id"));
        assertEquals(-1, SharedPref.get_int(app, "cat_id"));
        TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.menu_fragment) instanceof catc_fragment);
        assertEquals(1, main.cats.size());
        assertEquals("CMA", ((Button) main.findViewById(R.id.btn_cat)).getText().toString());
        assertEquals(3, SharedPref.get_int(app, "cat_id"));
    }

    @Test
    public void webViewDialsKeepsLinksInsideShowsErrorsGoesBackAndDownloads() throws Exception {
        MainActivity main = main(new Intent());
        WebView web = web(main);
        AdView ad = (AdView) main.findViewById(R.id.adView);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A tel: link must start a dial intent, not load in the web view.
        client.shouldOverrideUrlLoading(web, "tel:5550100000");
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        // An in-site link loads unchanged in the web view. When the page finishes, the ad reloads
        // once more and the catc_id=24 in its query is stored.
        client.shouldOverrideUrlLoading(web, "https://m.gallatia.in/notes?catc_id=24&x=1");
        assertEquals("https://m.gallatia.in/notes?catc_id=24&x=1", url(main));
        int loads = ad.loads;
        client.onPageFinished(web, url(main));
        assertEquals(loads + 1, ad.loads);
        assertEquals(24, SharedPref.get_int(app, "catc_id"));
        // Any load error swaps in the error page bundled in assets, and the asset must exist and
        // not be empty.
        client.onReceivedError(web, -2, "offline", "http://m.gallatia.in/x");
        assertEquals("file:///android_asset/myerror_page.html", url(main));
        assertTrue(app.getAssets().open("myerror_page.html").available() > 0);
        shadowOf(web).pushEntryToHistory("http://m.gallatia.in/a");
        shadowOf(web).pushEntryToHistory("http://m.gallatia.in/b");
        // View has no public getter for its key listener, so the listener is read by reflection
        // from the view's listener info.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        // With two history entries, back on the web view is consumed and goes back one page.
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // The file name comes from the URL path with %20 decoded to a space and the query dropped.
        // The file is saved under GALLATIA/Downloads, and its notification id is the hash code of
        // that name.
        shadowOf(web).getDownloadListener().onDownloadStart("http://m.gallatia.in/files/CA%20notes.pdf?t=1", "", "", "application/pdf", 0);
        assertEquals("Download Started!", ShadowToast.getTextOfLatestToast());
        File saved = new File(Environment.getExternalStorageDirectory(), "GALLATIA/Downloads/CA notes.pdf");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor(() -> shadowOf(manager).getNotification("CA notes.pdf".hashCode()).extras
                .getString("android.text").equals("Download complete: CA notes.pdf"));
        assertTrue(new String(Files.readAllBytes(saved.toPath())).startsWith("CA notes.pdf line 1\n"));
        // A page finishing after onDestroy must not throw, since any exception fails this test.
        ReflectionHelpers.callInstanceMethod(main, "onDestroy");
        client.onPageFinished(web, "http://m.gallatia.in/x");
    }

    @Test
    public void testNotificationIsPosted() {
        MainActivity main = main(new Intent());
        main.test_notification();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test notification is the first one posted, titled SHOPAPP.
        assertEquals("SHOPAPP", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.title"));
    }
}
