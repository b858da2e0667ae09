package ru.ixdatix.tlum.models.api;

import android.content.Context;

import java.lang.ref.WeakReference;

import ru.ixdatix.tlum.callbacks.apicallbacks.ApiCallback;

public class Api {

    protected Context mContext;

    public Api(Context context){
        this.mContext = context;
    }

    /**
     * A queued call with its own callback, so the results of a still-queued call on this instance
     * go to the callback given with it, whatever later calls pass.
     */
    protected abstract static class QueuedCall implements Runnable {

        /**
         * Held weakly so a pending request never keeps the caller alive; results are dropped once it
         * is collected.
         */
        private final WeakReference<ApiCallback> mApiCallback;

        protected QueuedCall(ApiCallback apiCallback) {
            this.mApiCallback = new WeakReference<>(apiCallback);
        }

        public ApiCallback getApiCallback(){
            return mApiCallback.get();
        }
    }
}
