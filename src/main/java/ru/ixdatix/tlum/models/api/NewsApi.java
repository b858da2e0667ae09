package ru.ixdatix.tlum.models.api;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import ru.ixdatix.tlum.callbacks.apicallbacks.ApiNewsDetailCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiNewsListCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpNewsDetailCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpNewsListCallback;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.News;
import ru.ixdatix.tlum.models.network.NewsDetailRequest;
import ru.ixdatix.tlum.models.network.NewsListRequest;

/**
 * Класс для запросов программы работающих с новостями
 */
public class NewsApi extends Api {

    public NewsApi(Context context) {
        super(context);
    }

    /**
     * Получение списка новостей с id в заданном диапазоне
     *
     * @param lastId   - последнее загруженное id
     * @param limit    - количество новостей в одной загрузке
     * @param callback - интерфейс, на который придёт ответ от сервера.
     */
    public void getNewsList(
            final int lastId, final int limit, ApiNewsListCallback callback) {
        // -1 for the category and null for the tags are what the overloads pass when that filter
        // is not used.
        getNewsList(-1, null, lastId, limit, callback);
    }

    /**
     * Получение списка новостей с заданным id категории, id в заданном диапазоне
     *
     * @param tagGroupId - id категории
     * @param lastId     - последнее загруженное id
     * @param limit      - количество новостей в одной загрузке
     * @param callback   - интерфейс, на который придёт ответ от сервера.
     */
    public void getNewsList(final int tagGroupId,
                            final int lastId,
                            final int limit,
                            ApiNewsListCallback callback) {
        // No tags are given, so null is passed for them.
        getNewsList(tagGroupId, null, lastId, limit, callback);
    }

    /**
     * Получение списка новостей с заданными метками, id в заданном диапазоне
     *
     * @param tags     - массив меток
     * @param lastId   - последнее загруженное id
     * @param limit    - количество новостей в одной загрузке
     * @param callback - интерфейс, на который придёт ответ от сервера.
     */
    public void getNewsList(final ArrayList<String> tags,
                            final int lastId,
                            final int limit,
                            ApiNewsListCallback callback) {
        // No category is given, so -1 is passed for it.
        getNewsList(-1, tags, lastId, limit, callback);
    }

    /**
     * Получение списка новостей основных запросов
     *
     * @param tagGroupId - id категории
     * @param tags       - массив меток
     * @param lastId     - последнее загруженное id
     * @param limit      - количество новостей в одной загрузке
     * @param callback   - интерфейс, на который придёт ответ от сервера.
     */
    public void getNewsList(final int tagGroupId,
                            final ArrayList<String> tags,
                            final int lastId,
                            final int limit,
                            ApiNewsListCallback callback) {

        // The receiver is kept with this call alone and is read only at delivery. A second call
        // before the answer has its own receiver and leaves the earlier result where it was.

        Runnable runnable = new QueuedCall(callback) {
            // Created on the calling thread when the Runnable is built, so results come back to
            // the caller's thread, which must have a Looper.
            Handler uiHandler = new Handler();

            @Override
            public void run() {

                // News lists are always requested without authorization, whatever the login state.
                DataModel.get(mContext).getApiManager()
                        .getHttpRequestManager().executeRequest(new NewsListRequest(tagGroupId, tags, lastId, limit, new HttpNewsListCallback() {

                    @Override
                    public void onNewsList(final ArrayList<News> newsList) {

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (getApiCallback() != null) {
                                    ((ApiNewsListCallback) getApiCallback()).onNewsList(newsList);
                                }
                            }
                        });
                    }

                    @Override
                    public void onServerError(final Error error) {

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (getApiCallback() != null) {
                                    ((ApiNewsListCallback) getApiCallback()).onError(error);
                                }
                            }
                        });


                    }

                    @Override
                    public void onFailure(final int error) {

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                // The original failure code is kept and only the message list is
                                // set to "Нет сети". The Error is built even when no callback is
                                // left to receive it.
                                Error er = new Error(error);

                                ArrayList<String> listError = new ArrayList<>();
                                listError.add("Нет сети");
                                er.setErrors(listError);

                                if (getApiCallback() != null) {
                                    ((ApiNewsListCallback) getApiCallback()).onError(er);
                                }
                            }
                        });
                    }
                }));
            }
        };

        // The request is only queued here; it is built and sent when the queue runs this Runnable.
        DataModel.get(mContext).getApiManager().preloadedQueue.add(runnable);
    }

    /**
     * Запрос новости по её id
     *
     * @param newsId   - id новости
     * @param callback - интерфейс, на который придёт ответ от сервера.
     */
    public void getNews(final int newsId, ApiNewsDetailCallback callback) {

        Runnable runnable = new QueuedCall(callback) {

            final Handler uiHandler = new Handler();

            @Override
            public void run() {

                // News details are requested without authorization, while event details always use
                // it.
                DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequest(new NewsDetailRequest(newsId, mContext, new HttpNewsDetailCallback() {
                    @Override
                    public void onFailure(final int error) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {
                                    ((ApiNewsDetailCallback) getApiCallback()).onError(new Error(error));
                                }
                            }
                        });
                    }

                    @Override
                    public void onServerError(final Error error) {

                        // The cache is cleared before the error is posted, so it is already empty
                        // when the callback runs.
                        DataModel.get(mContext).getApiManager().getHttpRequestManager().clearHttpCache();

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {
                                    ((ApiNewsDetailCallback) getApiCallback()).onError(error);
                                }
                            }
                        });
                    }

                    @Override
                    public void onNewsDetail(final News news) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {
                                    ((ApiNewsDetailCallback) getApiCallback()).onNewsDetail(news);
                                }
                            }
                        });


                    }
                }));
            }
        };

        DataModel.get(mContext).getApiManager().preloadedQueue.add(runnable);
    }
}
