package com.video.allvideodownloader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.video.downloader.all.allvideodownloader.R;

public class BrowserFragment extends Fragment {
    /**
     * Start page read from the "home" preference, with the Google home page as the fallback.
     */
    private String homeUrl;
    private EditText urlText;
    private ProgressBar progressBar;
    /**
     * Shared by onLoadResource and shouldOverrideUrlLoading. It is set after a hand-off, so the
     * next call of either one skips media detection once and clears the flag.
     */
    private boolean ignoreNextLoad = false;
    /**
     * Counts matched media URLs. A hand-off happens only when the count reaches exactly 1, and a
     * successful hand-off resets it to 0.
     */
    private int videoHitCount = 0;
    /**
     * Package name captured in onCreateView and compared with the activity's package when the
     * hand-off intent is built.
     */
    private String appPackageName;
    /**
     * Last URL set from the home page or the address field, in the form normalizeUrl produced.
     */
    private String currentUrl;

    private ImageButton goButton;
    public WebView webView;
    /**
     * Read from the "javascript" preference, which defaults to true when the key is missing.
     */
    private Boolean javascriptEnabled;
    private SharedPreferences preferences;
    /**
     * Stop/reload button whose tag, "stop" or "reload", records which action the next click
     * performs. Each place that sets the tag also sets the matching icon.
     */
    ImageButton actionButton;

    public BrowserFragment() {

    }

    private String normalizeUrl(String url) {
        Log.i("URL START - ", url);

        actionButton.setTag("stop");
        actionButton.setImageResource(R.drawable.ic_close_black_24dp);
        String temp = url;
        if (!url.toLowerCase().contains("http://")
                && !url.toLowerCase().contains("https://")
                && !url.toLowerCase().contains("http://www.google.com")) {
            if (url.toLowerCase().contains("www.")) {
                temp = "http://";
            } else {
                temp = "http://www.google.com/search?q=";
                // The search words are encoded, so '&', '+' and '#' stay part of the query.
                url = Uri.encode(url);
            }
            temp += url;
            // The check runs on the possibly encoded text, so an address or search term containing
            // "youtube" ends at the Google home page instead.
            if (url.toLowerCase().contains("youtube")) {
                temp = "http://www.google.com";
            }
        }
        url = temp;
        urlText.setText(url);
        Log.i("URL END - ", url);
        return url;
    }

    /**
     * Hides the soft keyboard and then loads the normalized address. getView() must be non-null,
     * so this only works while the fragment's view exists.
     */
    public void loadEnteredUrl() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        Log.d("URL", urlText.getText().toString());
        webView.loadUrl(normalizeUrl(urlText.getText().toString()));
        // Read after normalizeUrl has rewritten the field, so currentUrl holds the normalized URL,
        // not the raw input.
        currentUrl = urlText.getText().toString();

