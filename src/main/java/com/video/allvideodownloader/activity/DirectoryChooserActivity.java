/*
 * Lets the user browse storage, pick a readable and writable folder, save its absolute path in
 * default shared preferences under "downloadFolder" and relaunch MainActivity. onCreate shows a
 * dialog with one button per storage directory, and the tapped button's path becomes rootPath and
 * the first folder passed to changeDirectory. changeDirectory rebuilds the sorted subdirectories
 * array and folderNames list behind the adapter, sets currentDir and replaces the FileObserver
 * that reloads on changes. currentDir is shared by list taps, the up button, folder creation and
 * confirm; cancel rewrites the "folder" preference and finishes.
 */
package com.video.allvideodownloader.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.EnvironmentCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.video.allvideodownloader.MediaUtils;
import com.video.downloader.all.allvideodownloader.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DirectoryChooserActivity extends AppCompatActivity {
    /**
     * Set in onCreate from getStorageRoots; when true, every storage directory gets a root button
     * and createFolder skips its null and write checks.
     */
    boolean hasExternalStorage = false;
    /**
     * Folder currently listed; null until a root button is tapped, and set by changeDirectory only
     * after its contents were read.
     */
    File currentDir;
    private ImageButton navUpButton;
    private Button confirmButton;
    private Button cancelButton;
    private TextView selectedFolderText;
    private ListView directoryList;
    private FloatingActionButton newFolderButton;
    /**
     * Indexed in step with folderNames: both are sorted the same way, so a list position picks the
     * matching File.
     */
    private File[] subdirectories;
    private FileObserver fileObserver;
    private ArrayAdapter<String> adapter;
    private ArrayList<String> folderNames;
    /**
     * Path of the chosen root; the up button stops once currentDir's path equals it.
     */
    private String rootPath;
    private SharedPreferences prefs;
    /**
     * Overwritten by each createFolder call with the typed name.
     */
    String newFolderName = "NewFolder";
    private SharedPreferences.Editor editor;

    /**
     * Formats args with String.format and logs at debug level under a fixed tag.
     */
    private static void logDebug(String format, Object... args) {
        Log.d("DirectoryChooser", String.format(format, args));
    }

    /**
     * Returns paths that look like removable SD card roots, possibly none; onCreate treats a
     * non-empty result as external storage present and uses its first entry for the second root
     * button.
     */
    private String[] getStorageRoots() {
        List<String> roots = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] externalDirs = this.getExternalFilesDirs(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (int index = 0; index < externalDirs.length; ++index) {
                    File dir = externalDirs[index];
                    // Keeps the part before "/Android", so
                    // "/storage/ABCD-1234/Android/data/x/files" becomes "/storage/ABCD-1234".
                    String storagePath = dir.getPath().split("/Android")[0];
                    // Only removable volumes count on Lollipop and later; the KitKat branch below
                    // can only test whether the volume is mounted.
                    if (Environment.isExternalStorageRemovable(dir)) {
                        roots.add(storagePath);
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                for (int index = 0; index < externalDirs.length; ++index) {
                    File dir = externalDirs[index];
                    String storagePath = dir.getPath().split("/Android")[0];
                    String state = EnvironmentCompat.getStorageState(dir);
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        roots.add(storagePath);
                    }
                }
            }
        }

        // Fall back to the mount table when no removable storage was reported
        if (roots.isEmpty()) {
            String output = "";

            try {
                // Runs the shell mount listing filtered to vold block devices, with stderr merged
                // into the read output; any failure leaves output empty and adds nothing.
                Process process = new ProcessBuilder().command("sh", "-c", "mount | grep /dev/block/vold").redirectErrorStream(true).start();
                process.waitFor();
                InputStream inputStream = process.getInputStream();
                byte[] buffer = new byte[1024];
                int count;

                while ((count = inputStream.read(buffer)) != -1) {
                    output = output + new String(buffer, 0, count);
                }

                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!output.trim().isEmpty()) {
                String[] lines = output.split("\n");
                for (int index = 0; index < lines.length; ++index) {
                    // Takes the third space-separated field of each line as the path; a line with
                    // fewer than three fields throws, which onCreate catches by treating external
                    // storage as absent.
                    roots.add(lines[index].split(" ")[2]);
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int index = 0; index < roots.size(); index++) {
                // On Marshmallow and later keep only paths ending in a volume id like "1a2b-3c4d":
                // "/storage/1a2b-3c4d" stays while "/storage/emulated/0" is dropped.
                if (!roots.get(index).toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
                    Log.d("TAG", roots.get(index) + " might not be extSDcard");
                    roots.remove(index);
                    // Step back after removing so the element that slid into this slot is checked
                    // too.
                    index--;
                }
            }
        } else {
            for (int index = 0; index < roots.size(); index++) {
                // Older versions keep a path only if its lowercase form contains "ext" or
                // "sdcard", e.g. "/mnt/extsd" stays.
                if (!roots.get(index).toLowerCase().contains("ext") && !roots.get(index).toLowerCase().contains("sdcard")) {
                    Log.d("TAG", roots.get(index) + " might not be extSDcard");
                    roots.remove(index);
                    index--;
                }
            }
        }

        String[] result = new String[roots.size()];

        for (int index = 0; index < roots.size(); ++index) {
            result[index] = roots.get(index);
        }

        return result;
    }

    /**
     * Returns a string resource id for the outcome, which the create dialog shows. When external
     * storage was detected, the null and write checks are skipped.
     */
    static int createFolder(DirectoryChooserActivity activity, String folderName) {
        activity.newFolderName = folderName;
        // With hasExternalStorage false, a null name, no current folder or an unwritable one fails
        // here; a writable folder then means the name was null, giving the generic error.
        if ((activity.newFolderName == null || activity.currentDir == null || !activity.currentDir.canWrite()) && !activity.hasExternalStorage) {
            return activity.currentDir != null && activity.currentDir.canWrite() ? R.string.create_folder_error : R.string.create_folder_error_no_write_access;
        } else {
            File newFolder = new File(activity.currentDir, activity.newFolderName);
            if (newFolder.exists()) {
                return R.string.create_folder_error_already_exists;
            }
            // mkdir creates only the last path segment and reports false when that fails, e.g.
            // when the parent is gone.
            return newFolder.mkdir() ? R.string.create_folder_success : R.string.create_folder_error;
        }
    }

    /**
     * Opens a title-less cancelable dialog: Button02 creates a folder in currentDir from the typed
     * name and toasts the result string, Button01 just closes it.
     */
    static void showCreateFolderDialog(DirectoryChooserActivity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_directory);
        dialog.setCancelable(true);
        Button createButton = dialog.findViewById(R.id.Button02);
        Button dismissButton = dialog.findViewById(R.id.Button01);
        EditText nameInput = dialog.findViewById(R.id.edit1);
        dialog.show();
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The list is refreshed by the FileObserver's CREATE event rather than here.
                Toast.makeText(activity, createFolder(activity, nameInput.getText().toString()), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Lists the subfolders of dir and makes it the current folder; a null, non-directory or
     * unlistable dir only logs and keeps the previous listing and currentDir.
     */
    final void changeDirectory(File dir) {
        if (dir == null) {
            logDebug("Could not change folder: dir was null");
        } else if (dir.isDirectory()) {
            File[] contents = dir.listFiles();
            if (contents != null) {
                int dirCount = 0;
                // First pass counts subfolders so the array can be sized; the second pass below
                // fills it, stopping once all were found.
                for (int index = 0; index < contents.length; ++index) {
                    if (contents[index].isDirectory()) {
                        ++dirCount;
                    }
                }
                this.subdirectories = new File[dirCount];
                this.folderNames.clear();
                int found = 0;
                int fileIndex = 0;
                while (found < dirCount) {
                    if (contents[fileIndex].isDirectory()) {
                        this.subdirectories[found] = contents[fileIndex];
                        this.folderNames.add(contents[fileIndex].getName());
                        found++;
                    }
                    fileIndex++;
                }
                // Both sorts are lexicographic and case-sensitive, and all paths share the same
                // parent prefix, so subdirectories[i] stays the folder named folderNames.get(i).
                Arrays.sort(this.subdirectories);
                Collections.sort(this.folderNames);
                this.currentDir = dir;
                this.selectedFolderText.setText(dir.getAbsolutePath());
                this.adapter.notifyDataSetChanged();
                // Reload the listing when entries are created, deleted or moved; the previous
                // folder's observer is stopped first.
                if (this.fileObserver != null) {
                    this.fileObserver.stopWatching();
                }
                this.fileObserver = new FileObserver(dir.getAbsolutePath(), FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO) {
                    @Override
                    public final void onEvent(int event, String changedPath) {
                        DirectoryChooserActivity.logDebug("FileObserver received event %d", event);
                        // FileObserver events arrive on a background thread, so the reload, which
                        // touches views and the adapter, is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                if (currentDir != null) {
                                    // Reloads whatever currentDir is when this runs; that call
                                    // stops this observer and installs a new one.
                                    changeDirectory(currentDir);
                                }
                            }
                        });
                    }
                };
                this.fileObserver.startWatching();
                logDebug("Changed directory to %s", dir.getAbsolutePath());
            } else {
                logDebug("Could not change folder: contents of dir were null");
            }
        } else {
            logDebug("Could not change folder: dir is no directory");
        }
        // Runs even when the change failed, so the confirm button reflects whether the kept
        // currentDir is writable.
        if (this.currentDir != null) {
            this.confirmButton.setEnabled(this.isWritableDir(this.currentDir));
            this.invalidateOptionsMenu();
        }
    }

    @Override
    @SuppressLint({"InlinedApi"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.directory_chooser);
        // Cancel and confirm write their keys into these default shared preferences through this
        // one editor.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        this.editor = this.prefs.edit();
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_phone_or_sd);
        dialog.setTitle(this.getString(R.string.dialog_root_title));
        // Not cancelable, so the chooser stays behind the dialog until a root button is tapped.
        dialog.setCancelable(false);
        LinearLayout linearLayout = dialog.findViewById(R.id.LinearRootDialog);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        ArrayList<File> storageDirs = MediaUtils.getStorageDirs();
        // Stays null if getStorageRoots throws; hasExternalStorage is then false, so
        // storageRoots[0] below is only read when the array has an entry.
        String[] storageRoots = null;
        try {
            storageRoots = this.getStorageRoots();
            if (storageRoots.length > 0) {
                this.hasExternalStorage = true;
            } else {
                this.hasExternalStorage = false;
            }
        } catch (Exception e) {
            this.hasExternalStorage = false;
        }
        for (int i = 0; i < storageDirs.size(); i++) {
            String fileInfo = "File - " + storageDirs.get(i).getAbsolutePath() + " - " + storageDirs.get(i).canWrite();
            Log.i("canWrite", fileInfo);
            // Unwritable directories get a button anyway when external storage was detected.
            if (storageDirs.get(i).canWrite() || this.hasExternalStorage) {
                Button button = new Button(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                params.setMargins(10, 10, 10, 10);
                button.setLayoutParams(params);
                button.setBackground(getResources().getDrawable(R.drawable.btn_background));

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Converts 12dp to pixels, rounded: at density 2.0, 12*2.0+0.5 = 24.5 becomes 24.
                int padding = (int) ((12 * metrics.density) + 0.5f);
                button.setPadding(padding, padding, padding, padding);
                button.setTextColor(getResources().getColor(R.color.white));
                // The second button points at the detected SD root instead of the second storage
                // directory.
                if (i == 1 && this.hasExternalStorage) {
                    button.setTag(storageRoots[0]);
                } else {
                    button.setTag(storageDirs.get(i).getAbsolutePath());
                }
                // First button is labeled internal memory and second SD card; any further one
                // shows its path in quotes.
                if (i == 0) {
                    button.setText(this.getString(R.string.dialog_root_internal));
                    button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_internal_memory), null, null, null);
                } else if (i == 1) {
                    button.setText(this.getString(R.string.dialog_root_sd));
                    button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_sd_card), null, null, null);
                } else {
                    button.setText("' " + storageDirs.get(i).getAbsolutePath() + " '");
                }

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        dialog.dismiss();
                        // The tag path becomes rootPath, the ceiling for the up button, and the
                        // first folder listed.
                        rootPath = (String) button.getTag();
                        changeDirectory(new File(rootPath));
                    }
                });
                linearLayout.addView(button);
            }
        }
        dialog.show();

        this.newFolderButton = this.findViewById(R.id.btnNewFolder);
        this.confirmButton = this.findViewById(R.id.btnConfirm);
        this.cancelButton = this.findViewById(R.id.btnCancel);
        this.navUpButton = this.findViewById(R.id.btnNavUp);
        this.selectedFolderText = this.findViewById(R.id.txtvSelectedFolder);
        this.directoryList = this.findViewById(R.id.directoryList);
        this.newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                showCreateFolderDialog(DirectoryChooserActivity.this);
            }
        });
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Failures while returning become a toast instead of a crash.
                if (isWritableDir(DirectoryChooserActivity.this.currentDir)) {
                    try {
                        // Reached only with a non-null currentDir, since isWritableDir rejects
                        // null; a tap on an unwritable folder does nothing.
                        returnSelectedDir(DirectoryChooserActivity.this);
                    } catch (Exception e) {
                        Toast.makeText(DirectoryChooserActivity.this.getApplicationContext(), "Cannot set this folder as default, try select another one", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Reads the previous "folder" value, defaulting to an "All Video Downloader"
                // folder in external storage, and writes it back so the key is stored afterwards.
                String previousFolder = prefs.getString("folder", Environment.getExternalStorageDirectory().getPath() + "/All Video Downloader");
                String where = "Nothing selected, back to " + previousFolder;
                Log.i("FolderPicker", where);
                editor.putString("folder", previousFolder);
                editor.apply();
                editor.commit();
                finish();
            }
        });
        this.directoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> listView, final View view, final int position, final long index) {
                logDebug("Selected index: %d", position);
                // Bounds check ignores taps whose position no longer matches the current array,
                // e.g. after a reload shrank it.
                if (subdirectories != null && position >= 0 && position < subdirectories.length) {
                    changeDirectory(subdirectories[position]);
                }
            }
        });
        this.navUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (DirectoryChooserActivity.this.currentDir != null) {
                    File parentDir = DirectoryChooserActivity.this.currentDir.getParentFile();
                    // Stops at the filesystem top or once currentDir's path equals rootPath, e.g.
                    // with rootPath "/storage/emulated/0" the user cannot go up to
                    // "/storage/emulated".
                    if (parentDir != null && !DirectoryChooserActivity.this.currentDir.getPath().equals(DirectoryChooserActivity.this.rootPath)) {
                        DirectoryChooserActivity.this.changeDirectory(parentDir);
                    }
                }
            }
        });
        // The adapter wraps folderNames itself, so changeDirectory updates the list by mutating it
        // and calling notifyDataSetChanged; both exist before any root button can be tapped, since
        // taps are handled after onCreate returns.
        this.folderNames = new ArrayList<>();
        this.adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, this.folderNames);
        this.directoryList.setAdapter(this.adapter);
    }

    /**
     * Returns true only for an existing directory that can be read and written, also when external
     * storage was detected.
     */
    private boolean isWritableDir(File dir) {
        // A null dir short-circuits before any file call.
        if (dir != null && dir.isDirectory() && dir.canRead() && dir.canWrite()) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Watching is paused while the activity is hidden and resumed in onResume; the observer is
        // null until a root is chosen.
        if (this.fileObserver != null) {
            this.fileObserver.stopWatching();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.fileObserver != null) {
            this.fileObserver.startWatching();
        }

    }

    /**
     * Saves currentDir's absolute path under "downloadFolder" with a synchronous commit, then
     * starts MainActivity with NEW_TASK and CLEAR_TOP and finishes this activity.
     */
    static void returnSelectedDir(DirectoryChooserActivity activity) {
        if (activity.currentDir != null) {
            logDebug("Returning %s as result", activity.currentDir.getAbsolutePath());
        }

        Intent result = new Intent();
        if (activity.currentDir != null) {
            result.putExtra("selected_dir", activity.currentDir.getAbsolutePath());
        }
        // From here on currentDir must be non-null; the confirm handler guarantees this through
        // isWritableDir.
        Log.i("FolderPicker", "Selected " + activity.currentDir.getAbsolutePath());
        activity.editor.putString("downloadFolder", activity.currentDir.getAbsolutePath());
        activity.editor.commit();
        Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
}
