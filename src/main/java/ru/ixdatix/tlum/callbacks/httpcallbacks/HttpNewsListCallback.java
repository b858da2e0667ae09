/*
 * Delivers an ArrayList of News alongside inherited onServerError(Error) and onFailure(int) hooks.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

import java.util.ArrayList;

import ru.ixdatix.tlum.models.dataobjects.News;

public interface HttpNewsListCallback extends HttpServerErrorCallback {

    public void onNewsList(ArrayList<News> newsList);
}
