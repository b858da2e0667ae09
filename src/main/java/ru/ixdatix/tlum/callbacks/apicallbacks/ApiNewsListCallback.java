package ru.ixdatix.tlum.callbacks.apicallbacks;

import java.util.ArrayList;

import ru.ixdatix.tlum.models.dataobjects.News;

/**
 * Instances of implementations of this interface performs callback's actions
 * after getting news list by request
 */

public interface ApiNewsListCallback extends ApiErrorCallback {

    /**
     * Implementers also need onError, which is inherited through ApiErrorCallback.
     */
    void onNewsList(ArrayList<News> newsList);
}
