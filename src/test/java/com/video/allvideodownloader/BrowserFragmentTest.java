/*
 * Runs BrowserFragment inside a fully set-up MainActivity under Robolectric and checks it through
 * the shadow WebView. The tests cover what URL typed text turns into, how the stop/reload button
 * flips its tag and icon, and which links the installed WebViewClient sends to
 * VideoDownloaderBrowserActivity instead of loading them. setUp builds the activity and looks up
 * the fragment and the URL field. The helpers read the last loaded URL and the installed client
 * from the shadow, so no real page is ever fetched.
 */
package com.video.allvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;

import com.video.allvideodownloader.activity.MainActivity;
import com.video.allvideodownloader.activity.VideoDownloaderBrowserActivity;
import com.video.downloader.all.allvideodownloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {
    private MainActivity activity;
    private BrowserFragment browser;
    private EditText urlText;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume. The fragment committed in
        // onCreate is therefore attached, and its views exist, before they are looked up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        browser = (BrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        urlText = activity.findViewById(R.id.urlText);
    }

    private String lastLoaded() {
        // Robolectric's shadow only records loadUrl calls, so this is the URL the fragment asked
        // for, not a page that loaded.
        return shadowOf(browser.webView).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(browser.webView).getWebViewClient();
    }

    @Test
    public void typedTextIsLoadedFromGoAndTheImeAction() {
        urlText.setText("cats");
        activity.findViewById(R.id.go).performClick();
        // Plain words become a search query on the start page's search path.
        assertEquals("http://www.google.com/search?q=cats", lastLoaded());

        urlText.setText("cats & dogs");
        activity.findViewById(R.id.go).performClick();
        // The query is percent-encoded: a space becomes %20, not '+', and '&' becomes %26. Without
        // encoding, the '&' would split the query.
        assertEquals("http://www.google.com/search?q=cats%20%26%20dogs", lastLoaded());

        urlText.setText("www.example.com");
        // The keyboard's GO action loads the URL as well. Text with a dot but no scheme gets the
        // http prefix and is written back into the field.
        urlText.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://www.example.com", lastLoaded());
        assertEquals("http://www.example.com", urlText.getText().toString());

        urlText.setText("youtube cats");
        activity.findViewById(R.id.go).performClick();
        // Text that names that video site is not searched; the start page is loaded instead.
        assertEquals("http://www.google.com", lastLoaded());
    }

    @Test
    public void actionButtonSwitchesBetweenStopAndReload() {
        ImageButton action = activity.findViewById(R.id.action);
        // The button starts in the "stop" state. Each click flips both the tag and the drawable,
        // and a finished page sets it to "reload".
        assertEquals("stop", action.getTag());

        action.performClick();
        assertEquals("reload", action.getTag());
        assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(action.getDrawable()).getCreatedFromResId());

        action.performClick();
        assertEquals("stop", action.getTag());
        assertEquals(R.drawable.ic_close_black_24dp, shadowOf(action.getDrawable()).getCreatedFromResId());

        // The client is called directly because the shadow WebView never finishes a page by
        // itself.
        client().onPageFinished(browser.webView, "http://www.google.com");
        assertEquals("reload", action.getTag());
    }

    @Test
    public void fileLinksAreHandedToTheDownloadScreen() {
        assertFalse(client().shouldOverrideUrlLoading(browser.webView, "http://example.com/page.html"));
        // Returning false lets the WebView load the page itself. An extension-like piece inside a
        // longer path segment, or a word in the host, does not count as a file link.
        assertFalse(client().shouldOverrideUrlLoading(browser.webView, "http://www.movies.example.com/a.txtbook.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        String link = "http://example.com/files/report.PDF";
        assertTrue(client().shouldOverrideUrlLoading(browser.webView, link));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDownloaderBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse(link), started.getData());
        assertEquals("video/*", started.getType());
        assertEquals("http://www.google.com", lastLoaded());
    }

    @Test
    public void onlyMp4ResourcesThatAreNotImagesAreHandedOff() {
        // Neither ".mp4" followed by an image extension nor "mp4" inside the host starts anything.
        client().onLoadResource(browser.webView, "http://example.com/thumbs/clip.mp4.jpg");
        client().onLoadResource(browser.webView, "http://www.mp4.example.com/app.js");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A resource whose path ends in .mp4 is handed off as soon as the page loads it, with no
        // click needed.
        client().onLoadResource(browser.webView, "http://example.com/media/clip.mp4");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDownloaderBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse("http://example.com/media/clip.mp4"), started.getData());
    }
}
