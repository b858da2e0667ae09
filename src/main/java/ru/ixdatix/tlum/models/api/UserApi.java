/*
 * Handles the signed-in user's requests: reading and updating the profile, reading and updating
 * the mailing subscription, and asking for an email confirmation. Each method wraps its request in
 * a deferred task on the shared preloadedQueue. When the task runs, the request goes through
 * executeRequestWithAuth, unlike the other API classes here, and each result is re-posted to a
 * Handler made on the thread that called the method. Results reach the callback only if
 * getApiCallback() is non-null at delivery. The exception is getUser, which also raises a local
 * notification for an unconfirmed email whether or not a callback is set. The two subscription
 * methods are private.
 */
package ru.ixdatix.tlum.models.api;

import android.content.Context;
import android.os.Handler;

import ru.ixdatix.tlum.broadcast.NotificationsBroadcastSender;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserDeviceCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserEmailConfirm;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserSubscriptionCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserUpdateCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserUpdateSubscriptionCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpUserCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpUserEmailConfirmCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpUserSubscriptionCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpUserSubscriptionUpdateCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpUserUpdateCallback;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.Subscription;
import ru.ixdatix.tlum.models.dataobjects.User;
import ru.ixdatix.tlum.models.network.UserEmailConfirmRequest;
import ru.ixdatix.tlum.models.network.UserRequest;
import ru.ixdatix.tlum.models.network.UserSubscriptionRequest;
import ru.ixdatix.tlum.models.network.UserSubscriptionUpdateRequest;
import ru.ixdatix.tlum.models.network.UserUpdateRequest;

public class UserApi extends Api {

	public UserApi(Context context) {
		super(context);
	}

