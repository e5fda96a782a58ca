/*
 * Creates ClipService under Robolectric and writes to the shared clipboard. A web link must start
 * VideoDownloaderBrowserActivity with the link as EXTRA_TEXT and FLAG_ACTIVITY_NEW_TASK set. Plain
 * words must start nothing.
 */
package com.video.allvideodownloader.Other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.video.allvideodownloader.activity.VideoDownloaderBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ClipServiceTest {

    @Test
    public void copiedWebLinksOpenTheDownloadScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate, which registers the clipboard listener. The service is never
        // destroyed here, so the listener stays registered for the whole test.
        Robolectric.buildService(ClipService.class).create();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://example.com/v/clip.mp4"));
        // Idling the main looper runs any pending clip-change callback before the result is
        // checked.
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent it returns. The null at the end therefore
        // means the second clip started nothing new.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoDownloaderBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.com/v/clip.mp4", started.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        clipboard.setPrimaryClip(ClipData.newPlainText("words", "just some words"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
