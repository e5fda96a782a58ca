// Stand-in for the Audience Network ads SDK, which no registry here serves: it never loads an ad.
package com.facebook.ads;

public final class AdSettings {
    /**
     * Does nothing, unlike the real SDK.
     */
    public static void addTestDevice(String deviceId) {
    }
}