	/**
	 * Получение пользователя с авторизацией
	 * @param callback - колбэк метода
	 */
	public void getUser(final ApiUserCallback callback) {
		Runnable runnable = new QueuedCall(callback) {
			// Built at construction, on the calling thread, which must have a Looper; onUser and
			// both error paths run on that thread.
			final Handler uiHandler = new Handler();

			@Override
			public void run() {
				DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequestWithAuth(new UserRequest(new HttpUserCallback() {

					@Override
					public void onFailure(final int errorCode) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								// When getApiCallback() returns null, the error is dropped, and
								// unlike onUser, no notification is raised on failure.
								if(getApiCallback() != null)
									((ApiUserCallback) getApiCallback()).onError(new Error(errorCode));
							}
						});
					}

					@Override
					public void onServerError(final Error error) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiUserCallback) getApiCallback()).onError(error);
							}
						});
					}

					@Override
					public void onUser(final User user) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								// Runs on the Handler's thread before the callback check. The
								// confirm-email notification is therefore sent even when
								// getApiCallback() returns null, and before onUser is called.
								if(!user.isEmailConfirmed()) {
									/* отсылаем локальное уведомление о необходимости подтверждения Email */
									NotificationsBroadcastSender.sendTaskConfirmEmail(mContext);
								}
								if(getApiCallback() != null)
									((ApiUserCallback) getApiCallback()).onUser(user);
							}
						});
					}
				}));
			}
		};

		// Queued on the same preloadedQueue as the tasks of the other API classes.
		DataModel.get(mContext).getApiManager().preloadedQueue.add(runnable);
	}

	/**
	 * Обновление данных пользователя
	 * @param updateEmail - нужно ли обновлять Email, для остальных полей - передаются все
	 * @param user - данные пользователя
	 * @param imagePath - путь к file с аватаром (если новый не грузится, null)
	 * @param callback - колбэк метода
	 */
	public void updateUser(final boolean updateEmail, final User user, final String imagePath, final ApiUserUpdateCallback callback) {
		Runnable runnable = new QueuedCall(callback) {
			final Handler uiHandler = new Handler();

			@Override
			public void run() {
				// UserUpdateRequest is only built when the task runs, so it gets the same User
				// object in whatever state it has then; no copy is taken at this call.
				DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequestWithAuth(new UserUpdateRequest(updateEmail, user, imagePath, new HttpUserUpdateCallback() {
					@Override
					public void onFailure(final int code) {
						// Failure codes become new Error(code), so onError receives the same type
						// for network failures and server errors.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiUserUpdateCallback) getApiCallback()).onError(new Error(code));
							}
						});
					}

					@Override
					public void onServerError(final Error error) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiUserUpdateCallback) getApiCallback()).onError(error);
							}
						});
					}

					// Success carries no data, so the caller only learns that the update went
					// through, not the resulting user.
					@Override
					public void onUserUpdateOk() {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiUserUpdateCallback) getApiCallback()).onUserUpdateOk();
							}
						});
					}
				}));
			}
		};

		DataModel.get(mContext).getApiManager().preloadedQueue.add(runnable);
	}

	/**
	 * Получение информации о рассылке пользователя
	 * @param callback - колбэк метода
	 */
	private void subscription(final ApiUserSubscriptionCallback callback) {
		// Private, so only code inside UserApi can issue this request. It keeps its own callback
		// like the public methods do.

		Runnable runnable = new QueuedCall(callback) {
			// As in the public methods, the Handler is made on the thread that calls subscription,
			// so that thread needs a Looper.
			final Handler uiHandler = new Handler();

			@Override
			public void run() {
				DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequestWithAuth(new UserSubscriptionRequest(new HttpUserSubscriptionCallback() {

					@Override
					public void onFailure(final int errorCode) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiUserSubscriptionCallback) getApiCallback()).onError(new Error(errorCode));
							}
						});
					}

					@Override
					public void onServerError(final Error error) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiUserSubscriptionCallback) getApiCallback()).onError(error);
							}
						});
					}

					// The Subscription from the server is passed to onSubscription as received;
					// this class has no fields and keeps no copy of it.
					@Override
					public void onSubscription(final Subscription subscription) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiUserSubscriptionCallback) getApiCallback()).onSubscription(subscription);
							}
						});
					}
				}));
			}
		};

		DataModel.get(mContext).getApiManager().preloadedQueue.add(runnable);
	}

	/**
	 * Обновление информации о рассылке пользователя
	 * @param callback - колбэк метода
	 */
	private void updateSubscription(final Subscription subscription, final ApiUserUpdateSubscriptionCallback callback) {
		// Keeps its own callback, so a pending request from another method on this instance still
		// reports to its own callback.

		Runnable runnable = new QueuedCall(callback) {
			final Handler uiHandler = new Handler();

			@Override
			public void run() {
				// The Subscription argument is captured at the call but handed to
				// UserSubscriptionUpdateRequest only when the task runs, so the request gets the
				// object as it is at that time.
				DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequestWithAuth(new UserSubscriptionUpdateRequest(subscription, new HttpUserSubscriptionUpdateCallback() {

					@Override
					public void onFailure(final int code) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiUserUpdateSubscriptionCallback) getApiCallback()).onError(new Error(code));
							}
						});
					}

					@Override
					public void onServerError(final Error error) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiUserUpdateSubscriptionCallback) getApiCallback()).onError(error);
							}
						});
					}

					// Like updateUser, success carries no data and reaches the callback only
					// through the posted runnable.
					@Override
					public void onSubscriptionUpdateOk() {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiUserUpdateSubscriptionCallback) getApiCallback()).onSubscriptionUpdateOk();
							}
						});
					}
				}));
			}
		};

		// This call ends once the task is queued; the request is made when run() is called on the
		// task.
		DataModel.get(mContext).getApiManager().preloadedQueue.add(runnable);

	}

	/**
	 * Используем для отсылки сообщения, что Email ещё не подтверждён
	 * @param callback - колбэк метода
	 */
	public void emailConfirm(final ApiUserEmailConfirm callback) {
		// UserEmailConfirmRequest is built with no argument besides its callback, and success
		// comes back through onEmailConfirmRequestOk with no payload.
		Runnable runnable = new QueuedCall(callback) {
			final Handler uiHandler = new Handler();

			@Override
			public void run() {
				DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequestWithAuth(new UserEmailConfirmRequest(new HttpUserEmailConfirmCallback() {

					@Override
					public void onFailure(final int errorCode) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiUserEmailConfirm) getApiCallback()).onError(new Error(errorCode));
							}
						});
					}

					@Override
					public void onServerError(final Error error) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiUserEmailConfirm) getApiCallback()).onError(error);
							}
						});
					}

					@Override
					public void onEmailConfirmRequestOk() {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiUserEmailConfirm) getApiCallback()).onEmailConfirmRequestOk();
							}
						});
					}
				}));
			}
		};

		// Returns once the task is queued; errors and success arrive later on the calling thread's
		// Handler.
		DataModel.get(mContext).getApiManager().preloadedQueue.add(runnable);
	}

	public void device(final ApiUserDeviceCallback callback) {

	}
}
