/*
 * Adds the onError(Error) hook that most Api callbacks here inherit.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

import ru.ixdatix.tlum.models.dataobjects.Error;

public interface ApiErrorCallback extends ApiCallback {

    void onError(Error error);
}
