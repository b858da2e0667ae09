/*
 * Delivers one Subscription alongside inherited onServerError(Error) and onFailure(int status)
 * hooks.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

import ru.ixdatix.tlum.models.dataobjects.Subscription;

public interface HttpUserSubscriptionCallback extends HttpServerErrorCallback {
    public void onSubscription(Subscription subscription);
}
