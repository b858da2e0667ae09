/*
 * Delivers one Promoblock alongside inherited onServerError(Error) and onFailure(int status)
 * hooks.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

import ru.ixdatix.tlum.models.dataobjects.Promoblock;

public interface HttpPromoblockCallback extends HttpServerErrorCallback {
    public void onPromoblock(Promoblock promoblock);
}
