/*
 * Delivers an ArrayList of Event alongside inherited onServerError(Error) and onFailure(int)
 * hooks.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

import java.util.ArrayList;

import ru.ixdatix.tlum.models.dataobjects.Event;

public interface HttpEventListCallback extends HttpServerErrorCallback {

    public void onEventList(ArrayList<Event> eventList);
}
