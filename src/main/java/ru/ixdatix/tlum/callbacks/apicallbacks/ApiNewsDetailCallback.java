/*
 * Delivers one News object or, through the inherited onError hook, an Error.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

import ru.ixdatix.tlum.models.dataobjects.News;

public interface ApiNewsDetailCallback  extends ApiErrorCallback {

    void onNewsDetail(News newsDetail);
}
