/*
 * Holds app-wide state shared through one lazily created instance: the API manager, the selected
 * tag and events filter, offline flags and a scroll flag. get creates it from the application
 * context with double-checked locking on a volatile field, so callers share the same object.
 * clearAllCache resets the HTTP cache, WebView cookies and filters together, and choosing a new
 * tag resets the filter and the HTTP cache.
 */
package ru.ixdatix.tlum.models;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;

import ru.ixdatix.tlum.models.api.ApiManager;
import ru.ixdatix.tlum.models.dataobjects.EventsFilter;
import ru.ixdatix.tlum.models.dataobjects.Tag;

public class DataModel {

    private static volatile DataModel sDataModel;

    private ApiManager mApiManager;
    private Context mContext;
    private boolean mIsOffline = false;
    private boolean mIsShowOffline = false;

    private Tag mTag;
    private EventsFilter mEventsFilter;
    private boolean mOnScrollBeginList = false;

    private DataModel(Context appContext) {
        mContext = appContext;

        mApiManager = new ApiManager(appContext);
        mTag = new Tag();
        mEventsFilter = new EventsFilter();
    }

    /**
     * Uses the application context so the singleton keeps no Activity alive. If creation throws,
     * the stack trace is printed and a new instance is assigned outside the lock.
     */
    public static DataModel get(Context c) {
        try {
            if (sDataModel == null) {
                synchronized (DataModel.class) {
                    if (sDataModel == null) {
                        sDataModel = new DataModel(c.getApplicationContext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sDataModel = new DataModel(c.getApplicationContext());
        }
        return sDataModel;
    }

    public ApiManager getApiManager() {
        return mApiManager;
    }

    public void clearAllCache() {
        getApiManager().getHttpRequestManager().clearHttpCache();
        clearWebCookies();
        clearFilters();
    }

    public void clearWebCookies() {
        // On API 22 and later, cookies are removed and flushed through CookieManager directly.
        // Older versions wrap the removal in CookieSyncManager start, stop and sync calls.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {

            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();

        } else {
            @SuppressWarnings("deprecation")
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(mContext);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    public void clearFilters() {
        mTag = new Tag();
        mEventsFilter = new EventsFilter();
    }

    /**
     * Acts only on a change of state. For example, going offline sets both flags true, and
     * setIsShowOffline(false) then hides the notice. A repeated setIsOffline(true) leaves it
     * hidden, because the value did not change.
     */
    public void setIsOffline(boolean isOffline) {
        if (mIsOffline != isOffline) {
            mIsShowOffline = isOffline;
            mIsOffline = isOffline;
        }
    }

    public boolean isOffline() {
        return mIsOffline;
    }

    public void setIsShowOffline(boolean isShowOffline) {
        mIsShowOffline = isShowOffline;
    }

    /**
     * True only while offline and the show flag has not been turned off since going offline.
     */
    public boolean isShowOffline() {
        return mIsOffline && mIsShowOffline;
    }

    /**
     * Wraps the single current tag id as a string in a one-element list, so for example id 5 gives
     * ["5"].
     */
    public ArrayList<String> getTagForApi() {
        ArrayList<String> tags = new ArrayList<>();
        tags.add(String.valueOf(mTag.getId()));
        return tags;
    }

    public String getTagName() {
        return mTag.getName();
    }

    /**
     * Picking a tag replaces the events filter with a fresh one and clears the HTTP cache, the
     * same cache step clearAllCache takes.
     */
    public void setTag(Tag value) {
        setEventsFilter(new EventsFilter());
        mTag = value;
        getApiManager().getHttpRequestManager().clearHttpCache();
    }

    public EventsFilter getEventsFilter() {
        return mEventsFilter;
    }

    public void setEventsFilter(EventsFilter eventsFilter) {
        mEventsFilter = eventsFilter;
    }

    public void setOnScrollBeginList(boolean isScroll) {
        mOnScrollBeginList = isScroll;
    }

    public boolean getOnScrollBeginList() {
        return mOnScrollBeginList;
    }

}
