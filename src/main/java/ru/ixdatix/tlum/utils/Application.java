/*
 * Sets up process-wide libraries once, when the application starts: Joda time zone data, the
 * Google Analytics instance, Calligraphy's default Roboto font and the shared ImageLoader. The
 * analytics tracker is created lazily on first request from the instance stored in onCreate, so
 * getDefaultTracker must not be called before onCreate has run.
 */
package ru.ixdatix.tlum.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import net.danlew.android.joda.JodaTimeAndroid;

import ru.ixdatix.tlum.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class Application extends android.app.Application {
    private static GoogleAnalytics analytics;
    private static Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        JodaTimeAndroid.init(this);
        analytics = GoogleAnalytics.getInstance(this);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(getResources().getString(R.string.font_path_roboto_regular))
                .setFontAttrId(R.attr.fontPath)
                .build());
        // ImageLoader.getInstance() must be initialised before any loadImage call, such as the one
        // in the push service; the library rejects calls made before init.
        initImageLoader(getApplicationContext());
    }

    public static void initImageLoader(Context context) {
        // The loader uses two worker threads below normal priority, keeps one cached size per
        // image in memory, runs tasks in FIFO order and caps the disk cache at 52,428,800 bytes.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPoolSize(2);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        config.tasksProcessingOrder(QueueProcessingType.FIFO);
        config.defaultDisplayImageOptions(ImageLoaderOptions.getDefaultDisplayImageOptions());
        ImageLoader.getInstance().init(config.build());
    }

    //Google Analytics --->
    public synchronized Tracker getDefaultTracker() {
        // Because the method is synchronized, concurrent first calls create only one tracker, and
        // every later caller gets that same static instance with exception reporting and automatic
        // activity tracking on.
        if (mTracker == null) {
            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
            mTracker.enableExceptionReporting(true);
            mTracker.enableAutoActivityTracking(true);
        }
        return mTracker;
    }
    //Google Analytics <---
}
