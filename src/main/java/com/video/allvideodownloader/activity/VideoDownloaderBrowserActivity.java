/*
 * Takes a video link from the launching intent, derives a save folder and file name, and lets the
 * user edit the name before downloading. The start button leads to an overwrite prompt when the
 * file exists; otherwise it shows a download disclaimer until the user opts out, then a 4-second
 * countdown for one package name. The countdown ends in startDownload. startDownload hands the
 * link to the system DownloadManager and, only if building or enqueuing that request throws, falls
 * back to VideoDownloadTask. That task streams the URL into the file and reports progress through
 * a custom notification. The fields videoUrl, folderPath, fileName and fileExtension are shared:
 * refreshFileInfo must set fileExtension before buildFileName runs.
 */
package com.video.allvideodownloader.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.video.allvideodownloader.FacebookAdsHelper;
import com.video.allvideodownloader.MediaUtils;
import com.video.downloader.all.allvideodownloader.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

@SuppressLint("ShowToast")
@SuppressWarnings("deprecation")
public class VideoDownloaderBrowserActivity extends AppCompatActivity {
	/**
	 * Holds the link when it arrives as intent data; stays null when the link is shared as text
	 * instead.
	 */
	private Uri dataUri = null;

	/**
	 * fileName starts empty so the comparison in onClick never meets null; outputPath is set just
	 * before a download and shown in the completion toast.
	 */
	private String videoUrl, fileName = "", outputPath = "", fileExtension, folderPath;
	/**
	 * fileSizeMb is whole megabytes, rounded down; downloadedPercent is the highest percent posted
	 * so far; fileCount is the number of entries in the save folder, used for the short fallback
	 * name.
	 */
	private int fileSizeMb, notificationId, downloadedPercent, fileCount;

