/*
 * Delivers an ArrayList of EventCalendar objects or, through the inherited onError hook, an Error.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

import java.util.ArrayList;

import ru.ixdatix.tlum.models.dataobjects.EventCalendar;

public interface ApiEventCalendarListCallback extends ApiErrorCallback {

    void onEventCalendarList(ArrayList<EventCalendar> eventCalendarList);
}
