/*
 * Delivers a single City and, by extending ApiCallback directly, has no error hook.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

import ru.ixdatix.tlum.models.dataobjects.City;

public interface ApiCityNearCallback extends ApiCallback {

    void onCityNear(City city);
}
