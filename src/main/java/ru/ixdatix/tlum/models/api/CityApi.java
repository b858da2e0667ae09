/*
 * Delivers the city list, or the city nearest to a point, without blocking the caller. Each call
 * queues a QueuedCall on the shared ApiManager worker. The worker reads the cities with a new
 * CityReader, picks the nearest one if asked, and posts the result to a Handler bound to the
 * calling thread. As in AuthApi, the result arrives only while the callback is still strongly held
 * elsewhere.
 */
package ru.ixdatix.tlum.models.api;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import ru.ixdatix.tlum.callbacks.apicallbacks.ApiCityListCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiCityNearCallback;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.dataobjects.City;
import ru.ixdatix.tlum.models.file.CityReader;
import ru.ixdatix.tlum.utils.FoundNearCity;

public class CityApi extends Api {

    public CityApi(Context context) {
        super(context);
    }

    /**
     * CityReader is called inside run(), so reading happens on the worker. The list is read again
     * on every call, since this class keeps no copy.
     */
    public void getCitiesList(ApiCityListCallback callback){
        Runnable reader = new QueuedCall(callback) {

            final Handler uiHandler = new Handler();
            @Override
            public void run() {
                final ArrayList<City> cities = new CityReader(mContext).getCityList();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getApiCallback() != null){
                            ((ApiCityListCallback)getApiCallback()).onCityList(cities);
                        }
                    }
                });
            }
        };
        DataModel.get(mContext).getApiManager().preloadedQueue.add(reader);
    }

    /**
     * x and y go unchanged to FoundNearCity.getNearCity together with the full list. Whatever city
     * it returns is posted as is.
     */
    public void getNearCity(final double x, final double y, ApiCityNearCallback callback){
        Runnable reader = new QueuedCall(callback) {

            final Handler uiHandler = new Handler();
            @Override
            public void run() {
                ArrayList<City> cities = new CityReader(mContext).getCityList();
                final City city = FoundNearCity.getNearCity(cities, x, y);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback may be gone by the time the result arrives.
                        if(getApiCallback() != null){
                            ((ApiCityNearCallback)getApiCallback()).onCityNear(city);
                        }
                    }
                });
            }
        };
        DataModel.get(mContext).getApiManager().preloadedQueue.add(reader);
    }
}
