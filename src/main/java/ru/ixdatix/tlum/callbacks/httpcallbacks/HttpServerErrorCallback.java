/*
 * Adds an Error-carrying onServerError hook on top of HttpCallback's int-based onFailure.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

import ru.ixdatix.tlum.models.dataobjects.Error;

public interface HttpServerErrorCallback extends HttpCallback {

    public void onServerError(Error error);

}
