/*
 * Watches the clipboard while the service is alive and opens VideoDownloaderBrowserActivity with
 * any copied text that starts with the http or https scheme prefix, passing the text as
 * EXTRA_TEXT. onCreate fetches the clipboard manager and registers the listener, and onDestroy
 * removes that same listener instance. The field must stay the one object given to both calls, or
 * removal would not find it. The service offers no binding.
 */
package com.video.allvideodownloader.Other;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.video.allvideodownloader.activity.VideoDownloaderBrowserActivity;

/**
 * Watches the clipboard and hands each copied web link to the download screen.
 */
public class ClipService extends Service {
    /**
     * Set only in onCreate. The listener reads it, which works because the listener is registered
     * in that same method after the field is assigned.
     */
    private ClipboardManager clipboardManager;

    private final ClipboardManager.OnPrimaryClipChangedListener clipListener =
            new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    ClipData clip = clipboardManager.getPrimaryClip();
                    // A clip can be null, can have no items, or can have a first item with no text
                    // (a URI or intent clip). Each case returns without starting anything.
                    if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
                        return;
                    }
                    String link = clip.getItemAt(0).getText().toString();
                    // The prefix test is case-sensitive, so text beginning with "HTTP" in capitals
                    // opens nothing. Text that only contains a link later on is ignored as well.
                    if (link.startsWith("http://") || link.startsWith("https://")) {
                        Intent intent = new Intent(ClipService.this, VideoDownloaderBrowserActivity.class);
                        intent.putExtra(Intent.EXTRA_TEXT, link);
                        // A Service has no task of its own, so starting an activity from it needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(clipListener);
    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy so no clip change reaches the listener after the service
        // is torn down.
        clipboardManager.removePrimaryClipChangedListener(clipListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
