/*
 * Delivers one News alongside inherited onServerError(Error) and onFailure(int) hooks.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

import ru.ixdatix.tlum.models.dataobjects.News;

public interface HttpNewsDetailCallback extends HttpServerErrorCallback {
    public void onNewsDetail(News newsDetail);
}
