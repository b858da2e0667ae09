/*
 * Keeps one HttpRequestManager and a single-thread executor whose work queue is exposed as
 * preloadedQueue. API classes add Runnables straight to that queue, and the prestarted worker runs
 * them one at a time in insertion order.
 */
package ru.ixdatix.tlum.models.api;

import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.ixdatix.tlum.models.network.HttpRequestManager;

public class ApiManager {

    private static final int NUMBER_OF_CORES = 1;
    private static final int KEEP_ALIVE_TIME = 60;

    protected ThreadPoolExecutor executor;
    protected final BlockingQueue<Runnable> preloadedQueue;

    private HttpRequestManager mHttpRequestManager;

    public ApiManager(Context context){
        mHttpRequestManager = new HttpRequestManager(context);
        preloadedQueue = new LinkedBlockingQueue<>();
        executor = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES,
                KEEP_ALIVE_TIME, TimeUnit.SECONDS, preloadedQueue);
        // Tasks reach the queue directly, not through execute(), so no worker is started on
        // demand. Without this call, queued tasks would never run.
        executor.prestartCoreThread();
    }

    public HttpRequestManager getHttpRequestManager() {
        return mHttpRequestManager;
    }

}
