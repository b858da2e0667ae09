/*
 * Delivers an ArrayList of Event or, through the inherited onError hook, an Error.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

import java.util.ArrayList;

import ru.ixdatix.tlum.models.dataobjects.Event;

public interface ApiEventListCallback extends ApiErrorCallback {

    void onEventList(ArrayList<Event> eventList);
}
