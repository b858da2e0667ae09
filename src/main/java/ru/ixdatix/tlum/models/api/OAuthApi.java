/*
 * Drives the OAuth sign-in calls: fetching the list of provider names, fetching a provider's
 * redirect address, trading an authorization code for an access token, and trading that token for
 * an API key. Every method builds a deferred task and adds it to the shared preloadedQueue of the
 * DataModel's ApiManager, and the request object is only created and sent when run() is called on
 * that task. Each HTTP callback re-posts its result through a Handler made on the thread that
 * called the method, and drops it if getApiCallback() returns null. The last two steps also write
 * the token or key to SavePreferences before notifying. No method calls another, so any order
 * between them is left to the caller.
 */
package ru.ixdatix.tlum.models.api;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import ru.ixdatix.tlum.callbacks.apicallbacks.ApiOAuthAccessTokenCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiOAuthApiKeyCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiOAuthProvidersCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiOAuthRedirectUrlCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpOAuthAccessTokenCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpOAuthApiKeyCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpOAuthProvidersCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpOAuthRedirectUrlCallback;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.network.OAuthAccessTokenRequest;
import ru.ixdatix.tlum.models.network.OAuthApiKeyRequest;
import ru.ixdatix.tlum.models.network.OAuthProvidersRequest;
import ru.ixdatix.tlum.models.network.OAuthRedirectUrlRequest;

/**
 * Each request method queues a task that keeps its callback and makes the HTTP call. Results go to
 * that task's callback, so a second call on the same instance leaves the answer of a pending first
 * one to the first callback.
 */
public class OAuthApi extends Api {

	public OAuthApi(Context context) {
		super(context);
	}

	/**
	 * Получение списка доступных способов OAuth авторизации
	 * @param callback - колбэк метода
	 */
	public void getProviders(final ApiOAuthProvidersCallback callback) {
		// Nothing goes over the network here; the anonymous task only captures the arguments, and
		// the request is built when run() is called on it.
		Runnable runRequest = new QueuedCall(callback) {
			// As a field initializer, this runs while getProviders runs, on the caller's thread,
			// not when the task runs; the no-argument Handler constructor needs that thread to
			// have a Looper, and every result below is delivered on it.
			final Handler uiHandler = new Handler();

			@Override
			public void run() {
				DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequest(new OAuthProvidersRequest(new HttpOAuthProvidersCallback() {
					// A transport failure gives only an int code, which is wrapped in a new Error
					// so that failures and server errors both reach the caller through
					// onOAuthError.
					@Override
					public void onFailure(final int code) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								// If getApiCallback() returns null when the posted runnable runs,
								// the result is dropped without error.
								if(getApiCallback() != null)
									((ApiOAuthProvidersCallback) getApiCallback()).onOAuthError(new Error(code));
							}
						});
					}

					@Override
					public void onServerError(final Error error) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiOAuthProvidersCallback) getApiCallback()).onOAuthError(error);
							}
						});
					}

					@Override
					public void onOAuthProviders(final ArrayList<String> providers) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiOAuthProvidersCallback) getApiCallback()).onOAuthProviders(providers);
							}
						});
					}
				}));
			}
		};
		// Only queues the task. Results are posted through the Handler, so the callback is never
		// invoked inside this call.
		DataModel.get(mContext).getApiManager().preloadedQueue.add(runRequest);
	}

	/**
	 * Получение адреса OAuth авторизации
	 * @param providerId - код имени способа OAuth авторизации
	 * @param callback - колбэк метода
	 */
	public void getRedirectUrl(final String providerId, final ApiOAuthRedirectUrlCallback callback) {
		Runnable runRequest = new QueuedCall(callback) {
			final Handler uiHandler = new Handler();

			@Override
			public void run() {
				DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequest(new OAuthRedirectUrlRequest(providerId, new HttpOAuthRedirectUrlCallback() {
					@Override
					public void onFailure(final int code) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiOAuthRedirectUrlCallback) getApiCallback()).onOAuthError(new Error(code));
							}
						});
					}

					@Override
					public void onServerError(final Error error) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiOAuthRedirectUrlCallback) getApiCallback()).onOAuthError(error);
							}
						});

					}

					// The URL string is handed to the callback as received; nothing here parses or
					// checks it.
					@Override
					public void onRedirectUrl(final String redirectUrl) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if (getApiCallback() != null)
									((ApiOAuthRedirectUrlCallback) getApiCallback()).onRedirectUrl(redirectUrl);
							}
						});
					}
				}));
			}
		};
		DataModel.get(mContext).getApiManager().preloadedQueue.add(runRequest);
	}

	/**
	 * Получение токена доступа из кода авторизации
	 * @param providerId - код имени способа OAuth авторизации
	 * @param code - код авторизации
	 * @param callback - колбэк метода
	 */
	public void getAccessToken(final String providerId, final String code, final ApiOAuthAccessTokenCallback callback) {
		Runnable runRequest = new QueuedCall(callback) {
			final Handler uiHandler = new Handler();

			@Override
			public void run() {
				DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequest(new OAuthAccessTokenRequest(providerId, code, new HttpOAuthAccessTokenCallback() {
					// Inside this method, code is the int failure code, which shadows the String
					// authorization code parameter of getAccessToken.
					@Override
					public void onFailure(final int code) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiOAuthAccessTokenCallback) getApiCallback()).onOAuthError(new Error(code));
							}
						});
					}

					@Override
					public void onServerError(final Error error) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiOAuthAccessTokenCallback) getApiCallback()).onOAuthError(error);
							}
						});
					}

					@Override
					public void onAccessToken(final String accessToken) {
						// Saved before posting, on whatever thread delivers the HTTP callback. The
						// token is therefore stored even when getApiCallback() returns null, and
						// is already stored by the time onAccessToken runs.
						SavePreferences.get(mContext).setOAuthAccessToken(accessToken);
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiOAuthAccessTokenCallback) getApiCallback()).onAccessToken(accessToken);
							}
						});
					}
				}));
			}
		};
		DataModel.get(mContext).getApiManager().preloadedQueue.add(runRequest);
	}

	/**
	 * Получение и сохранение ключа доступа из токена
	 * @param providerId - код имени способа OAuth авторизации
	 * @param accessToken - токен доступа
	 * @param callback - колбэк метода
	 */
	public void getApiKey(final String providerId, final String accessToken, final ApiOAuthApiKeyCallback callback) {
		Runnable runRequest = new QueuedCall(callback) {
			final Handler uiHandler = new Handler();

			@Override
			public void run() {
				DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequest(new OAuthApiKeyRequest(providerId, accessToken, new HttpOAuthApiKeyCallback() {
					@Override
					public void onFailure(final int code) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiOAuthApiKeyCallback) getApiCallback()).onOAuthError(new Error(code));
							}
						});
					}

					@Override
					public void onServerError(final Error error) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiOAuthApiKeyCallback) getApiCallback()).onOAuthError(error);
							}
						});
					}

					@Override
					public void onApiKey(final String apiKey) {
						// The key is stored and the HTTP cache cleared before the UI callback is
						// posted, so onApiKeyOk runs only after both are done. As with the token
						// above, this happens even if no callback is set.
						SavePreferences.get(mContext).setApiKey(apiKey);
						DataModel.get(mContext).getApiManager().getHttpRequestManager().clearHttpCache();
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiOAuthApiKeyCallback) getApiCallback()).onApiKeyOk();
							}
						});
					}
				}));
			}
		};
		DataModel.get(mContext).getApiManager().preloadedQueue.add(runRequest);
	}
}
