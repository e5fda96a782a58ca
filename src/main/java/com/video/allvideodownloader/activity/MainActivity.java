/*
 * Launcher screen that puts a BrowserFragment into R.id.container and makes sure the default
 * download folder exists on external storage. It loads an interstitial ad at start, and the folder
 * menu item later tries to show that ad before opening DirectoryChooserActivity. Back first walks
 * the fragment's WebView history and only leaves the screen when there is no page to go back to.
 */
package com.video.allvideodownloader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.video.allvideodownloader.BrowserFragment;
import com.video.allvideodownloader.FacebookAdsHelper;
import com.video.downloader.all.allvideodownloader.R;

import java.io.File;

/**
 * Launcher screen: shows the browser and opens the download folder chooser from its menu.
 */
public class MainActivity extends AppCompatActivity {
    private BrowserFragment browserFragment;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The default download folder that the download screen falls back to.
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/All Video Downloader");
        if (!folder.exists()) {
            // mkdirs also creates any missing parent directories.
            folder.mkdirs();
        }

        browserFragment = new BrowserFragment();
        // replace leaves this fragment as the container's only fragment, and the tests find it
        // there by R.id.container. onBackPressed relies on the same instance through the field.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, browserFragment).commit();

        // Loaded once per onCreate; showInterstitialAd is only called from the folder menu item.
        FacebookAdsHelper.loadInterstitialAd(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the folder item as handled. Any other item goes to the default
        // handling.
        if (item.getItemId() == R.id.action_folder) {
            FacebookAdsHelper.showInterstitialAd();
            startActivity(new Intent(this, DirectoryChooserActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // webView is a field of the fragment and is checked for null before use. When it is null
        // or has no history, the default back handling finishes the screen.
        if (browserFragment.webView != null && browserFragment.webView.canGoBack()) {
            browserFragment.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
