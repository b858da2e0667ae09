/*
 * Delivers one Event or, through the inherited onError hook, an Error.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

import ru.ixdatix.tlum.models.dataobjects.Event;

public interface ApiEventDetailCallback extends ApiErrorCallback {

    void onEventDetail(Event eventDetail);
}
