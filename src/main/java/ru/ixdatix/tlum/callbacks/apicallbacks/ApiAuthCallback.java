/*
 * Adds a no-argument onAuthOk hook to the inherited onError(Error) handler.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

public interface ApiAuthCallback extends ApiErrorCallback {

    void onAuthOk();
}
