/*
 * No-argument onSubscriptionUpdateOk hook, plus inherited onServerError(Error) and onFailure(int).
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

public interface HttpUserSubscriptionUpdateCallback extends HttpServerErrorCallback {
    public void onSubscriptionUpdateOk();
}