	private TextView folderText;
	private EditText fileNameInput;
	Button startButton;
	/**
	 * A single notification is built in onCreate, and every progress update edits its content view
	 * before posting it again.
	 */
	private Notification notification;
	private NotificationManager notificationManager;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	/**
	 * Refreshed in onCreate and onResume and compared when the start button is pressed.
	 */
	static String packageName;
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_download);

		packageName = getPackageName();

		// The request result arrives later in onRequestPermissionsResult under code 1; creation
		// goes on without waiting for it.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}

		FacebookAdsHelper.loadBannerAd(this, findViewById(R.id.adViewDownload));

		// Get the intent that started this activity and its data URI
		Intent intent = getIntent();
		dataUri = intent.getData();

		folderText = this.findViewById(R.id.textSaveFolder);
		fileNameInput = this.findViewById(R.id.editFileName);
		startButton = this.findViewById(R.id.startBtn);

		// Get the intent and her source
		if (dataUri != null)
			videoUrl = dataUri.toString();
		else
			try {
				// Used only when there is no data URI; the extra may be absent, which leaves
				// videoUrl null for the check below.
				videoUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
			} catch (NullPointerException e) {
				Log.w("Error", "nullPointerException");
				showAlert("Error!", getString(R.string.noVideoLink));
				videoUrl = null;
			}

		try {
			// An empty or single-space link shows the alert and clears videoUrl so refreshFileInfo
			// returns early. A null link makes equals throw, and the catch ends the process.
			if (videoUrl.equals("") || videoUrl.equals(" ")) {
				showAlert("Error!", getString(R.string.noVideoLink));
				videoUrl = null;
			}
		} catch (NullPointerException e) {
			System.exit(0);
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		/* Manage the disclaimer */
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		// Shown on every opening until the "disclaimerFull" preference becomes false; the shared
		// editor is handed to the helper.
		if (prefs.getBoolean("disclaimerFull", true)) {
			MediaUtils.showDisclaimer(VideoDownloaderBrowserActivity.this, editor);
		}

		// Opening counter, incremented and committed synchronously: a stored 4 becomes 5.
		int numeroApertureDownloaderBrowser = prefs.getInt("numApertureDownloaderBrowser", 0) + 1;
		SharedPreferences.Editor editor1 = prefs.edit();
		editor1.putInt("numApertureDownloaderBrowser", numeroApertureDownloaderBrowser);
		editor1.commit();

		// Set soft input mode
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Define the parameters and set up a notification
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// Tapping the notification opens MainActivity.
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// The notification is first posted from onProgressUpdate, so the initial text and 10% bar
		// stay only until that first update overwrites them.
		notification = new Notification(R.mipmap.ic_launcher, getString(R.string.notificationTitle),
				System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.contentView = new RemoteViews(getPackageName(), R.layout.download_progress);
		notification.contentIntent = pendingNotificationIntent;
		notification.contentView.setImageViewResource(R.id.status_icon, R.mipmap.ic_launcher);
		notification.contentView.setTextViewText(R.id.status_text, "simulation in progress");
		notification.contentView.setProgressBar(R.id.status_progress, 100, 10, false);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Elaborate on basis from information the name and extension of the file
		refreshFileInfo();
		// Set the information on the activity
		folderText.setText(folderPath);
		// The field already went through buildFileName, so the input shows the cleaned name with
		// its extension.
		fileNameInput.setText(fileName);
		startButton.setEnabled(true);
		fileNameInput.setEnabled(true);

		startButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public final void onClick(View v) {
				// Rebuilds only when the user edited the name, so an untouched name is not
				// processed twice; typing "clip" with extension ".mp4" gives "clip.mp4".
				if (!fileName.equals(fileNameInput.getText().toString())) {
					fileName = fileNameInput.getText().toString();
					buildFileName();
				}
				// Same folder and name that startDownload will use for outputPath, so the check
				// matches the real destination.
				final File file = new File(folderPath + "/" + fileName);
				Log.i("CheckFile", folderPath + "/" + fileName);
				if (file.exists()) {
					final Activity activity = VideoDownloaderBrowserActivity.this;
					final AlertDialog dialog = new AlertDialog.Builder(activity).create();
					dialog.setTitle(getString(R.string.exist));
					dialog.setMessage(getString(R.string.sure));
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(
							R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Confirming an overwrite starts the download directly,
									// skipping the disclaimer and the countdown.
									startButton.setEnabled(false);
									dialog.cancel();
									startDownload();
								}
							});
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(
							R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
					dialog.setIcon(R.mipmap.ic_launcher);
					dialog.show();
				}
				else
				{
					final Activity activity = VideoDownloaderBrowserActivity.this;

					// Shown before each new download until the user ticks the remind box and
					// accepts.
					if (prefs.getBoolean("disclaimerDownload", true)) {

						final Dialog dialog = new Dialog(activity);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.dialog_disclaimer);
						// Not cancelable, so only the two buttons can close it.
						dialog.setCancelable(false);

						final CheckBox checkbox = dialog.findViewById(R.id.checkRemind);

						final Button noButton = dialog.findViewById(R.id.Button02);
						final Button yesButton = dialog.findViewById(R.id.Button01);

						yesButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The opt-out is stored only when the user accepts; declining
								// keeps the disclaimer for next time.
								if (checkbox.isChecked()) {
									editor.putBoolean("disclaimerDownload", false);
									editor.commit();
								}

								startDownload();
								dialog.dismiss();
							}
						});

						noButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});

						dialog.show();
					}
					else
					{
						if (packageName.equals("com.video.downloader.all.allvideodownloader")) {
							// Disabled during the countdown, so a second tap starts no second download.
							startButton.setEnabled(false);
							// Four seconds with one-second ticks; the label shows the whole
							// seconds left, rounded down, before onFinish starts the download.
							new CountDownTimer(4000, 1000) {

								public void onTick(long millisUntilFinished) {
									startButton.setText("Download will start in: " + (millisUntilFinished / 1000));
								}

								public void onFinish() {
									startDownload();

								}

							}.start();
						} else {
							// Any other package name starts the download at once.
							startDownload();
						}
					}
				}
			}
		});
	}

	/******
	 * Inner class, define the AsyncTask in charge of downloading the video file.
	 ******/
	final class VideoDownloadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPostExecute(String result) {
			try {
				// cancelAll removes every notification of the app, including the progress one,
				// before the result is reported.
				notificationManager.cancelAll();
				// downloadFile returns null on any exception, so null means failure.
				if (result == null) {
					Toast.makeText(VideoDownloaderBrowserActivity.this, getText(R.string.downloadProblem),
							Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(VideoDownloaderBrowserActivity.this, getText(R.string.downloadOk) + " " + outputPath,
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(VideoDownloaderBrowserActivity.this, getText(R.string.downloadProblem),
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Random id that is a multiple of 10, from 0 to 9990.
			notificationId = new Random().nextInt(1000) * 10;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Updates arrive for every kilobyte read; only a higher percent than the last one
			// posted refreshes the notification, so each percent is posted at most once.
			if (Integer.parseInt(progress[0]) > downloadedPercent) {
				Log.d("ANDRO_ASYNC", progress[0]);
				downloadedPercent = Integer.parseInt(progress[0]);
				notification.contentView.setTextViewText(R.id.status_text, getText(R.string.downloading) + " "
						+ fileName + " - " + fileSizeMb + " Mb - " + progress[0] + " %");
				notification.contentView.setProgressBar(R.id.status_progress, 100, downloadedPercent, false);
				notificationManager.notify(notificationId, notification);
			}
		}

		@Override
		protected String doInBackground(String... srcUrl) {
			return downloadFile(srcUrl);
		}

		/**
		 * Try to download the video file.
		 */
		private String downloadFile(String... srcUrl) {
			try {
				// The URL is opened twice: once to read the length, then again through openStream
				// for the bytes.
				URL url = new URL(srcUrl[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				int contentLength = connection.getContentLength();
				// An unknown length is -1, which integer division turns into 0 Mb; 5,500,000 bytes
				// give 5.
				fileSizeMb = contentLength / (1024 * 1024);
				Log.d("ANDRO_ASYNC", "Lenght of file: " + fileSizeMb);

				// Written on the background thread and read later by onPostExecute for the toast.
				outputPath = folderPath + "/" + fileName;

				// input stream to read file
				InputStream input = new BufferedInputStream(url.openStream());

				// Output stream to write file
				OutputStream output = new FileOutputStream(outputPath);

				byte data[] = new byte[1024];

				long total = 0, progress = 0;

				int count;

				// read returns -1 at end of stream; count may be smaller than the 1024-byte
				// buffer, so only count bytes are written.
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress, only when the total size is known
					if (contentLength > 0) {
						// Long arithmetic keeps total * 100 from overflowing; 2,750,000 of
						// 5,500,000 bytes gives 50.
						progress = total * 100 / contentLength;
						publishProgress("" + (int) progress);
					}

					output.write(data, 0, count);
				}

				output.flush();

				// closing streams
				output.close();
				input.close();
				// Reached only after the loop completes; any exception jumps to the catch and the
				// method returns null.
				return outputPath;

			} catch (Exception e) {
				e.printStackTrace();
			}

			// A null result tells onPostExecute that the download failed.
			return null;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// A grant needs no action; a denial only shows a toast and the activity stays open.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			} else {
				Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recomputes folderPath, fileCount and fileName from preferences and the link; only
		// onCreate copies them into the views.
		packageName = getPackageName();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		refreshFileInfo();
	}

	private void refreshFileInfo() {
        // Defaults to an "All Video Downloader" folder at the root of external storage.
        folderPath = prefs.getString("downloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/All Video Downloader");
        fileCount = 0;
        try {
            // listFiles returns null when the path is not a readable directory; the retries try a
            // trailing slash, then none, then doubled slashes collapsed ("/sdcard//Videos" becomes
            // "/sdcard/Videos"), and any failure leaves 0.
            fileCount = new File(folderPath + "/").listFiles().length;
        } catch (NullPointerException e) {
            try {
                fileCount = new File(folderPath).listFiles().length;
            } catch (NullPointerException e2) {
                try {
                    folderPath = folderPath.replace("//", "/");
                    fileCount = new File(folderPath + "/").listFiles().length;
                } catch (NullPointerException e3) {
                    fileCount = 0;
                }
            }
        }
		Log.i("nFiles", fileCount + "");
		// An empty link leaves videoUrl null: the alert is up and there is no file name to make.
		if (videoUrl == null) return;
		try {
			// Keeps everything from the last slash, slash included: "a/b/clip.mp4" gives
			// "/clip.mp4"; buildFileName strips the slash later. A link with no slash makes
			// substring(-1) throw and shows the alert.
			fileName = (videoUrl.substring(videoUrl.lastIndexOf("/"), videoUrl.length()));
		} catch (StringIndexOutOfBoundsException e1) {
			showAlert("Error!", getString(R.string.noVideoLink));
		}

		// Must be set before buildFileName, which reads it.
		fileExtension = MediaUtils.getFileExtension(videoUrl);
		buildFileName();
	}

	private void buildFileName() {
		// contains matches anywhere in the name, so a name holding the extension in its middle
		// gets nothing appended.
		if (!fileName.contains(fileExtension)) {
			fileName += fileExtension;
			Log.i("notContainsExt", fileName);
		}

		// Names over 40 characters are replaced: with 12 folder entries and ".mp4" the name
		// becomes "File_12.mp4".
		if (fileName.length() > 40) {
			Log.w("gestisciNomeFile", "nomeFile " + fileName);
			fileName = "File_" + fileCount + fileExtension;
		}

		fileName = MediaUtils.cleanFileName(fileName);

		// Removes the leading slash from refreshFileInfo and any other slash, so the name stays a
		// single entry inside folderPath.
		fileName = fileName.replace("/", "");
	}

	final void startDownload() {

		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// Reset so the first progress update of a new download is posted.
		downloadedPercent = 0;
		startButton.setEnabled(false);
		Uri downloadUri = Uri.parse(videoUrl);
		try {
			outputPath = folderPath + "/" + fileName;
			Log.i("Output", outputPath);
			DownloadManager.Request req = new DownloadManager.Request(downloadUri);
			// The destination is a file URI in the chosen folder, and the MIME type is derived
			// from that same path.
			req.setDestinationUri(Uri.parse("file://" + outputPath));
			req.setMimeType(MediaUtils.getMimeType("file://" + outputPath));
			downloadManager.enqueue(req);
		} catch (Exception e2) {
			e2.printStackTrace();
			Log.i("getExternalPath", Environment.getExternalStorageDirectory().getAbsolutePath());
			// Fallback used only when building or enqueuing the DownloadManager request throws.
			new VideoDownloadTask().execute(videoUrl);
		}
		// The activity closes right after the download is handed off, whichever path took it.
		finish();
		Toast.makeText(this, "Download started", Toast.LENGTH_LONG).show();
	}

	/**
	 * Show an Alert Dialog.
	 * @param title Title of the Alert Dialog.
	 * @param message The message you want show on the Alert Dialog.
	 */
	private void showAlert(String title, String message) {
		// Not cancelable, and its only button closes the activity; used when there is no usable
		// link.
		new AlertDialog.Builder(this).setMessage(message).setTitle(title).setCancelable(false)
				.setNeutralButton(getString(R.string.alertClose), new DialogInterface.OnClickListener() {
					public void onClick(@SuppressWarnings("unused") DialogInterface dialog,
										@SuppressWarnings("unused") int whichButton) {
						finish();
					}
				}).show();
	}
}
