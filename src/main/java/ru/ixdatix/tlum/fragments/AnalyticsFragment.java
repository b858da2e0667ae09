/*
 * Connects each content fragment to the application's analytics tracker. onCreate fetches the
 * tracker and onResume may report a screen view, so every return to a fragment counts as another
 * view.
 */
package ru.ixdatix.tlum.fragments;

import android.app.Fragment;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.ixdatix.tlum.utils.Application;

/**
 * Base of the content fragments: holds the shared analytics tracker and reports the opening of
 * the window under getNameWindow() on every resume when isSendOpenWindowAnalytics() asks for it.
 */
public abstract class AnalyticsFragment extends Fragment {

    /**
     * Null until onCreate; subclasses can use it from onCreate on.
     */
    protected Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        Application application = (Application) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Send screen name to Google Analytics
        if (isSendOpenWindowAnalytics()) {
            // The screen name is set on the shared tracker, so it also applies to later hits sent
            // through it.
            mTracker.setScreenName(getNameWindow());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Имя окна для аналитики.
     */
    protected abstract String getNameWindow();

    /**
     * Отправлять ли в аналитику открытие окна.
     */
    protected abstract boolean isSendOpenWindowAnalytics();
}
