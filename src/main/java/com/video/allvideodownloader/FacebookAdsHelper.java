/*
 * Wraps the Audience Network SDK for two kinds of ad: one interstitial held in a static field, and
 * a banner placed into a caller's LinearLayout. loadInterstitialAd builds a new interstitial when
 * the device is online and runs again each time one is dismissed. This gives showInterstitialAd a
 * loaded ad to show once the network has answered. Both load paths register the test device id
 * before requesting, and the placement ids come from string resources.
 */
package com.video.allvideodownloader;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.video.downloader.all.allvideodownloader.R;

public final class FacebookAdsHelper {
    /**
     * Shared by every caller. Each load while online replaces it, and it stays null until the
     * first such load.
     */
    public static InterstitialAd interstitialAd;
    public static String testDeviceId = "TEST_DEVICE_ID_PLACEHOLDER";

    /**
     * Does nothing when no ad has been created or the current one has not finished loading, so an
     * early call skips the ad instead of waiting.
     */
    public static void showInterstitialAd() {
        if (interstitialAd != null) {
            Log.e("Ads", "show");
            if (interstitialAd.isAdLoaded()) {
                Log.e("Ads", "show");
                interstitialAd.show();

            }
        }
    }

    public static void loadInterstitialAd(final Context context) {
        String placementId = context.getString(R.string.fb_full);

        // When offline, no ad object is created and the previous one, if any, is kept.
        if (MediaUtils.isConnected(context)) {
            interstitialAd = new InterstitialAd(context, placementId);

            AdSettings.addTestDevice(testDeviceId);

            InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Dismissal starts loading a replacement so a later showInterstitialAd call
                    // can find a loaded ad. The listener keeps the same context for that reload.
                    loadInterstitialAd(context);
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    Log.e("Full ad", "error");
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    Log.e("Full ad", "load");
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            };

            interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(interstitialAdListener).build());
        }
    }

    /**
     * Shows a 50dp-high banner in the given layout, or hides the layout when offline. An empty
     * placement id leaves the layout untouched.
     */
    public static void loadBannerAd(final Context context, final LinearLayout mLinearLayout) {
        String placementId = context.getString(R.string.fb_banner);
        AdSettings.addTestDevice(testDeviceId);
        if (!placementId.equalsIgnoreCase("") && placementId != "") {

            final AdView adView = new AdView(context, placementId, AdSize.BANNER_HEIGHT_50);
            if (MediaUtils.isConnected(context)) {
                mLinearLayout.setVisibility(View.VISIBLE);
                // Clears earlier children, so repeated calls leave one banner instead of a stack.
                mLinearLayout.removeAllViews();
                mLinearLayout.addView(adView);
                AdListener adListener = new AdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Ad error callback
                        Log.e("Failed", "" + adError.getErrorMessage());
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Ad loaded callback
                        Log.e("Load", "Load");
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        // Ad clicked callback
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // Ad impression logged callback
                    }
                };
                // Initiate a request to load an ad.
                adView.loadAd(adView.buildLoadAdConfig().withAdListener(adListener).build());

            } else {
                mLinearLayout.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);
            }
        }
    }
}
