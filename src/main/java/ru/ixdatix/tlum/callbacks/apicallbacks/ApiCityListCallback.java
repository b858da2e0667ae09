/*
 * Delivers an ArrayList of City; it extends ApiCallback directly, so it has no error hook.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

import java.util.ArrayList;

import ru.ixdatix.tlum.models.dataobjects.City;

public interface ApiCityListCallback extends ApiCallback {

    void onCityList(ArrayList<City> cityList);
}
