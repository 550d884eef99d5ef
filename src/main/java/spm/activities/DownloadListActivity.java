/*
 * Activity that lists files in GALLATIA/Downloads on external storage, newest first, and opens a
 * tapped file in another app. onCreate reads the directory and turns each file whose name has a
 * dot into a Download holding the file, name, extension, path and a thumbnail colour chosen by
 * extension. It hands that list to DownloadsAdapter on listView1. Tapping a row picks a MIME type
 * from substrings of the file name and starts ACTION_VIEW; the up button finishes the activity.
 */
package spm.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import gallatia.in.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import spm.adapters.DownloadsAdapter;
import spm.models.Download;

public class DownloadListActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.downloads_fragment);
        this.setTitle("MY DOWNLOADS");
        File All_Download_Dir = new File(Environment.getExternalStorageDirectory()+"/GALLATIA/Downloads");
        // listFiles returns null when the directory is missing or unreadable; an existing empty
        // directory gives an empty array, so the list is empty and no toast appears.
        File[] files = All_Download_Dir.listFiles();
        // newest first
        if (!(files == null))
            Arrays.sort(files,new Comparator() {
                public int compare(Object o1, Object o2) {
                    long if1 = ((File) o1).lastModified();
                    long if2 = ((File) o2).lastModified();
                    // Sorts in descending order of lastModified, so the newest file comes first;
                    // equal times keep their relative order.
                    return (if1 > if2)?-1:(if1 < if2)? 1:0;
                }
        });
        if(files==null) Toast.makeText(getApplicationContext(),"No Downloads found",Toast.LENGTH_LONG).show();
        else
        {
            ArrayList<Download> download_list = new ArrayList<>();
            for(int i=0;i< files.length;i++) {
                File fil = files[i];
                Download d = new Download();
                    try {
                        d.setF(fil);
                        // The extension is the uppercased text after the last dot, e.g.
                        // "report.final.pdf" gives "PDF". With no dot, lastIndexOf is -1 and the
                        // next line's substring(0, -1) throws.
                        d.setExtension(fil.getName().substring(fil.getName().lastIndexOf(".") + 1, fil.getName().length()).toUpperCase());
                        d.setFile_name(fil.getName().substring(0, fil.getName().lastIndexOf(".")));
                    }
                    catch(Exception e){
                        // Files or folders whose names contain no dot are left out of the list.
                        continue;
                    }
                    d.setPath(fil.getAbsolutePath());
                    // Green is the default colour for any extension not matched below.
                    d.setThumb_color("#9FE554");
                    // PDF, MP3 and ZIP need an exact match, while the DOC, PPT and XLS tests use
                    // contains, so DOCX, PPTX and XLSX get the same colours as DOC, PPT and XLS.
                    if(d.getExtension().equals("PDF")) d.setThumb_color("#EC4747");
                    else if(d.getExtension().contains("DOC")) d.setThumb_color("#338899");
                    else if(d.getExtension().contains("PPT")) d.setThumb_color("#FF8333");
                    else if(d.getExtension().contains("XLS")) d.setThumb_color("#089E1E");
                    else if(d.getExtension().equals("MP3")) d.setThumb_color("#07C5CB");
                    else if(d.getExtension().equals("ZIP")) d.setThumb_color("#EF0C92");


                download_list.add(d);

            }

            ListView lv;

            lv = (ListView) findViewById(R.id.listView1);
            DownloadsAdapter adapter = new DownloadsAdapter(getApplicationContext(), download_list);
            lv.setAdapter(adapter);

            // Click event for single list row
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Download d = (Download)lv.getItemAtPosition(position);
                       String file_name=d.getFile().getName();
                       Uri uri = Uri.fromFile(d.getF());
                       Intent intent = new Intent(Intent.ACTION_VIEW);

                    if(file_name.contains(".doc") || file_name.contains(".docx")) {
                        intent.setDataAndType(uri, "application/msword");
                    }
                    else if(file_name.contains(".pdf")) {
                        intent.setDataAndType(uri, "application/pdf");
                    } else if(file_name.contains(".ppt") || file_name.contains(".pptx")) {
                        intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
                    } else if(file_name.contains(".xls") || file_name.contains(".xlsx")) {
                        intent.setDataAndType(uri, "application/vnd.ms-excel");
                    } else if(file_name.contains(".zip") || file_name.contains(".rar")) {
                        intent.setDataAndType(uri, "application/octet-stream");
                    } else if(file_name.contains(".rtf")) {
                        intent.setDataAndType(uri, "application/rtf");
                    } else if(file_name.contains(".wav") || file_name.contains(".mp3")) {
                        // Both .wav and .mp3 files are sent with audio/x-wav.
                        intent.setDataAndType(uri, "audio/x-wav");
                    } else if(file_name.contains(".gif")) {
                        intent.setDataAndType(uri, "image/gif");
                    } else if(file_name.contains(".jpg") || file_name.contains(".jpeg") || file_name.contains(".png")) {
                        // .jpg, .jpeg and .png files are all sent with image/jpeg.
                        intent.setDataAndType(uri, "image/jpeg");
                    } else if(file_name.contains(".txt")) {
                        intent.setDataAndType(uri, "text/plain");
                    } else if(file_name.contains(".3gp") || file_name.contains(".mpg") ||
                            file_name.contains(".mpeg") || file_name.contains(".mpe") || file_name.contains(".mp4") || file_name.contains(".avi")) {
                        intent.setDataAndType(uri, "video/*");
                    } else {
                        // unknown extension: Android offers all installed applications to choose from
                        intent.setDataAndType(uri, "*/*");
                    }


                    try {
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the application context, not from an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getApplicationContext().startActivity(intent);
                    }
                    catch(Exception e)
                    {
                        // Any exception from startActivity, including no app matching the type,
                        // ends here and shows the toast instead of a crash.
                        Toast.makeText(getApplicationContext(),"No reader found to open this file.",Toast.LENGTH_LONG).show();
                    }
                }
            });

        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar up arrow, enabled in onCreate, closes the activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
