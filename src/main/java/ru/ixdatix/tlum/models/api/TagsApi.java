/*
 * Fetches the groups of tags for the news filter and delivers the list of TagGroup objects, or an
 * Error, to the caller's callback. Delivery is posted to a Handler created on the calling thread.
 * The request is queued on the shared preloadedQueue and only sent when the task runs.
 */
package ru.ixdatix.tlum.models.api;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import ru.ixdatix.tlum.callbacks.apicallbacks.ApiGroupsTagsForNewsCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpGroupsTagsForNewsCallback;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.TagGroup;
import ru.ixdatix.tlum.models.network.GroupsTagsForNewsRequest;

public class TagsApi extends Api {

	public TagsApi(Context context) {
		super(context);
	}

	/**
	 * Получение списка групп тэгов для фильтра новостей
	 * @param callback - колбэк метода
	 */
	public void getGroupsTagsForNews(final ApiGroupsTagsForNewsCallback callback) {
		Runnable runnable = new QueuedCall(callback) {
			// Created at construction, so the thread that calls getGroupsTagsForNews must have a
			// Looper, and that thread receives the result.
			final Handler uiHandler = new Handler();

			@Override
			public void run() {
				DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequest(new GroupsTagsForNewsRequest(new HttpGroupsTagsForNewsCallback() {

					@Override
					public void onFailure(final int errorCode) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiGroupsTagsForNewsCallback) getApiCallback()).onError(new Error(errorCode));
							}
						});
					}

					@Override
					public void onServerError(final Error error) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiGroupsTagsForNewsCallback) getApiCallback()).onError(error);
							}
						});
					}

					// The HTTP side names its result onGroupsTagsForNewsDetail; the same list is
					// forwarded to the API callback's onGroupsTagsForNews.
					@Override
					public void onGroupsTagsForNewsDetail(final ArrayList<TagGroup> tags) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getApiCallback() != null)
									((ApiGroupsTagsForNewsCallback) getApiCallback()).onGroupsTagsForNews(tags);
							}
						});
					}
				}));
			}
		};

		DataModel.get(mContext).getApiManager().preloadedQueue.add(runnable);
	}
}
