/*
 * Checks the ad helper under Robolectric. A connected device gets exactly one AdView in a visible
 * banner container, however often loadBannerAd is called. Offline, the container is hidden and
 * left empty. The test also reads the log lines the ad listeners write when a load ends. The first
 * two tests rely on Robolectric's default active network, which reports connected.
 */
package com.video.allvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookAdsHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bannerFillsItsContainerOnceWhileConnected() {
        LinearLayout container = new LinearLayout(context);

        FacebookAdsHelper.loadBannerAd(context, container);
        // The second call on the same container must not add a second AdView.
        FacebookAdsHelper.loadBannerAd(context, container);

        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
    }

    @Test
    public void adListenersHearHowTheLoadEnded() {
        FacebookAdsHelper.loadInterstitialAd(context);
        FacebookAdsHelper.loadBannerAd(context, new LinearLayout(context));

        // Both loads end in failure here. The interstitial listener is expected to log "error"
        // under the "Full ad" tag, and the banner listener to log exactly once under "Failed".
        assertEquals("error", ShadowLog.getLogsForTag("Full ad").get(0).msg);
        assertEquals(1, ShadowLog.getLogsForTag("Failed").size());
    }

    @Test
    public void bannerContainerIsHiddenWhileOffline() {
        // Clearing the active network info makes the device look offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        LinearLayout container = new LinearLayout(context);

        FacebookAdsHelper.loadBannerAd(context, container);

        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
    }
}
