/*
 * Walks the downloads flow end to end: an empty folder first, then files of each type opened from
 * MainActivity's my_downloads and checked for order, colour, label and MIME type.
 */
package spm.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import gallatia.in.R;
import spm.TestSupport;
import spm.models.Download;

/** My downloads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsShowNewestFirstWithTypeColoursAndOpenViewers() throws Exception {
        Robolectric.buildActivity(DownloadListActivity.class).setup();
        // Before the folder exists, the list activity only toasts that nothing was found.
        assertEquals("No Downloads found", ShadowToast.getTextOfLatestToast());

        File dir = new File(Environment.getExternalStorageDirectory(), "GALLATIA/Downloads");
        dir.mkdirs();
        // Eight files are created: one per type, a name with two dots, and one with no extension.
        String[] names = {"a.pdf", "b.docx", "c.pptx", "d.xls", "e.mp3", "f.zip", "g.v2.txt", "noext"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            Files.writeString(f.toPath(), names[i]);
            // Modification times grow with i, so "g.v2.txt" is the newest; "noext" does not appear
            // in the list, which has seven rows.
            f.setLastModified(1000000L * (i + 1));
        }
        // Both storage permissions are granted before my_downloads is called, and the test then
        // expects the list activity to start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup().get().my_downloads();
        Intent list = TestSupport.nextStartedActivity();
        assertEquals(DownloadListActivity.class.getName(), list.getComponent().getClassName());

        DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class, list).setup().get();
        ListView lv = (ListView) activity.findViewById(R.id.listView1);
        // One expected colour per row, newest first: txt, zip, mp3, xls, pptx, docx, pdf.
        String[] colours = {"#9FE554", "#EF0C92", "#07C5CB", "#089E1E", "#FF8333", "#338899", "#EC4747"};
        assertEquals(colours.length, lv.getCount());
        for (int i = 0; i < colours.length; i++)
            assertEquals(colours[i], ((Download) lv.getItemAtPosition(i)).getThumb_color());
        TextView first = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.txt);
        // The shown name drops only the last extension, so "g.v2.txt" becomes "g.v2", and the
        // thumbnail shows that extension upper-cased.
        assertEquals("g.v2", first.getText().toString());
        assertEquals("TXT", ((TextView) ((android.view.View) first.getParent()).findViewById(R.id.thum)).getText().toString());

        // The MIME types of the view intents, in the same row order; the zip file opens as
        // octet-stream.
        String[] types = {"text/plain", "application/octet-stream", "audio/x-wav", "application/vnd.ms-excel",
                "application/vnd.ms-powerpoint", "application/msword", "application/pdf"};
        for (int i = 0; i < types.length; i++) {
            shadowOf(lv).performItemClick(i);
            assertEquals(types[i], shadowOf(app).getNextStartedActivity().getType());
        }
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // click takes the no-reader path and shows its toast.
        shadowOf(app).checkActivities(true);
        shadowOf(lv).performItemClick(0);
        assertEquals("No reader found to open this file.", ShadowToast.getTextOfLatestToast());
    }
}
