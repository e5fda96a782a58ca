/*
 * Drives VideoDownloaderBrowserActivity from view and share intents, with a temporary download
 * folder. setUp saves that folder as "downloadFolder" and sets "disclaimerFull" to false so the
 * full disclaimer stays away. Most tests also set "disclaimerDownload" to false. The cases are a
 * delayed DownloadManager request for web links, a copy by the screen's own task for file links
 * with a success or problem toast, the overwrite question, the shown file name, the empty-share
 * alert, the storage permission request, and both disclaimers. Requests are read from
 * ShadowDownloadManager, which records them without fetching anything.
 */
package com.video.allvideodownloader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.video.downloader.all.allvideodownloader.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloaderBrowserActivityTest {
    /**
     * Each test gets a fresh directory, deleted afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;
    private File folder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        folder = temp.newFolder("downloads");
        // commit() writes at once, so the activity sees these values when it starts.
        prefs.edit().putString("downloadFolder", folder.getPath()).putBoolean("disclaimerFull", false).commit();
    }

    /**
     * setup() runs create, start, resume and visible. The screen reads the intent during those
     * steps, so its fields and dialogs are ready on return.
     */
    private VideoDownloaderBrowserActivity open(Intent intent) {
        return Robolectric.buildActivity(VideoDownloaderBrowserActivity.class, intent).setup().get();
    }

    private VideoDownloaderBrowserActivity openLink(String url) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private String shownName(VideoDownloaderBrowserActivity activity) {
        return ((EditText) activity.findViewById(R.id.editFileName)).getText().toString();
    }

    /**
     * Requests enqueued by the screen are counted here instead of being downloaded.
     */
    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void startWaitsOutTheCountdownThenEnqueuesTheDownload() {
        prefs.edit().putBoolean("disclaimerDownload", false).commit();
        VideoDownloaderBrowserActivity activity = openLink("http://example.com/videos/clip.mp4");

        assertEquals(folder.getPath(), ((TextView) activity.findViewById(R.id.textSaveFolder)).getText().toString());
        // The shown name is the link's last path segment.
        assertEquals("clip.mp4", shownName(activity));

        activity.findViewById(R.id.startBtn).performClick();
        // Nothing is enqueued after 2 seconds of looper time. After 3 more seconds, 5 in all, one
        // request exists, so the start waits between 2 and 5 seconds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, downloads().getRequestCount());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request request = downloads().getRequest(0);
        // The destination is a file URI made from the saved folder and the shown name. The MIME
        // type comes from the ".mp4" extension.
        assertEquals(Uri.parse("file://" + folder.getPath() + "/clip.mp4"), shadowOf(request).getDestination());
        assertEquals(Uri.parse("http://example.com/videos/clip.mp4"), shadowOf(request).getUri());
        assertEquals("video/mp4", shadowOf(request).getMimeType());
        // The screen finishes once the request is enqueued.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadDisclaimerComesFirstAndCanBeTurnedOff() {
        // "disclaimerDownload" is not set in this test, so pressing start shows the download
        // disclaimer and enqueues nothing until it is accepted.
        VideoDownloaderBrowserActivity activity = openLink("http://example.com/videos/clip.mp4");

        activity.findViewById(R.id.startBtn).performClick();
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        assertEquals(0, downloads().getRequestCount());

        ((CheckBox) disclaimer.findViewById(R.id.checkRemind)).setChecked(true);
        disclaimer.findViewById(R.id.Button01).performClick();

        // Accepting with the box ticked stores false, and the request is already counted right
        // after the click, with no looper time passed.
        assertFalse(prefs.getBoolean("disclaimerDownload", true));
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void fileLinkIsCopiedByTheScreensOwnTask() throws Exception {
        prefs.edit().putBoolean("disclaimerDownload", false).commit();
        File source = new File(temp.newFolder("source"), "small.mp4");
        // A 5000-byte source is written so the length check below shows the whole file was copied.
        byte[] data = new byte[5000];
        Arrays.fill(data, (byte) 7);
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(data);
        }
        VideoDownloaderBrowserActivity activity = openLink(Uri.fromFile(source).toString());

        String downloadOk = app.getString(R.string.downloadOk);
        // File links skip DownloadManager. The toast text is downloadOk, a space and the copy's
        // path, and the request count stays 0.
        startAndAwaitToast(activity, downloadOk);

        File copy = new File(folder, "small.mp4");
        assertEquals(downloadOk + " " + copy.getPath(), ShadowToast.getTextOfLatestToast());
        assertEquals(5000, copy.length());
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void failedCopyIsToastedAsAProblem() throws Exception {
        prefs.edit().putBoolean("disclaimerDownload", false).commit();
        // The source file does not exist, so the copy fails.
        VideoDownloaderBrowserActivity activity = openLink(Uri.fromFile(new File(temp.getRoot(), "missing.mp4")).toString());

        String downloadProblem = app.getString(R.string.downloadProblem);
        startAndAwaitToast(activity, downloadProblem);

        assertEquals(downloadProblem, ShadowToast.getTextOfLatestToast());
        // The toast is exactly downloadProblem, and no file is left in the download folder.
        assertFalse(new File(folder, "missing.mp4").exists());
    }

    /** Starts the download and waits for the screen's own task to toast its outcome. */
    private void startAndAwaitToast(VideoDownloaderBrowserActivity activity, String start) throws InterruptedException {
        activity.findViewById(R.id.startBtn).performClick();
        // Five seconds cover the countdown. The copy then runs off the main thread, so the loop
        // polls up to 100 times 50 ms until the latest toast starts with the expected text.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && !ShadowToast.getTextOfLatestToast().startsWith(start); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void existingFileAsksBeforeOverwriting() throws Exception {
        prefs.edit().putBoolean("disclaimerDownload", false).commit();
        // An empty file with the same name makes start ask titled R.string.exist, and nothing is
        // enqueued until the positive button is pressed.
        new File(folder, "clip.mp4").createNewFile();
        VideoDownloaderBrowserActivity activity = openLink("http://example.com/videos/clip.mp4");

        activity.findViewById(R.id.startBtn).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exist), shadowOf(question).getTitle().toString());
        assertEquals(0, downloads().getRequestCount());

        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button click posted, which enqueues the request.
        ShadowLooper.idleMainLooper();
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void fileNameShownForLinks() {
        // The query stays in the name, with '?' made file-safe; the extension is read without it.
        assertEquals("clip.mp4_token=1", shownName(openLink("http://example.com/v/clip.mp4?token=1")));
        // A segment without an extension gets ".mp4" appended.
        assertEquals("clip.mp4", shownName(openLink("http://example.com/v/clip")));
        String longName = "a_very_long_video_title_that_goes_on_and_on_and_on";
        // A name this long is replaced by "File_0" with the extension kept. The query and fragment
        // are left out of the extension.
        assertEquals("File_0.webm", shownName(openLink("http://example.com/v/" + longName + ".webm?x=1#t")));
    }

    @Test
    public void emptySharedLinkShowsTheAlertAndCloseFinishes() {
        // A share with empty EXTRA_TEXT shows the noVideoLink alert, and its neutral button
        // finishes the screen.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "");
        VideoDownloaderBrowserActivity activity = open(share);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.noVideoLink), shadowOf(alert).getMessage().toString());

        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageIsAskedForAndADenialIsToasted() {
        VideoDownloaderBrowserActivity activity = openLink("http://example.com/videos/clip.mp4");

        // The storage permission is requested with code 1 when the screen opens. A denied result
        // for that code toasts a fixed message.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied to read your External storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullDisclaimerAcceptedWithTheBoxTickedIsNotShownAgain() {
        // Removing the key brings the full disclaimer back on open.
        prefs.edit().remove("disclaimerFull").commit();
        openLink("http://example.com/videos/clip.mp4");
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());

        ((CheckBox) disclaimer.findViewById(R.id.checkRemind)).setChecked(true);
        disclaimer.findViewById(R.id.Button01).performClick();
        // Accepting with the box ticked closes the dialog and stores "disclaimerFull" as false.
        assertFalse(disclaimer.isShowing());
        assertFalse(prefs.getBoolean("disclaimerFull", true));

        openLink("http://example.com/videos/clip.mp4");
        // The second open shows no new dialog, so the latest dialog is still the first one.
        assertEquals(disclaimer, ShadowDialog.getLatestDialog());
    }

    @Test
    public void fullDisclaimerDeclinedClosesTheScreen() {
        prefs.edit().remove("disclaimerFull").commit();
        VideoDownloaderBrowserActivity activity = openLink("http://example.com/videos/clip.mp4");

        // Button02 declines, which closes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.Button02).performClick();
        assertTrue(activity.isFinishing());
    }
}
