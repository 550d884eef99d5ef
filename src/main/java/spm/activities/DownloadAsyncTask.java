/*
 * Background task that refreshes the cached category list at most once per hour. doInBackground
 * reads the stored download time; if that time is missing, unparsable, or an hour or more old, it
 * fetches text through CatHelper.GET. It checks that the text parses as a JSONObject and only then
 * stores both the text and a new timestamp in SharedPref. The task always returns null.
 */
package spm.activities;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Date;

import org.json.JSONObject;

import spm.lib.CatHelper;
import spm.lib.SharedPref;

public class DownloadAsyncTask extends AsyncTask<String,Void,String> {
   Context mContext;
   private final String CAT_LIST_URL = "https://m.shop.example/cats/cat_list.json";
   public DownloadAsyncTask(Context context) {
       mContext=context;
   }
   @Override
   protected String doInBackground(String... f_url) {
       //if cat_list_downloaded is older than 1 hours, update cat list
       String last_downloaded = SharedPref.get_string(mContext,"cat_last_downloaded");
       // The caller's first argument slot is overwritten and used as a flag, so execute needs at
       // least one argument or this line throws.
       f_url[0] = "load_new";
       try {
           // Parses the Date.toString text written below; a null or unparsable value throws and
           // leaves "load_new", forcing a download.
           Date downloaded_on = new Date(last_downloaded);
           long intervalInMs = System.currentTimeMillis() - downloaded_on.getTime();
           final long hour_in_ms =  60 * 60 * 1000;

           // For example, a time stored 40 minutes ago gives 2,400,000 ms, which is under
           // 3,600,000, so the download is skipped; a timestamp in the future gives a negative
           // interval and is skipped too.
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
           // On an invalid response neither key is touched, so the old list stays and the next run
           // tries again.
           if(valid){
               SharedPref.store_string(mContext,"category_list", cat_list);
               SharedPref.store_string(mContext,"cat_last_downloaded",new Date().toString());
           }
       }
       return null;
   }

}
