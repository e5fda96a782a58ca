/*
 * Holds the preferences name "PREFS" in a public, non-final static field.
 */
package com.video.allvideodownloader.Other.settings;

public final class PrefsKeys {
    public static String PREFS_NAME = "PREFS";

    public PrefsKeys() {
    }
}
