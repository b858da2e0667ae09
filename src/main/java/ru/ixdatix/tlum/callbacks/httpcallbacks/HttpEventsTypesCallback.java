/*
 * Delivers an ArrayList of EventType through onEventsType, alongside inherited onServerError and
 * onFailure hooks.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

import java.util.ArrayList;

import ru.ixdatix.tlum.models.dataobjects.EventType;

public interface HttpEventsTypesCallback  extends HttpServerErrorCallback{

    public void onEventsType(ArrayList<EventType> eventsTypesList);
}
