/*
 * Pairs a no-argument onChangePasswordOk hook with the inherited onError(Error) handler.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

public interface ApiChangePasswordCallback extends ApiErrorCallback {

    void onChangePasswordOk();
}
