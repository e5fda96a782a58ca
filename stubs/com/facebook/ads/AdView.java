// Stand-in for the Audience Network ads SDK, which no registry here serves: it never loads an ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {
    /**
     * Placement id and size are ignored; the real SDK uses both.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public LoadAdConfig buildLoadAdConfig() {
        return new LoadAdConfig();
    }

    /** With no ad server to ask, the config's listener is told that no ad was loaded. */
    public void loadAd(LoadAdConfig config) {
        if (config.listener != null) {
            config.listener.onError(this, new AdError("No ad server: the ads SDK is a stand-in"));
        }
    }

    public static class LoadAdConfig {
        private AdListener listener;

        public LoadAdConfig withAdListener(AdListener adListener) {
            listener = adListener;
            return this;
        }

        public LoadAdConfig build() {
            return this;
        }
    }
}
