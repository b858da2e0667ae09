/*
 * Delivers one User or, through the inherited onError hook, an Error.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

import ru.ixdatix.tlum.models.dataobjects.User;

public interface ApiUserCallback  extends ApiErrorCallback {

    void onUser(User user);
}
