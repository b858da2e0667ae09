/*
 * Delivers an ArrayList of EventType objects or, through the inherited onError hook, an Error.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

import java.util.ArrayList;

import ru.ixdatix.tlum.models.dataobjects.EventType;

public interface ApiEventsTypesCallback  extends ApiErrorCallback {

    void onEventsTypes(ArrayList<EventType> eventsTypesList);
}
