/*
 * Launches MainActivity with the package's launcher intent, the way a launcher would. It then
 * checks the startup wiring: the application class and its instance, ClipService being started, a
 * BrowserFragment in the container that has loaded the start page, and the default download folder
 * existing on external storage.
 */
package com.video.allvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;


import com.video.allvideodownloader.Other.ClipService;
import com.video.allvideodownloader.activity.MainActivity;
import com.video.downloader.all.allvideodownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Starts the app in its host, Robolectric, the way a launcher does. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry, so a wrong launcher declaration would show
        // up here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(PrefrenceApplication.class, app.getClass());
        assertEquals(app, PrefrenceApplication.getInstance());
        // getNextStartedService returns the first service start recorded on the application, which
        // must be ClipService.
        assertEquals(ClipService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        BrowserFragment browser = (BrowserFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        assertNotNull(browser);
        assertEquals("http://www.google.com", shadowOf(browser.webView).getLastLoadedUrl());
        // MainActivity.onCreate creates this folder, so it must be a directory once setup has
        // finished.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "All Video Downloader").isDirectory());
    }
}
