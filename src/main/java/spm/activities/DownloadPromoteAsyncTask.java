/*
 * Background task that refreshes the cached promote_urls JSON at most once per hour.
 * doInBackground reads the time stored under "promte_last_downloaded"; if that time is missing,
 * unparsable, or an hour or more old, it fetches text through CatHelper.GET. It checks that the
 * text parses as a JSONObject, then saves the text under "promote_urls" with a fresh timestamp.
 * The task always returns null.
 */
package spm.activities;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Date;

import org.json.JSONObject;

import spm.lib.CatHelper;
import spm.lib.SharedPref;

public class DownloadPromoteAsyncTask extends AsyncTask<String,Void,String> {
   Context mContext;
    private final String CAT_LIST_URL = "https://m.shop.example/cats/promote_urls.json";
   public DownloadPromoteAsyncTask(Context context) {
       mContext=context;
   }
   @Override
   protected String doInBackground(String... f_url) {
       //if promote urls were downloaded more than 1 hour ago, update them
       String last_downloaded = SharedPref.get_string(mContext,"promte_last_downloaded");
       // The caller's first argument slot is overwritten and used as a flag, so execute needs at
       // least one argument or this throws.
       f_url[0] = "load_new";
       try {
           // Reads the Date.toString text written below; a missing or unparsable value throws and
           // leaves "load_new", so a fetch follows.
           Date downloaded_on = new Date(last_downloaded);
           long intervalInMs = System.currentTimeMillis() - downloaded_on.getTime();
           final long hour_in_ms =  60 * 60 * 1000;

           // For example, a time stored 70 minutes ago gives 4,200,000 ms, which is not under
           // 3,600,000, so a new fetch runs; a future timestamp gives a negative interval and
           // skips it.
           if( intervalInMs < hour_in_ms ) {
               f_url[0] = "loaded";
               //we are in the threshold of one hour
           }
       }
       catch (Exception e) {}

       if(f_url[0].equals("load_new"))
       {
           String cat_list = CatHelper.GET(CAT_LIST_URL);
           boolean valid = false;
           try {new JSONObject(cat_list);
               valid = true;
           } catch(Exception e) { }
           // An invalid response leaves both keys unchanged, so the stale data remains and the
           // next run retries.
           if(valid){
               SharedPref.store_string(mContext,"promote_urls", cat_list);
               SharedPref.store_string(mContext,"promte_last_downloaded",new Date().toString());
           }
       }
       return null;
   }

}
