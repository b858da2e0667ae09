package ru.ixdatix.tlum.models.api;

import android.content.Context;

import java.lang.ref.WeakReference;

import ru.ixdatix.tlum.callbacks.apicallbacks.ApiCallback;

public class Api {

    /**
     * Held weakly so a pending request never keeps the caller alive; results are dropped once it
     * is collected.
     */
    private WeakReference<ApiCallback> mApiCallback;
    protected Context mContext;

    public Api(Context context){
        this.mContext = context;
    }

    /**
     * Replaces any earlier callback, so results of a still-queued call on this instance go to the
     * newest callback.
     */
    public void setApiCallback(ApiCallback apiCallback) {
        this.mApiCallback = new WeakReference<>(apiCallback);
    }

    public ApiCallback getApiCallback(){
        return mApiCallback != null ? mApiCallback.get() : null;
    }
}