        actionButton.setTag("stop");
        actionButton.setImageResource(R.drawable.ic_close_black_24dp);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_browser,
                container, false);

        // Hides the host activity's general ad view while the browser is shown. The activity
        // layout must contain adViewGeneral, or this line throws.
        getActivity().findViewById(R.id.adViewGeneral).setVisibility(View.GONE);

        progressBar = view.findViewById(R.id.browserProgress);
        webView = view.findViewById(R.id.webView);

        preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        homeUrl = preferences.getString("home", "http://www.google.com");

        // The preference default only covers a missing key, so a stored empty string is replaced
        // here.
        if (homeUrl.equals("")) {
            homeUrl = "http://www.google.com";
        }

        goButton = view.findViewById(R.id.go);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEnteredUrl();
            }
        });

        actionButton = view.findViewById(R.id.action);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tag "reload" means the page has finished, so a click reloads it and shows the
                // stop icon. Tag "stop" means a load is running, so a click stops it and shows the
                // reload icon.
                if (actionButton.getTag().equals("reload")) {
                    webView.reload();
                    actionButton.setTag("stop");
                    actionButton.setImageResource(R.drawable.ic_close_black_24dp);
                }
                else if (actionButton.getTag().equals("stop")) {
                    webView.stopLoading();
                    actionButton.setTag("reload");
                    actionButton.setImageResource(R.drawable.ic_refresh_black_24dp);
                }
            }
        });

        currentUrl = homeUrl;
        urlText = view.findViewById(R.id.urlText);
        // actionButton and urlText are bound above because normalizeUrl writes to both. The
        // normalized home URL left in the field is what the final loadUrl reads.
        urlText.setText(normalizeUrl(homeUrl));
        urlText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the keyboard's Go action is consumed. Returning false lets every other
                // editor action keep its default handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO: {
                        loadEnteredUrl();
                        return true;
                    }
                }
                return false;
            }
        });

        appPackageName = getActivity().getPackageName();
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);

        javascriptEnabled = preferences.getBoolean("javascript", true);
        if (javascriptEnabled == true) {
            settings.setJavaScriptEnabled(true);
        } else {
            settings.setJavaScriptEnabled(false);
        }

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar reappears when a new load reports under 100 percent and hides at 100, so
                // it is visible only while a page is loading.
                if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }

        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // Touch down and touch up give the WebView focus. Returning false leaves
                        // the event to the WebView's own scrolling and clicking.
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                // The first resource after a hand-off goes straight to the default handling
                // without detection.
                if (ignoreNextLoad) {
                    ignoreNextLoad = false;
                    super.onLoadResource(view, url);
                } else {
                    // Only URLs whose path contains ".MP4" are handed off, so a host such as
                    // www.mp4.example.com is not; the image endings rule out paths such as x.mp4.jpg.
                    if (String.valueOf(Uri.parse(url).getPath()).toUpperCase().contains(".MP4") && !url.toUpperCase().endsWith(".ANI") && !url.toUpperCase().endsWith(".BMP")
                            && !url.toUpperCase().endsWith(".CAL") && !url.toUpperCase().endsWith(".FAX") && !url.toUpperCase().endsWith(".GIF")
                            && !url.toUpperCase().endsWith(".IMG") && !url.toUpperCase().endsWith(".JBG") && !url.toUpperCase().endsWith(".JPE")
                            && !url.toUpperCase().endsWith(".JPEG") && !url.toUpperCase().endsWith(".JPG") && !url.toUpperCase().endsWith(".MAC")
                            && !url.toUpperCase().endsWith(".PBM") && !url.toUpperCase().endsWith(".PCD") && !url.toUpperCase().endsWith(".PCX")
                            && !url.toUpperCase().endsWith(".PCT") && !url.toUpperCase().endsWith(".PGM") && !url.toUpperCase().endsWith(".PNG")
                            && !url.toUpperCase().endsWith(".PPM") && !url.toUpperCase().endsWith(".PSD") && !url.toUpperCase().endsWith(".RAS")
                            && !url.toUpperCase().endsWith(".TGA") && !url.toUpperCase().endsWith(".TIFF") && !url.toUpperCase().endsWith(".WMF")) {
                        videoHitCount = videoHitCount + 1;
                        if (videoHitCount == 1) {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setDataAndType(Uri.parse(url), "video/*");
                                String packageName = "com.video.downloader.all.allvideodownloader";
                                // The literal package name is used unless appPackageName matches
                                // the activity's package, in which case the running app's own
                                // package is targeted.
                                if (appPackageName.equals(getActivity().getPackageName())) {
                                    packageName = getActivity().getPackageName();
                                }
                                i.setClassName(packageName, "com.video.allvideodownloader.activity.VideoDownloaderBrowserActivity");
                                startActivity(i);
                                // Set after a successful start, so the next load or navigation
                                // skips detection once.
                                ignoreNextLoad = true;
                                videoHitCount = 0;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Any resource that is not media shows the stop icon, because resources
                        // still loading mean the page has not finished.
                        actionButton.setTag("stop");
                        actionButton.setImageResource(R.drawable.ic_close_black_24dp);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After each finished page, a URL containing "youtube" is replaced by the Google
                // home page. Otherwise the field shows the WebView's final URL, which after
                // redirects may differ from what was typed, and the button switches to reload.
                if (webView.getUrl().toLowerCase().contains("youtube")) {
                    webView.loadUrl("http://www.google.com");
                } else {
                    urlText.setText(webView.getUrl());
                    actionButton.setTag("reload");
                    actionButton.setImageResource(R.drawable.ic_refresh_black_24dp);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("URL", url);
                // Returning true cancels the WebView's own navigation, so the Google home page is
                // loaded in its place.
                if (url.toLowerCase().contains("youtube")) {
                    webView.loadUrl("http://www.google.com");
                    ignoreNextLoad = false;
                    return true;
                }
                if (ignoreNextLoad) {
                    ignoreNextLoad = false;
                } else {
                    // Only a path that ends in a file extension is handed off, so pages such as
                    // www.movies.example.com or /a.txtbook.html open normally.
                    String filePath = String.valueOf(Uri.parse(url).getPath()).toUpperCase();
                    // getPath() is null for a URL without a path, such as an opaque mailto: URI.
                    // String.valueOf turns that into "NULL" after upper-casing, which matches no
                    // extension. Example: /files/report.pdf ends in ".PDF" and is handed off.
                    if (filePath.endsWith(".MP4") || filePath.endsWith(".3GP") ||
                            filePath.endsWith(".PDF") || filePath.endsWith(".APK") ||
                            filePath.endsWith(".MP3") || filePath.endsWith(".APE") ||
                            filePath.endsWith(".AVI") || filePath.endsWith(".WMV") ||
                            filePath.endsWith(".WAV") || filePath.endsWith(".ASF") ||
                            filePath.endsWith(".MPG") || filePath.endsWith(".AMR") ||
                            filePath.endsWith(".OGG") || filePath.endsWith(".OGA") ||
                            filePath.endsWith(".OGV") || filePath.endsWith(".WMA") ||
                            filePath.endsWith(".DOC") || filePath.endsWith(".PPT") ||
                            filePath.endsWith(".PPS") || filePath.endsWith(".PPX") ||
                            filePath.endsWith(".XLS") || filePath.endsWith(".CHM") ||
                            filePath.endsWith(".TXT") || filePath.endsWith(".ZIP") ||
                            filePath.endsWith(".RAR") || filePath.endsWith(".MKV") ||
                            filePath.endsWith(".SWF") || filePath.endsWith(".FLV") ||
                            filePath.endsWith(".PCS") || filePath.endsWith(".MOV")) {

                        videoHitCount = videoHitCount + 1;
                        if (videoHitCount == 1) {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setDataAndType(Uri.parse(url), "video/*");
                                String packageName = "com.video.downloader.all.allvideodownloader";
                                if (appPackageName.equals(getActivity().getPackageName())) {
                                    packageName = getActivity().getPackageName();
                                }
                                i.setClassName(packageName, "com.video.allvideodownloader.activity.VideoDownloaderBrowserActivity");
                                startActivity(i);
                                ignoreNextLoad = true;
                                videoHitCount = 0;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // A matched file is never navigated to in the WebView, even when the count
                        // is past 1 and no hand-off takes place.
                        return true;
                    }
                    else {
                        actionButton.setTag("stop");
                        actionButton.setImageResource(R.drawable.ic_close_black_24dp);
                    }
                }
                // URLs that don't match fall through to the default, which lets the WebView load
                // them itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.loadUrl(urlText.getText().toString());
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // HONEYCOMB is API 11. Newer versions pause the WebView's extra processing, while older
        // ones load the Google home page to leave the current page.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        } else {
            webView.loadUrl("http://www.google.com");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView is resumed only on versions where it was paused.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }
    }
}
