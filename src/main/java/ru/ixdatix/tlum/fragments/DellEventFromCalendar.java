/*
 * Callback with a single method that removes an event from the calendar.
 */
package ru.ixdatix.tlum.fragments;

public interface DellEventFromCalendar {
    void dellEventFromCalendar();
}
