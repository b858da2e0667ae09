/*
 * Runs authorization, registration and password-change requests off the calling thread and reports
 * each outcome back on it. Each public method wraps its work in a QueuedCall that holds the
 * caller's callback weakly, then adds it to the shared ApiManager queue, where the single worker
 * runs calls in order. The worker hands a request object to the HttpRequestManager. That request's
 * callback turns every outcome into a Runnable posted to the Handler made when the call was
 * queued. A callback that has already been collected receives nothing.
 */
package ru.ixdatix.tlum.models.api;

import android.content.Context;
import android.os.Handler;

import ru.ixdatix.tlum.callbacks.apicallbacks.ApiAuthCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiChangePasswordCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiRegisterCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpAuthCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpChangePasswordCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpRegisterCallback;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.User;
import ru.ixdatix.tlum.models.network.AuthorizeRequest;
import ru.ixdatix.tlum.models.network.ChangePasswordRequest;
import ru.ixdatix.tlum.models.network.RegisterRequest;

public class AuthApi extends Api{

    public AuthApi(Context context) {
        super(context);
    }

    /**
     * Must be called on a thread with a Looper, usually the UI thread. The Handler below is built
     * here with the no-argument constructor, which binds to this thread's Looper and throws if
     * there is none. The callback is held only weakly, so the caller must keep its own reference
     * for a result to arrive.
     */
    public void authorize(final String email, final String password, final ApiAuthCallback callback){
        Runnable authRunnable = new QueuedCall(callback){

            // Created when the call is queued, not inside run(), so results go back to the queuing
            // thread rather than to the worker.
            final Handler uiHandler = new Handler();

            @Override
            public void run() {
                // Runs on the single ApiManager worker, so it starts only after every earlier
                // queued call has finished.
                DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequest(new AuthorizeRequest(email, password, new HttpAuthCallback(){

                    // A failure that carries only an int code is wrapped in a new Error, so
                    // callers get the same onError for these failures and for server-reported
                    // errors.
                    @Override
                    public void onFailure(final int errorCode) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The callback is read at delivery time. It may have been
                                // collected since the request was queued.
                                if(getApiCallback() != null){
                                    ((ApiAuthCallback)getApiCallback()).onError(new Error(errorCode));
                                }
                            }
                        });
                    }

                    // Server errors already arrive as an Error and are passed on unchanged.
                    @Override
                    public void onServerError(final Error error) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(getApiCallback() != null){
                                    ((ApiAuthCallback)getApiCallback()).onError(error);
                                }
                            }
                        });
                    }

                    // The key is stored and the HTTP cache cleared before onAuthOk is posted, so
                    // by the time the UI hears of success both steps have already been done.
                    @Override
                    public void onAuthorise(final String apikey) {
                        SavePreferences.get(mContext).setApiKey(apikey);
                        DataModel.get(mContext).getApiManager().getHttpRequestManager().clearHttpCache();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(getApiCallback() != null){
                                    ((ApiAuthCallback)getApiCallback()).onAuthOk();
                                }
                            }
                        });
                    }
                }));
            }
        };
        // Added straight to the queue, not via execute(). The prestarted worker takes it in FIFO
        // order behind earlier calls, including those queued by CityApi.
        DataModel.get(mContext).getApiManager().preloadedQueue.add(authRunnable);
    }

    /**
     * Same queued flow as authorize, but success carries no data and nothing is stored. onRegister
     * only posts onRegisterOk. As with authorize, the caller needs a Looper thread and must keep
     * the callback reachable.
     */
    public void registration(final String password, final User user, final ApiRegisterCallback callback){
        Runnable authRunnable = new QueuedCall(callback){

            final Handler uiHandler = new Handler();

            @Override
            public void run() {
                DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequest(new RegisterRequest(password, user, new HttpRegisterCallback() {
                    @Override
                    public void onFailure(final int errorCode) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(getApiCallback() != null){
                                    ((ApiRegisterCallback)getApiCallback()).onError(new Error(errorCode));
                                }
                            }
                        });
                    }

                    @Override
                    public void onServerError(final Error error) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(getApiCallback() != null){
                                    ((ApiRegisterCallback)getApiCallback()).onError(error);
                                }
                            }
                        });
                    }

                    @Override
                    public void onRegister() {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(getApiCallback() != null){
                                    ((ApiRegisterCallback)getApiCallback()).onRegisterOk();
                                }
                            }
                        });
                    }
                }));
            }
        };
        // Joins the same FIFO queue, so a registration queued after an authorize runs only once
        // that authorize has finished.
        DataModel.get(mContext).getApiManager().preloadedQueue.add(authRunnable);
    }

    /**
     * Same queued flow, but this is the only request here sent through executeRequestWithAuth.
     * What that adds to the request is decided inside HttpRequestManager.
     */
    public void changePassword(final String currentPassword, final String newPassword, final ApiChangePasswordCallback callback){
        Runnable authRunnable = new QueuedCall(callback){

            final Handler uiHandler = new Handler();

            @Override
            public void run() {
                DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequestWithAuth(new ChangePasswordRequest(currentPassword, newPassword, new HttpChangePasswordCallback() {
                    @Override
                    public void onFailure(final int errorCode) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(getApiCallback() != null){
                                    ((ApiChangePasswordCallback)getApiCallback()).onError(new Error(errorCode));
                                }
                            }
                        });
                    }

                    @Override
                    public void onServerError(final Error error) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(getApiCallback() != null){
                                    ((ApiChangePasswordCallback)getApiCallback()).onError(error);
                                }
                            }
                        });
                    }

                    @Override
                    public void onChangePasswordOk() {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(getApiCallback() != null){
                                    ((ApiChangePasswordCallback)getApiCallback()).onChangePasswordOk();
                                }
                            }
                        });
                    }
                }));
            }
        };
        // Queued like the others. Nothing is sent until the worker reaches this call.
        DataModel.get(mContext).getApiManager().preloadedQueue.add(authRunnable);
    }
}
