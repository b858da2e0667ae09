/*
 * Delivers one Promoblock or, through the inherited onError hook, an Error.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

import ru.ixdatix.tlum.models.dataobjects.Promoblock;

public interface ApiPromoblockCallback extends ApiErrorCallback {

    void onPromoblock(Promoblock promoblock);
}
