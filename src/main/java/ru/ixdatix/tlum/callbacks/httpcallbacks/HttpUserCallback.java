/*
 * Delivers one User alongside inherited onServerError(Error) and onFailure(int) hooks.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

import ru.ixdatix.tlum.models.dataobjects.User;

public interface HttpUserCallback extends HttpServerErrorCallback {
    public void onUser(User user);
}
