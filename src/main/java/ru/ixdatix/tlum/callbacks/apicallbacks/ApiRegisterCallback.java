/*
 * Pairs a no-argument onRegisterOk hook with the inherited onError(Error) handler.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

public interface ApiRegisterCallback extends ApiErrorCallback {

    void onRegisterOk();
}
