/*
 * Application subclass that sets up process-wide services: it starts ClipService, installs a crash
 * handler, initializes the Audience Network SDK and exposes itself through getInstance. The crash
 * handler records a failed state and a zero percent in the "app" preferences. It then passes the
 * exception on to the handler that was the default before onCreate. Network requests go through
 * one lazily created Volley queue backed by a disk cache, reached through addToRequestQueue.
 */
package com.video.allvideodownloader;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.facebook.ads.AudienceNetworkAds;
import com.video.allvideodownloader.Other.ClipService;

import java.io.File;

public class PrefrenceApplication extends Application {

    public static final String TAG = PrefrenceApplication.class
            .getSimpleName();
    /**
     * Created on first use by getRequestQueue and kept for the life of the process.
     */
    private RequestQueue requestQueue;
    /**
     * Set in onCreate, so getInstance returns null before that.
     */
    private static PrefrenceApplication instance;
    private Thread.UncaughtExceptionHandler uncaughtHandler;
    /**
     * The previous default handler, captured in onCreate. The crash handler forwards to it so the
     * platform's normal crash handling still runs.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public PrefrenceApplication() {
        uncaughtHandler = new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e("TestApplication", "Uncaught exception is: ", ex);

                Context mContext = getApplicationContext();

                if (mContext != null) {

                    SharedPreferences.Editor e = mContext.getSharedPreferences("app", Context.MODE_PRIVATE).edit();
                    e.putString("state", "failed");
                    // commit writes synchronously, so the value reaches storage before the process
                    // is taken down.
                    e.commit();

                    SharedPreferences.Editor pe = mContext.getSharedPreferences("app", Context.MODE_PRIVATE).edit();
                    pe.putInt("percent", 0);
                    pe.commit();

                }

                defaultHandler.uncaughtException(thread, ex);

            }
        };
    }

    public static synchronized PrefrenceApplication getInstance() {
        return instance;
    }

    /**
     * Builds the queue lazily under the instance lock, so concurrent first calls create only one
     * queue. Responses are cached on disk in a "volley" folder inside the app cache. HurlStack is
     * chosen for API 9 and up, so the exception is only reachable on older versions.
     */
    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            Context context = getApplicationContext();
            // define our cache directory
            File cacheDir = new File(context.getCacheDir(), "volley");
            HurlStack stack = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                stack = new HurlStack();
            }
            if (stack == null) {
                throw new IllegalStateException("No HttpStack available!");
            }

            Network network = new BasicNetwork(stack);
            RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir),
                    network);
            // start launches the queue's cache and network dispatcher threads; without it, added
            // requests would never run.
            queue.start();
            requestQueue = queue;
        }

        return requestQueue;
    }

    public final synchronized <T> void addToRequestQueue(Request<T> req) {
        // The shared TAG lets every request sent through here be cancelled together with
        // RequestQueue.cancelAll(TAG).
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    @Override
    public void attachBaseContext(Context base) {
        // Installed at this early hook so classes in secondary dex files can be loaded on
        // platforms without native multidex support.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent intent = new Intent(this, ClipService.class);
        startService(intent);

        // The old default is read before it is replaced. Read afterwards, it would return
        // uncaughtHandler itself, and forwarding would call the same handler again.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
        instance = this;

        AudienceNetworkAds.initialize(this);


    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Toast.makeText(getApplicationContext(), "app terminated", Toast.LENGTH_LONG).show();
    }


}
