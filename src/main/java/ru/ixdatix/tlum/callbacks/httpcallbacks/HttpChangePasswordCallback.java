/*
 * No-argument success hook, plus inherited onServerError(Error) and onFailure(int) hooks.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

public interface HttpChangePasswordCallback  extends HttpServerErrorCallback {

    public void onChangePasswordOk();
}
