/*
 * Hosts the app's main screen: a WebView fragment showing the shop site, a side drawer with
 * category pickers and shortcut buttons, a banner ad and a notification badge on the action bar.
 * onCreate builds the views, adds the WebView fragment, then starts two background tasks: one
 * loads the category lists and then decides which page to open first, the other fetches the unread
 * announcement count for the bell badge. Every page load goes through load_url, which usually
 * calls recontruct_url to append the user, category, version and device parameters read from
 * SharedPref. Category ids and the user id live in SharedPref and are shared by the URL builder,
 * the category loader and the menu reload path.
 */
package spm.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import gallatia.in.Analytics;
import gallatia.in.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import firebase.MyFirebaseInstanceIDService;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import spm.fragments.BaseFragment;
import spm.fragments.cat_fragment;
import spm.fragments.catc_fragment;
import spm.lib.BadgeDrawable;
import spm.lib.CatHelper;
import spm.lib.SharedPref;
import spm.models.Cat;
import spm.models.Download;

@SuppressLint("NewApi")
public class MainActivity extends ActionBarActivity
{
    /**
     * Set by create_fragments from the lists loaded in HttpAsyncTask and cleared by reload_menu
     * before a reload.
     */
    Cat selected_cat, selected_catc;
    int notification_count = 0;
    // Nav drawer title
    private CharSequence mDrawerTitle;
    // used to store app title
    private CharSequence mTitle;
    private final String HOME_URL = "http://m.shop.example/app_home";
    private final String PROFILE_URL = "http://m.shop.example/app_profile";
    private final String ORDER_URL = "http://m.shop.example/app_order";
    /**
     * The single WebView fragment added by initWebView; load_url and the refresh and bell actions
     * do nothing while it is null.
     */
    private BaseFragment current_fragment;
    ProgressDialog pd;
    private DrawerLayout mDrawerLayout;
    private LinearLayout mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    // Admob
    private AdView mAdView;
    Button cat_btn, btn_home, btn_profile, btn_order;
    cat_fragment cat_fragment;
    catc_fragment catc_fragment;
    Menu menu;
    /**
     * The last URL handed to the WebView, after any parameters were appended.
     */
    String last_url="";
    /**
     * The refresh action item, kept so showProgressBar and hideProgressBar can swap its action
     * view; it stays null until the options menu is inflated with the drawer closed.
     */
    private MenuItem optionsMenu;
    /**
     * Filled on the background thread by HttpAsyncTask and read by create_fragments in
     * onPostExecute, so they are only valid after the task finishes.
     */
    List<Cat> cats;
    List<Cat> catcs;
    boolean ad_loaded = false;
    /**
     * Created on the main thread, so the delayed drawer open and close runnables run on the UI
     * thread.
     */
    final Handler handler = new Handler();
    private Handler dummy_handler;



    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Built once and reused by HttpAsyncTask and DownloadsListTask; not cancelable, so the
        // user waits until each task dismisses it.
        pd = new ProgressDialog(this);
        pd.setMessage("Loading..");
        pd.setCancelable(false);
        setContentView(R.layout.activity_main);
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        ad_loaded = true;
        int PERMISSION_ALL = 1;
        String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};

        // Storage permissions are requested at runtime only on Marshmallow and later, and only if
        // one of the two is not yet granted.
        if(ExUtils.hasMarshmallow())
        {
            if(!hasPermissions(this, PERMISSIONS))
            {
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
            }
        }

        // Both titles start as the activity title; setTitle later changes mTitle, which the drawer
        // toggle restores when the drawer closes.
        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (LinearLayout) findViewById(R.id.left_drawer);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);



        // Swaps the action bar title while the drawer is open, and shows mTitle again when it
        // closes.
        mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout, R.drawable.ic_drawer, R.string.app_name)
        {
            public void onDrawerClosed(View view)
            {
                ActionBar actionBar = getSupportActionBar();
                actionBar.setTitle(mTitle);
            }

            public void onDrawerOpened(View drawerView)
            {
                ActionBar actionBar = getSupportActionBar();
                actionBar.setTitle(mDrawerTitle);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Must run before any load_url call, because load_url and the menu actions need
        // current_fragment to reach the WebView.
        initWebView();
        setSupportProgressBarVisibility(true);
        cat_btn = (Button) findViewById(R.id.btn_cat);
        // The tag drives a two-state toggle: "not_selected" means the catc list is showing with a
        // down arrow, "clicked" means the cat list is showing with an up arrow.
        cat_btn.setTag("not_selected");
        cat_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each click flips the tag and arrow and swaps which list fragment fills the menu
                // area; the first click shows the cat list.
                if(cat_btn.getTag().equals("clicked"))
                {
                    cat_btn.setTag("not_selected");
                    cat_btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
                    show_catcs();
                }
                else
                {
                    cat_btn.setTag("clicked");
                    cat_btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_black_24dp, 0);
                    show_cats();
                }
            }
        });
        btn_home = (Button) findViewById(R.id.btn_home);
        btn_profile = (Button) findViewById(R.id.btn_profile);
        btn_order = (Button) findViewById(R.id.btn_order);
        // The three shortcut buttons load fixed site pages with the usual parameters appended,
        // then close the drawer.
        btn_home.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                load_url(HOME_URL, true);
                closeDrawer();

            }
        });

        btn_profile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                load_url(PROFILE_URL, true);
                closeDrawer();
            }
        });

        btn_order.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                load_url(ORDER_URL, true);
                closeDrawer();
            }
        });
        // Loads the category lists off the main thread; its onPostExecute builds the menu
        // fragments and opens the first page, so nothing is loaded into the WebView before it
        // completes.
        new HttpAsyncTask().execute("load_new");
        new NotificationAsyncTask().execute("");

        Intent i= new Intent();
        i.setAction("com.gallatia.notification");
        sendBroadcast(i);


        // Subscribes to the push topic that CatHelper builds for this user.
        FirebaseMessaging.getInstance().subscribeToTopic(new CatHelper(this.getApplicationContext()).user_sub_channel());
        send_info_to_server();

    }

    /**
     * Posts the user id, app version, push token and phone info to the server at most once every
     * 12 hours. The "na" value marks that nothing was sent yet. For example, after a send at time
     * T, a call at T plus 5 hours returns early, while a call at T plus 13 hours posts again. The
     * new timestamp is stored before the request starts, so a failed post still counts toward the
     * 12-hour wait.
     */
    public void send_info_to_server()
    {
        String last_sent = SharedPref.get_string(getApplicationContext(),"last_sent");
        if(!last_sent.equals("na"))
        {
            Long last_l = Long.parseLong(last_sent);
            if(System.currentTimeMillis()-last_l<12L*60L*60L*1000L)
            {
                return;
            }
        }
        SharedPref.store_string(getApplicationContext(),"last_sent",""+System.currentTimeMillis());
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", ""+SharedPref.get_int(getApplicationContext(), "user_id"));

        String version = "";
        // If the package lookup throws, the version is sent blank instead of stopping the report.
        try {
            PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {

        }
        params.put("app_version", version);
        params.put("fcm_token", SharedPref.get_string(getApplicationContext(),"fcm_token"));
        params.put("phone_info", MyFirebaseInstanceIDService.phone_info());
        // The response is ignored on both success and failure; nothing on screen depends on this
        // call.
        client.post("http://www.shop.example/app_info.json",params,new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {


            }

            @Override
            public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error)
            {

            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }


    /**
     * Closes only the left drawer view that holds the category pickers and shortcut buttons.
     */
    public void closeDrawer()
    {
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Shows a notification with fixed text that reopens this activity with "message" and "link"
     * extras. CLEAR_TOP with SINGLE_TOP brings an existing instance to the front. The text's
     * hashCode serves as both the PendingIntent request code and the notification id, so posting
     * the same text again replaces the earlier notification.
     */
    public void test_notification()
    {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("message", "When you show longer text in notification message, you can notice that the text is stripped away. So if want to show the full text in multiple lines, you need to use additional");
        intent.putExtra("link", "http://m.shop.example/courses");
        int NOTIFICATION_ID = "When you show longer text in notification message, you can notice that the text is stripped away. So if want to show the full text in multiple lines, you need to use additional".hashCode();
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), NOTIFICATION_ID, intent, 0);
        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(this).setContentTitle("SHOPAPP").setColor(getResources().getColor(R.color.notification_color)).setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher)).setSmallIcon(R.drawable.ic_stat_app_icon2).setStyle(new NotificationCompat.BigTextStyle().bigText("When you show longer text in notification message, you can notice that the text is stripped away. So if want to show the full text in multiple lines, you need to use additional")).setContentText("When you show longer text in notification message, you can notice that the text is stripped away. So if want to show the full text in multiple lines, you need to use additional");
        mBuilder.setAutoCancel(true);
        mBuilder.setVibrate(new long[]{500, 200, 500, 500, 200, 100});
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(uri);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }


    /**
     * Returns true below Marshmallow, or when the context or array is null, because runtime checks
     * are skipped in those cases. Otherwise it returns false at the first permission that is not
     * granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Keeps the menu so later code can update the bell badge. Menu items are inflated only while
     * the drawer is closed, so optionsMenu stays unset if the menu is first built with the drawer
     * open.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.menu = menu;
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        if (!drawerOpen)
        {
            getMenuInflater().inflate(R.menu.main, menu);
            optionsMenu = menu.findItem(R.id.action_refresh);

            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The drawer toggle gets the event first so the home icon opens and closes the drawer. After
     * that, the bell and refresh items are handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        switch (item.getItemId())
        {

            // Opens the announcements page, then sets the count to zero and redraws the bell badge
            // so it shows 0.
            case R.id.action_bell:
                if(current_fragment!=null)
                {
                    load_url("http://m.shop.example/annoucements/",true);
                    closeDrawer();
                    notification_count = 0;
                    LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.action_bell).getIcon();
                    setBadgeCount(getApplicationContext(), icon, "" + notification_count);
                }
                break;

            case R.id.action_refresh:
                if(current_fragment!=null)
                    current_fragment.getmWebView().reload();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;

    }


    /**
     * Stores the title so that closing the drawer, or restoreActionBar, shows it again.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        mTitle = title;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(mTitle);
        actionBar.setDisplayShowHomeEnabled(true);
    }


    /**
     * Called after the menu is inflated to reset standard navigation and show mTitle again.
     */
    public void restoreActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);

    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Replaces the refresh action with a progress bar layout; hideProgressBar clears the action
     * view to show the plain icon again. Both do nothing until the refresh item exists.
     */
    public void showProgressBar()
    {
        if (optionsMenu != null)
        {
            MenuItemCompat.setActionView(optionsMenu, R.layout.action_progressbar);
            System.out.println("PROGREE");
        }

    }public void hideProgressBar()
    {
        if (optionsMenu != null)
        {
            MenuItemCompat.setActionView(optionsMenu, null);
        }

    }

    /**
     * Adds one WebView fragment to frame_container and puts it on the back stack under "webview".
     * The commit is asynchronous, but the fragment reference is usable at once.
     */
    public void initWebView()
    {
        current_fragment = new BaseFragment(null);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .add(R.id.frame_container, current_fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack("webview")
                .commit();

    }


    /**
     * syncState after restore and onConfigurationChanged forwarding keep the drawer indicator
     * matching the drawer state, as ActionBarDrawerToggle requires.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    /**
     * Back always asks for confirmation and finishes the activity on yes, so the default back
     * handling, including popping the fragment back stack, never runs.
     */
    @Override
    public void onBackPressed()
    {
        new AlertDialog.Builder(this).setTitle("Really Exit?").setMessage("Are you sure you want to exit?").setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface arg0, int arg1)
            {
                MainActivity.this.finish();
            }
        }).create().show();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5
     * = 28 px.
     */
    public int GetPixelsFromDips(float dips)
    {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }

    /**
     * Scans the downloads folder off the main thread, then either shows a toast or opens the list
     * screen.
     */
    public void my_downloads()
    {
        new DownloadsListTask().execute("");
    }


    /**
     * Orders files by last-modified time, oldest first; equal times compare as 0.
     */
    class Pair implements Comparable
    {
        public long t;
        public File f;

        public Pair(File file)
        {
            f = file;
            t = file.lastModified();
        }

        public int compareTo(Object o)
        {
            long u = ((Pair) o).t;
            return t < u ? -1 : t == u ? 0 : 1;
        }
    }

    /**
     * Closes the drawer, then starts DownloadListActivity.
     */
    public void showDownloadList(Download[] files)
    {
        closeDrawer();
        Intent intent = new Intent(this, DownloadListActivity.class);
        startActivity(intent);
    }

    /**
     * Both swaps use commitAllowingStateLoss so they can run after state is saved; any exception
     * from the replace is swallowed and the menu area stays as it was.
     */
    public void show_cats()
    {
        try
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.menu_fragment, cat_fragment);
            ft.commitAllowingStateLoss();
        }
        catch(Exception exp)
        {

        }
    }

    public void show_catcs()
    {
        try
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.menu_fragment, catc_fragment);
            ft.commitAllowingStateLoss();
        }
        catch(Exception exp)
        {

        }
    }

    /**
     * Builds both list fragments from the loaded lists. For cats the first selected entry wins
     * because of the break, while for catcs the last selected entry wins. If no cat is selected
     * and the list is not empty, the first cat is marked selected and its id is saved as cat_id.
     * The method ends by showing the catc list, which matches the button's initial "not_selected"
     * tag and down arrow.
     */
    public void create_fragments()
    {
        cat_fragment = new cat_fragment();
        cat_fragment.setCats(cats);



        catc_fragment = new catc_fragment();
        catc_fragment.set_cats(catcs);
        for(Cat c:cats)
        {
            if(c.is_selected())
            {
                selected_cat = c;
                break;
            }
        }

        for(Cat c:catcs)
        {
            if(c.is_selected())
            {
                selected_catc = c;
            }
        }
        if(selected_cat!=null)
        {
            cat_btn.setText(selected_cat.getName());
        }
        else {
            if(cats.size()>0)
            {

                SharedPref.store_int(getApplicationContext(), "cat_id", cats.get(0).getId());
                cat_btn.setText(cats.get(0).getName());
                cats.get(0).set_selected(true);
                selected_cat = cats.get(0);

            }

        }




        show_catcs();
    }

    /**
     * Appends app_user_id, cat_id, catc_id and app_version, joined with "&" if the URL already
     * holds "&" or "?", otherwise started with "?". For example, a path with no query, user 5, cat
     * 3 and catc 7 becomes path?app_user_id=5&cat_id=3&catc_id=7&app_version=... When cat_id is -1
     * the stored preparingfor_id is used instead. Manufacturer and model are added only when
     * dont_show_instruction is not 1 and Analytics.is_later is false.
     */
    public String recontruct_url(String url)
    {

        int user_id = SharedPref.get_int(getApplicationContext(), "user_id");
        int cat_id = SharedPref.get_int(getApplicationContext(), "cat_id");
        int catc_id = SharedPref.get_int(getApplicationContext(), "catc_id");
        if(cat_id==-1)
        {
            cat_id = SharedPref.get_int(getApplicationContext(),"preparingfor_id");
        }
        if(url.contains("&")||url.contains("?"))
        {
            url+="&app_user_id="+user_id+"&cat_id="+cat_id+"&catc_id="+catc_id;
        }
        else
        {
            url+="?app_user_id="+user_id+"&cat_id="+cat_id+"&catc_id="+catc_id;
        }

        String version = "";
        try {
            PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {

        }
        url+="&app_version="+version;


        if(SharedPref.get_int(getApplicationContext(),"dont_show_instruction")!=1)
        {
            if(!Analytics.is_later)
            {
                url+="&manufacturer=" + Build.MANUFACTURER + "&phone_model=" + Build.MODEL;
            }
        }

        return url;
    }

    /**
     * Accepts only http or https URLs whose host, lowercased, is the site domain itself or one of
     * its subdomains. The dot in the endsWith check rejects hosts that merely end with the same
     * letters. A URL without a scheme or host returns false.
     */
    private boolean is_site_url(String url)
    {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if(scheme == null || host == null)
        {
            return false;
        }
        if(!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
        {
            return false;
        }
        host = host.toLowerCase();
        return host.equals("shop.example") || host.endsWith(".shop.example");
    }

    /**
     * Pass reconstruct as false for URLs that already carry their parameters, as the notification
     * link path does. Nothing loads if the WebView fragment is missing.
     */
    public void load_url(String url, boolean reconstruct)
    {
        if(reconstruct)
        {
            url = recontruct_url(url);
        }

        if(current_fragment!=null)
        {
            WebView mweb = current_fragment.getmWebView();
            last_url = url;
            mweb.loadUrl(url);

        }
    }

    /**
     * Requests a fresh banner into the same AdView.
     */
    public void refreshad()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        ad_loaded = true;
    }

    /**
     * Resets the selection and the button to its "not_selected" state, then reruns the category
     * load. That reload reads the ids from SharedPref again and rebuilds both fragments.
     */
    public void reload_menu()
    {
        selected_cat = null;
        selected_catc = null;
        cat_btn.setTag("not_selected");
        cat_btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
        new HttpAsyncTask().execute("load_stored");
    }

    /**
     * Reuses the badge layer if it is already a BadgeDrawable, otherwise creates one. mutate keeps
     * the change from spreading to other drawables that share this icon's state, and the badge is
     * then put back into the ic_badge layer.
     */
    public static void setBadgeCount(Context context,LayerDrawable icon, String count)
    {
        BadgeDrawable badge;
        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        if (reuse != null && reuse instanceof BadgeDrawable)
        {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }

        badge.setCount(count);
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    /**
     * Loads both category lists in the background, then on the main thread builds the menu
     * fragments and chooses the first page.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pd.show();
        }
        /**
         * The cat id is resolved in order: stored cat_id, then preparingfor_id, then the first
         * loaded cat's id if both were -1. The resolved id and the stored catc_id select which
         * catcs are fetched.
         */
        protected String doInBackground(String... urls)
        {
            int cat_id = SharedPref.get_int(getApplicationContext(), "cat_id");

            if(cat_id==-1)
            {
                cat_id = SharedPref.get_int(getApplicationContext(),"preparingfor_id");
            }
            int catc_id = SharedPref.get_int(getApplicationContext(), "catc_id");
            CatHelper ch = new CatHelper(getApplicationContext());
            cats = ch.getCats(cat_id);
            if(cat_id==-1)
            {
                if(cats.size()>0)
                {
                    cat_id = cats.get(0).getId();

                }
            }

            Log.d("CAT ID................", "" + cat_id);
            catcs = ch.getCatcs(cat_id, catc_id);
            return "";
        }

        protected void onPostExecute(String result)
        {
            pd.dismiss();

            // A "link" extra, usually from a notification, decides the first page; it is dropped
            // unless is_site_url accepts it.
            create_fragments();
            String url = getIntent().getStringExtra("link");
            if(url!=null && !is_site_url(url))
            {
                getIntent().removeExtra("link");
                url = null;
            }

            // Only user_id is appended here, using the same "&" or "?" rule as recontruct_url, and
            // the URL is loaded without reconstruction.
            if(url!=null)
            {
                if(url.contains("&")||url.contains("?"))
                {
                    url+="&user_id="+ SharedPref.get_int(getApplicationContext(),"user_id");
                }
                else
                {
                    url+="?user_id="+ SharedPref.get_int(getApplicationContext(),"user_id");
                }

                load_url(url, false);
                // The extra is removed after use so a later rerun of this task, for example from
                // reload_menu, does not open the link again.
                getIntent().removeExtra("link");
                // When the link came with a notification id, the drawer opens after 2 seconds and
                // closes after 4, both through handler.
                if(getIntent().hasExtra("notification_id"))
                {
                    // Briefly open the drawer when launched from a notification
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mDrawerLayout.openDrawer(mDrawerList);
                        }
                    },2000);
                    getIntent().getIntExtra("notification_id",0);
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mDrawerLayout.closeDrawer(mDrawerList);
                        }
                    },4000);


                }
            }
            else
            {
                // Without a usable link, the home page opens with the full set of parameters
                // appended.
                load_url("http://m.shop.example/app_home",true);
            }
        }
    }

    /**
     * Lists the GALLATIA/Downloads folder on external storage. listFiles returns null when the
     * folder is missing or can't be read, and the null is passed on as is.
     */
    private class DownloadsListTask extends AsyncTask<String, Void, Download[]>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pd.show();
        }
        protected Download[] doInBackground(String... urls)
        {

            File dir = new File(Environment.getExternalStorageDirectory() + "/GALLATIA/Downloads");
            File[] files = dir.listFiles();
            Download[] downloads;

            if (files == null)
            {
                downloads = null;
            } else {
                downloads = new Download[files.length];
                for (int i =0;i<files.length;i++)
                {
                    File fil = files[i];
                    Download d = new Download();
                    d.setF(fil);
                    d.setFile_name(fil.getName());
                    d.setPath(fil.getAbsolutePath());
                    downloads[i] = d;
                }
                // Sorting relies on the natural ordering of Download.
                Arrays.sort(downloads);
            }
            return downloads;
        }

        /**
         * Both a null result and an empty folder produce the "No Downloads Found" toast.
         */
        protected void onPostExecute(Download[] files)
        {
            pd.dismiss();
            if(files==null || files.length==0)
            {
                Toast.makeText(getApplicationContext(),"No Downloads Found",Toast.LENGTH_LONG).show();
            }
            else
            {
                showDownloadList(files);
            }



        }
    }

    /**
     * Fetches the unread announcement count, with the usual parameters, and shows it on the bell
     * badge.
     */
    private class NotificationAsyncTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... urls)
        {

            String url = recontruct_url("http://m.shop.example/annoucements/notification_count.json");
            String nt_count = CatHelper.GET(url);

            // If the response is not valid JSON or lacks the key, the count keeps its previous
            // value.
            try
            {
                JSONObject noti_count = new JSONObject(nt_count);
                notification_count = noti_count.getInt("notification_count");

            } catch (JSONException e) {
                e.printStackTrace();
            }



            return null;
        }

        protected void onPostExecute(String result)
        {
            // The badge is updated only if the options menu has already been created; otherwise it
            // keeps its current state.
            if(menu!=null)
            {
                LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.action_bell).getIcon();
                setBadgeCount(getApplicationContext(), icon, "" + notification_count);
            }
        }
    }

}
