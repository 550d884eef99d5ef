/*
 * Runs as an AsyncTask. onPreExecute posts the builder's notification with an empty bar, and
 * doInBackground copies the response into the file on a worker thread while publishing whole
 * percentages. onProgressUpdate reposts the bar, and onPostExecute replaces it with the result
 * text. The caller's builder and manager are shared by all these steps, and the URL is the first
 * execute argument.
 */
package spm.lib;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves the file at the given URL as dir/file_name, showing its progress on the builder's
 * notification, which says at the end whether the download completed.
 */
public class Downloader extends AsyncTask<String, Integer, Boolean> {
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;
    String dir;
    String file_name;
    int notification_id;

    public Downloader(Context context, NotificationManager mNotifyManager, NotificationCompat.Builder mBuilder,
                      String dir, String file_name) {
        this.mNotifyManager = mNotifyManager;
        this.mBuilder = mBuilder;
        this.dir = dir;
        this.file_name = file_name;
        // Notifications are keyed by the file name's hash, so two downloads with the same name
        // update one notification.
        this.notification_id = file_name.hashCode();
    }

    @Override
    protected void onPreExecute() {
        mBuilder.setProgress(100, 0, false);
        mNotifyManager.notify(notification_id, mBuilder.build());
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // This is -1 when the server sends no length; then every percent is 0 and no progress
            // is published.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(new File(dir, file_name));
            byte[] buffer = new byte[8192];
            long done = 0;
            int read, last_percent = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // The multiplication is done in long so large files don't overflow; for example,
                // 20,000 of 2,000,000 bytes gives 1.
                int percent = total > 0 ? (int) (done * 100 / total) : 0;
                // Publishing only when the percent grows caps the updates at about 100, however
                // many chunks arrive.
                if (percent > last_percent) {
                    last_percent = percent;
                    publishProgress(percent);
                }
            }
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            // Any failure, from connecting to writing, ends as false and shows the failure text.
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        mBuilder.setProgress(100, progress[0], false);
        mNotifyManager.notify(notification_id, mBuilder.build());
    }

    @Override
    protected void onPostExecute(Boolean done) {
        mBuilder.setContentText(done ? "Download complete: " + file_name : "Download failed: " + file_name)
                .setProgress(0, 0, false);
        mNotifyManager.notify(notification_id, mBuilder.build());
    }
}
