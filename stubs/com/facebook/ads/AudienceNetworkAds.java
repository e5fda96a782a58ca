// Stand-in for the Audience Network ads SDK, which no registry here serves: it never loads an ad.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    /**
     * Initializes nothing, unlike the real SDK.
     */
    public static void initialize(Context context) {
    }
}
