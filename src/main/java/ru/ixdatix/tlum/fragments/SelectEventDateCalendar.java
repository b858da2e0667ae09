/*
 * Callback with one method that takes an event id and a long date.
 */
package ru.ixdatix.tlum.fragments;

/**
 * Receives the date chosen for adding an event to the calendar.
 */
public interface SelectEventDateCalendar {
    void selectEventDateCalendar(int idEvent, long date);
}
