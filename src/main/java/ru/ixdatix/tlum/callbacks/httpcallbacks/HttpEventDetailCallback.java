/*
 * Delivers one Event alongside inherited onServerError(Error) and onFailure(int) hooks.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

import ru.ixdatix.tlum.models.dataobjects.Event;

public interface HttpEventDetailCallback extends HttpServerErrorCallback {

    public void onEventDetail(Event event);
}
