package com.video.allvideodownloader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;

import com.video.downloader.all.allvideodownloader.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Static helpers for the network state, the disclaimer dialog, file names and storage folders.
 */
public final class MediaUtils {

    /**
     * True only when there is an active network and it reports itself connected; no active network
     * at all gives false rather than an exception.
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Accepting with the box ticked stores "disclaimerFull" false, so the dialog is not shown
     * again; declining closes the activity.
     */
    public static void showDisclaimer(final Activity activity, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_disclaimer);
        dialog.setCancelable(false);

        final CheckBox checkbox = dialog.findViewById(R.id.checkRemind);
        Button yesButton = dialog.findViewById(R.id.Button01);
        Button noButton = dialog.findViewById(R.id.Button02);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkbox.isChecked()) {
                    editor.putBoolean("disclaimerFull", false);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.finish();
            }
        });

        dialog.show();
    }

    /**
     * The extension of the link's last path segment with its dot, without query or fragment;
     * ".mp4" when the segment has none.
     */
    public static String getFileExtension(String url) {
        String path = url.split("[?#]")[0];
        // With no '/' the index is -1, so the whole string is the segment.
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        return dot >= 0 ? segment.substring(dot) : ".mp4";
    }

    /**
     * Replaces the characters that a file name can't hold with '_'. Slashes are left in place.
     */
    public static String cleanFileName(String name) {
        // Backslash, colon, '*', '?', quote, '<', '>', '|' and control characters each become one
        // '_'. For example, "clip.mp4?token=1" becomes "clip.mp4_token=1".
        return name.replaceAll("[\\\\:*?\"<>|\\p{Cntrl}]", "_");
    }

    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // Returns null when MimeTypeMap finds no extension in the link, and also when it knows no
        // type for the extension.
        if (extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * The primary external storage first, then each path of SECONDARY_STORAGE.
     */
    @SuppressWarnings("deprecation")
    public static ArrayList<File> getStorageDirs() {
        ArrayList<File> dirs = new ArrayList<File>();
        dirs.add(Environment.getExternalStorageDirectory());
        // When the variable is unset, the list holds only the primary storage. When it is set, it
        // may name several folders joined by ':'.
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(":")) {
                dirs.add(new File(path));
            }
        }
        return dirs;
    }
}
