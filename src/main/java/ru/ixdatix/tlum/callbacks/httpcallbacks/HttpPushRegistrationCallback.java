/*
 * No-argument onPushRegistrationOk hook, plus inherited onServerError(Error) and onFailure(int).
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

public interface HttpPushRegistrationCallback extends HttpServerErrorCallback {

    public void onPushRegistrationOk();
}
