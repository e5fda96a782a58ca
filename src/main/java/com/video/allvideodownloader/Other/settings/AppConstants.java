/*
 * Holds public static, mutable values: a counter, two Boolean flags set to false and true, and
 * resource ids for a dark primary color and a no-action-bar theme.
 */
package com.video.allvideodownloader.Other.settings;

import com.video.downloader.all.allvideodownloader.R;

import java.io.Serializable;

public final class AppConstants
        implements Serializable {
    public static int count = 0;
    public static Boolean fallbackFlag = false;
    public static Boolean defaultFlag = true;
    public static int primaryDarkColorId = R.color.colorPrimaryDark;
    public static int appThemeId = R.style.AppTheme_NoActionBar;
    public AppConstants() {
    }
}
