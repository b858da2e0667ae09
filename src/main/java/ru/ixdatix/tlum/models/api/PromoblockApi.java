/*
 * Fetches the promo block and hands the resulting Promoblock, or an Error, to the caller's
 * callback on a Handler made on the calling thread. The public method always asks for id 1,
 * because the overload that takes an id is private.
 */
package ru.ixdatix.tlum.models.api;

import android.content.Context;
import android.os.Handler;

import ru.ixdatix.tlum.callbacks.apicallbacks.ApiPromoblockCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpPromoblockCallback;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.Promoblock;
import ru.ixdatix.tlum.models.network.PromoblockRequest;

public class PromoblockApi extends Api {

	public PromoblockApi(Context context) {
		super(context);
	}

	/**
	 * Получение промо-блока
	 * @param callback - колбэк метода
	 */
	public void getPromoblock(final ApiPromoblockCallback callback) {
		getPromoblock(1, callback);
	}

	/**
	 * Получение промо-блока по идентификатору
	 * @param callback - колбэк метода
	 */
	private void getPromoblock(final int id, final ApiPromoblockCallback callback) {
		// The result goes to the callback passed here, whatever later calls on this instance pass.

		Runnable runRequest = new QueuedCall(callback) {
			// Made when the QueuedCall is constructed, on the thread that called getPromoblock,
			// and results are posted back to that thread.
			final Handler uiHandler = new Handler();

			@Override
			public void run() {
				DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequest(new PromoblockRequest(id, new HttpPromoblockCallback() {
					@Override
					public void onFailure(final int code) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								// Network failures and server errors both end in onError; a
								// network failure is first wrapped as new Error(code).
								if(getApiCallback() != null)
									((ApiPromoblockCallback) getApiCallback()).onError(new Error(code));
							}
						});
					}

					@Override
					public void onServerError(final Error error) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiPromoblockCallback) getApiCallback()).onError(error);
							}
						});
					}

					// The Promoblock object is forwarded as received. If getApiCallback() returns
					// null, the object is dropped.
					@Override
					public void onPromoblock(final Promoblock promoblock) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiPromoblockCallback) getApiCallback()).onPromoblock(promoblock);
							}
						});
					}
				}));
			}
		};
		// Returns at once; the request is only built and sent when run() is called on the queued
		// task.
		DataModel.get(mContext).getApiManager().preloadedQueue.add(runRequest);
	}
}
