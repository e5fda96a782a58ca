/*
 * Checks MainActivity's menu and back handling. The folder item is reported as handled and opens
 * DirectoryChooserActivity. Back goes one page back in the WebView before it finishes the screen.
 */
package com.video.allvideodownloader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.video.downloader.all.allvideodownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void folderMenuItemOpensTheChooser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // clickMenuItem returns the value of onOptionsItemSelected, which must be true for the
        // folder item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_folder));
        assertEquals(DirectoryChooserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backGoesBackInTheBrowserFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // Robolectric's WebView keeps the history that the test gives it: two visited pages.
        shadowOf(webView).pushEntryToHistory("http://www.google.com");
        shadowOf(webView).pushEntryToHistory("http://www.google.com/search?q=cats");

        // With two entries, canGoBack is true, so goBack runs exactly once and the URL returns to
        // the first entry.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals("http://www.google.com", webView.getUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Now on the first entry, canGoBack is false, so the default back handling finishes the
        // activity.
        assertTrue(activity.isFinishing());
    }
}
