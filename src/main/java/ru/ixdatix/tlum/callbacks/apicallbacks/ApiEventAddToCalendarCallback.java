/*
 * Declares its own success and error hooks instead of inheriting onError from ApiErrorCallback.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

import ru.ixdatix.tlum.models.dataobjects.Error;

public interface ApiEventAddToCalendarCallback extends ApiCallback {

    void onAddToCalendarOk();

    void onErrorAddToCalendar(Error error);
}
