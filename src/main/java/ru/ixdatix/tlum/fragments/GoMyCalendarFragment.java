/*
 * Callback contract for asking to navigate to the my-calendar screen.
 */
package ru.ixdatix.tlum.fragments;

public interface GoMyCalendarFragment {
    void goMyCalendarFragment();
}
