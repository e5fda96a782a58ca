/*
 * Drives DirectoryChooserActivity through its dialogs and folder list. The tests pick the internal
 * storage root, create a subfolder, move into it and back up, and confirm or cancel. They also
 * cover the refusals when the root is gone. Results are read from "downloadFolder" in the default
 * shared preferences, from the shown folder label, from the started activity and from whether the
 * screen is finishing. The first test also opens VideoDownloaderBrowserActivity to see the saved
 * folder in use.
 */
package com.video.allvideodownloader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.video.downloader.all.allvideodownloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DirectoryChooserActivityTest {
    private DirectoryChooserActivity activity;
    private SharedPreferences prefs;
    private File root;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        root = Environment.getExternalStorageDirectory();
        // After setup() the storage-root dialog is the latest dialog, which pickInternalRoot
        // relies on.
        activity = Robolectric.buildActivity(DirectoryChooserActivity.class).setup().get();
    }

    private String shownFolder() {
        return ((TextView) activity.findViewById(R.id.txtvSelectedFolder)).getText().toString();
    }

    private void pickInternalRoot() {
        // The internal root is expected as the first child of the dialog. Its label is checked
        // before the click so a reordered dialog fails here instead of picking another root.
        LinearLayout roots = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.LinearRootDialog);
        Button internal = (Button) roots.getChildAt(0);
        assertEquals(activity.getString(R.string.dialog_root_internal), internal.getText().toString());
        internal.performClick();
    }

    @Test
    public void chosenFolderBecomesTheDownloadFolder() throws InterruptedException {
        pickInternalRoot();
        assertEquals(root.getAbsolutePath(), shownFolder());

        activity.findViewById(R.id.btnNewFolder).performClick();
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.edit1)).setText("Movies");
        // Button02 in the new-folder dialog creates the named folder under the shown folder and
        // closes the dialog.
        create.findViewById(R.id.Button02).performClick();
        File movies = new File(root, "Movies");
        assertTrue(movies.isDirectory());
        assertFalse(create.isShowing());

        ListView list = activity.findViewById(R.id.directoryList);
        // The list follows the folder through its FileObserver, whose events come from another thread.
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // List entries are folder names, not paths.
        assertEquals("Movies", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        assertEquals(movies.getAbsolutePath(), shownFolder());

        activity.findViewById(R.id.btnNavUp).performClick();
        // Going up from Movies returns to the chosen root.
        assertEquals(root.getAbsolutePath(), shownFolder());
        activity.findViewById(R.id.btnNavUp).performClick();
        // A second step up at the chosen root stays there, so navigation never climbs above the
        // root picked in the dialog.
        assertEquals(root.getAbsolutePath(), shownFolder());

        shadowOf(list).performItemClick(0);
        // Movies is selected again so confirm saves it. Confirm writes the path, starts
        // MainActivity and finishes the screen.
        activity.findViewById(R.id.btnConfirm).performClick();
        assertEquals(movies.getAbsolutePath(), prefs.getString("downloadFolder", null));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A new download screen reads "downloadFolder" for its save-folder label.
        VideoDownloaderBrowserActivity download = Robolectric.buildActivity(VideoDownloaderBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/clip.mp4"))).setup().get();
        assertEquals(movies.getAbsolutePath(),
                ((TextView) download.findViewById(R.id.textSaveFolder)).getText().toString());
    }

    @Test
    public void newFolderInARootThatCouldNotBeListedIsRefused() {
        // The root can be deleted only because it is empty. Once it is gone, the listing fails and
        // the create dialog closes without making the folder.
        assertTrue(root.delete());
        pickInternalRoot();

        activity.findViewById(R.id.btnNewFolder).performClick();
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.edit1)).setText("Movies");
        create.findViewById(R.id.Button02).performClick();

        assertFalse(create.isShowing());
        assertFalse(new File(root, "Movies").exists());
    }

    @Test
    public void confirmRefusesAFolderThatCannotBeWrittenEvenWithACard() {
        // The field is set directly so the storage-card check passes, leaving only the writability
        // check. That check fails because the root is deleted after being chosen, so nothing is
        // saved and the screen stays open.
        activity.hasExternalStorage = true;
        pickInternalRoot();
        assertTrue(root.delete());

        activity.findViewById(R.id.btnConfirm).performClick();

        assertNull(prefs.getString("downloadFolder", null));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelLeavesTheDownloadFolder() {
        pickInternalRoot();

        // Cancel finishes without writing "downloadFolder".
        activity.findViewById(R.id.btnCancel).performClick();

        assertNull(prefs.getString("downloadFolder", null));
        assertTrue(activity.isFinishing());
    }
}
