/*
 * Sends HttpRequest objects through one OkHttp client with a 10 MiB disk cache and routes each
 * asynchronous reply back to the object that asked for it. executeRequest and
 * executeRequestWithAuth add the object to mQueueRequest, join the base URL with its relative URL,
 * and call() enqueues the OkHttp request. The reply arrives on an OkHttp thread, where the object
 * is found in the queue by URL suffix and method, removed, and given the body or the offline code.
 * Authorized calls whose body carries the access-denied code are parked in mQueueWaitingAuth while
 * authorize() logs in again, and are resent with the new key once it arrives.
 */
package ru.ixdatix.tlum.models.network;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ru.ixdatix.tlum.broadcast.NotificationsBroadcastSender;
import ru.ixdatix.tlum.broadcast.OfflineStatusBroadcastSender;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpAuthCallback;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class HttpRequestManager {

    /**
     * Copies the Cache-Control of the outgoing request onto the network response whenever it holds
     * a max-age. As a network interceptor it runs before OkHttp stores the response, so the
     * max-age the client asked for decides how long the reply stays cached.
     */
    private static final Interceptor REWRITE_CACHE_CONTROL_INTERCEPTOR = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response originalResponse = chain.proceed(chain.request());
            String cacheControl = originalResponse.request().header("Cache-Control");
            if (cacheControl != null && cacheControl.contains("max-age")) {
                originalResponse = originalResponse.newBuilder()
                        .header("Cache-Control", cacheControl)
                        .build();
            }
            return originalResponse;
        }
    };

    private OkHttpClient mClient;
    private Context mContext;
    private Cache mCache;

    /**
     * Requests sent and not yet answered; guarded by this object's lock.
     */
    private ArrayList<HttpRequest> mQueueRequest;
    /**
     * Authorized requests refused with the access-denied code, held until authorize() finishes.
     */
    private ArrayList<HttpRequest> mQueueWaitingAuth;

    public HttpRequestManager(Context context) {
        mContext = context;
        mClient = new OkHttpClient();

        mQueueRequest = new ArrayList<HttpRequest>();
        mQueueWaitingAuth = new ArrayList<HttpRequest>();

        int cacheSize = 10 * 1024 * 1024; // 10 MiB
        try {
            // If the cache cannot be created, the client runs without a cache and the interceptor
            // is not added.
            mCache = new Cache(new File(context.getCacheDir(), "tlumResponseCache"), cacheSize);
            mClient.setCache(mCache);
            mClient.networkInterceptors().add(REWRITE_CACHE_CONTROL_INTERCEPTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearHttpCache() {
        // deleting cache
        try {
            mCache.evictAll();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The saved server name selects the host: dev and test each map to their own host, and any
     * other name maps to the default one. The system property, when set, overrides all three.
     */
    public static String getServerUrl(Context context) {
        String url;
        switch (SavePreferences.get(context).getServerName()) {
            case "dev":
                url = "https://dev.example:5555";
                break;
            case "test":
                url = "http://203.0.113.10:8080";
                break;
            default:
                url = "https://api.example";
                break;
        }
        // The stand-in server of stubs/ is reached through this setting; it is read only here.
        return System.getProperty("tlum.server.url", url);
    }

    public String getBaseUrl() {
        return getServerUrl(mContext) + "/api/v1";
    }

    /**
     * On a request, max-age 0 makes OkHttp ask the server instead of serving a stored reply;
     * cached requests accept a stored reply up to MAX_AGE_CACHE_RESPONSE seconds old.
     */
    private CacheControl getCacheControl(boolean isCached) {
        int maxAge = 0;
        if (isCached) maxAge = ConstantNetwork.MAX_AGE_CACHE_RESPONSE;
        return new CacheControl.Builder()
                .maxAge(maxAge, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Only GET carries cache control, since OkHttp stores only GET replies.
     */
    private Request requestGet(String fullUrl, boolean isCached) {
        return new Request.Builder()
                .url(fullUrl)
                .cacheControl(getCacheControl(isCached))
                .build();
    }

    private Request requestPost(String fullUrl, RequestBody body) {
        return new Request.Builder()
                .url(fullUrl)
                .post(body)
                .build();
    }

    private Request requestPut(String fullUrl, RequestBody body) {
        return new Request.Builder()
                .url(fullUrl)
                .put(body)
                .build();
    }

    private Request requestDelete(String fullUrl, RequestBody body) {
        return new Request.Builder()
                .url(fullUrl)
                .delete(body)
                .build();
    }

    /**
     * The method constant selects the builder, and every request gets the JSON Content-Type. The
     * call is enqueued and returns at once; its result comes later through the given Callback.
     */
    private Call call(int method, boolean isAuth, String fullUrl,
                      RequestBody body, boolean isCached, Callback callback)
            throws IOException {

        Request request = null;

        switch (method) {
            case ConstantNetwork.HTTP_METHOD_GET:
                request = requestGet(fullUrl, isCached);
                break;
            case ConstantNetwork.HTTP_METHOD_POST:
                request = requestPost(fullUrl, body);
                break;
            case ConstantNetwork.HTTP_METHOD_PUT:
                request = requestPut(fullUrl, body);
                break;
            case ConstantNetwork.HTTP_METHOD_DELETE:
                request = requestDelete(fullUrl, body);
                break;
        }

        if (request != null) {
            request = request.newBuilder()
                    .addHeader("Content-Type", ConstantNetwork.MEDIA_TYPE_JSON.toString())
                    .build();
            // The key is read from preferences at send time, so requests resent after authorize()
            // carry the new key.
            if (isAuth) {
                request = request.newBuilder()
                        .addHeader("X-Apikey", SavePreferences.get(mContext).getApiKey())
                        .build();
            }
        }
        Call call = mClient.newCall(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * The request is queued before the call is enqueued, so a reply that arrives at once on
     * another thread can still find it. Example: a NewsDetailRequest for id 5 is sent to the
     * server URL plus /api/v1/news/5.
     */
    public synchronized void executeRequest(HttpRequest request) {
        mQueueRequest.add(request);

        String fullUrl = getBaseUrl() + request.getUrl();

        try {
            call(request.getMethod(), false, fullUrl,
                    request.getBody(), request.isCached(), callback);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as executeRequest, but the call adds the API key header and its replies are checked for
     * the access-denied code.
     */
    public synchronized void executeRequestWithAuth(HttpRequest request) {
        mQueueRequest.add(request);

        String fullUrl = getBaseUrl() + request.getUrl();

        try {
            call(request.getMethod(), true, fullUrl,
                    request.getBody(), request.isCached(), callbackWithAuth);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any reply with a body goes to onSuccess, whatever its HTTP status. Only a transport failure
     * reaches onFailure, and it is reported as ERROR_CODE_OFFLINE.
     */
    private Callback callback = new Callback() {
        @Override
        public void onFailure(Request request, IOException e) {
            // Offline status is updated before the owner hears of the failure.
            setOfflineStatus(true);
            HttpRequest requestObject = getRequestObjectAndDeletionQueue(request);
            if (requestObject != null) {
                requestObject.onFailure(ConstantNetwork.ERROR_CODE_OFFLINE);
                return;
            }
        }

        @Override
        public void onResponse(Response response) throws IOException {
            setOfflineStatus(false);
            // The whole body is read into a string first, because the request objects parse it as
            // text.
            String responseStr = response.body().string();
            final HttpRequest requestObject = getRequestObjectAndDeletionQueue(response.request());
            if (requestObject != null) {
                requestObject.onSuccess(responseStr);
            }
            response.body().close();
        }
    };

    /**
     * Same as callback, except that an access-denied body is held back for a new login instead of
     * being delivered.
     */
    private Callback callbackWithAuth = new Callback() {
        @Override
        public void onFailure(Request request, IOException e) {
            setOfflineStatus(true);
            HttpRequest requestObject = getRequestObjectAndDeletionQueue(request);
            if (requestObject != null) {
                requestObject.onFailure(ConstantNetwork.ERROR_CODE_OFFLINE);
                return;
            }
        }

        @Override
        public void onResponse(Response response) throws IOException {
            setOfflineStatus(false);
            String responseStr = response.body().string();
            final HttpRequest requestObject = getRequestObjectAndDeletionQueue(response.request());

            // The parked request is not told anything now; its owner gets the reply only after the
            // resend.
            if (isAccessDeniedServerError(responseStr)) {
                // Parking happens on an OkHttp thread while authorize() callbacks read and clear
                // the same list, so it takes the manager's lock.
                synchronized (HttpRequestManager.this) {
                    mQueueWaitingAuth.add(requestObject);
                }
                authorize();
            } else if (requestObject != null) {
                requestObject.onSuccess(responseStr);
            }
            response.body().close();
        }
    };

    /**
     * Full sent URL, including the query string.
     */
    private String getRequestHttpUrl(Request request) {
        return String.valueOf(request.httpUrl());
    }

    /**
     * Returns the first pending request whose relative URL ends the sent URL and whose method
     * name matches, and removes it. With two identical pending requests the older one is returned
     * first. With no match it returns null and the list is unchanged.
     */
    private synchronized HttpRequest getRequestObjectAndDeletionQueue(Request request) {
        HttpRequest httpRequest = null;
        String requestHttpUrl = getRequestHttpUrl(request);
        String requestMethod = request.method();
        for (int i = 0; i < mQueueRequest.size(); i++) {
            try {
                // Both sides are decoded so that characters OkHttp may have encoded still match,
                // e.g. a sent URL ending in /news?tags%5B%5D=a&limit=10 decodes to end with
                // /news?tags[]=a&limit=10. The method name is compared without regard to case.
                if (Uri.decode(requestHttpUrl).endsWith(Uri.decode(mQueueRequest.get(i).getUrl())) &&
                        requestMethod.compareToIgnoreCase(ConstantNetwork.getHttpMethodName(mQueueRequest.get(i).getMethod())) == 0) {
                    httpRequest = mQueueRequest.get(i);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mQueueRequest.remove(httpRequest);
        return httpRequest;
    }

    /**
     * If the body does not parse, the default Error is kept and the reply is not treated as 403.
     * An empty body parses to null and is not treated as 403 either.
     */
    private boolean isAccessDeniedServerError(String responseBody) {
        ru.ixdatix.tlum.models.dataobjects.Error error = new ru.ixdatix.tlum.models.dataobjects.Error();
        try {
            error = new Gson().fromJson(responseBody, ru.ixdatix.tlum.models.dataobjects.Error.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (error != null && error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_ACCESS_DENIED) return true;
        else return false;
    }

    /**
     * Logs in again with the stored login and password through an unauthenticated request, so this
     * login cannot itself be parked. Its callback decides what happens to every request in
     * mQueueWaitingAuth.
     */
    private void authorize() {
        executeRequest(new AuthorizeRequest(
                SavePreferences.get(mContext).getUserLogin(),
                SavePreferences.get(mContext).getUserPassword(),
                new HttpAuthCallback() {
                    @Override
                    public void onFailure(int errorNetwork) {
                        // The user is asked to log in manually, and the parked requests are
                        // dropped without any callback to their owners.
                        NotificationsBroadcastSender.sendTaskManualAuth(mContext);
                        synchronized (HttpRequestManager.this) {
                            mQueueWaitingAuth.clear();
                        }
                    }

                    @Override
                    public void onServerError(ru.ixdatix.tlum.models.dataobjects.Error error) {
                        NotificationsBroadcastSender.sendTaskManualAuth(mContext);
                        synchronized (HttpRequestManager.this) {
                            mQueueWaitingAuth.clear();
                        }
                    }

                    @Override
                    public void onAuthorise(String apikey) {
                        // The key is stored before the resend, because call() reads it from
                        // preferences.
                        SavePreferences.get(mContext).setApiKey(apikey);
                        // Stored replies are dropped, so the resent cached GETs go to the server.
                        clearHttpCache();
                        // Resending adds only to mQueueRequest, and replies that park a request
                        // wait for this lock, so this list does not change during the loop and is
                        // cleared afterwards.
                        synchronized (HttpRequestManager.this) {
                            for (int i = 0; i < mQueueWaitingAuth.size(); i++) {
                                executeRequestWithAuth(mQueueWaitingAuth.get(i));
                            }
                            mQueueWaitingAuth.clear();
                        }
                    }
                }));
    }

    // if there is a connection failure, displays a notice in tasks or hides it
    private void setOfflineStatus(boolean isOffline) {
        // The old state is read before it is overwritten, so the back-online broadcast is sent
        // only on a change from offline. The offline broadcast is sent on every failure.
        boolean oldStateOffline = DataModel.get(mContext).isOffline();
        DataModel.get(mContext).setIsOffline(isOffline);
        if (isOffline) {
            OfflineStatusBroadcastSender.sendTaskOfflineStatus(mContext, true);
            return;
        } else {
            // The first successful reply clears the first-time no-network flag.
            if (SavePreferences.get(mContext).isShowNoNetworkFirstTime())
                SavePreferences.get(mContext).setShowNoNetworkFirstTime(false);
            if (oldStateOffline) {
                OfflineStatusBroadcastSender.sendTaskOfflineStatus(mContext, false);
            }
        }
    }
}
