/*
 * Delivers an ArrayList of EventCalendar alongside inherited onServerError(Error) and
 * onFailure(int status) hooks.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

import java.util.ArrayList;

import ru.ixdatix.tlum.models.dataobjects.EventCalendar;

public interface HttpEventCalendarListCallback extends HttpServerErrorCallback {

    public void onEventCalendarList(ArrayList<EventCalendar> eventCalendarList);
}
