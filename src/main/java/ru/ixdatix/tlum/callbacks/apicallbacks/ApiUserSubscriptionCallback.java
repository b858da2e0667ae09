/*
 * Delivers one Subscription or, through the inherited onError hook, an Error.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

import ru.ixdatix.tlum.models.dataobjects.Subscription;

public interface ApiUserSubscriptionCallback  extends ApiErrorCallback {

    void onSubscription(Subscription userSubscription);
}
