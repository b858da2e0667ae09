/*
 * Returns the city in the list closest to a given coordinate by comparing Android
 * Location.distanceTo results for each candidate. A single second Location is reused for every
 * candidate instead of allocating one per city.
 */
package ru.ixdatix.tlum.utils;

import android.location.Location;

import java.util.ArrayList;

import ru.ixdatix.tlum.models.dataobjects.City;

public class FoundNearCity {

    public static City getNearCity(ArrayList<City> listCity, double curLatitude, double curLongitude) {
        // The list must hold at least one city, because get(0) throws on an empty list. The
        // comparison below is strict, so on a tie the earlier city in the list wins.
        City nearCity = listCity.get(0);

        Location locationA = new Location("Set location");
        locationA.setLatitude(curLatitude);
        locationA.setLongitude(curLongitude);

        Location locationB = new Location("Check location");
        locationB.setLatitude(nearCity.getLatitude());
        locationB.setLongitude(nearCity.getLongitude());

        double distance = locationA.distanceTo(locationB);
        double nearDistance = distance;
        for (int i = 1; i < listCity.size(); i++) {
            City checkCity = listCity.get(i);
            locationB.setLatitude(checkCity.getLatitude());
            locationB.setLongitude(checkCity.getLongitude());
            distance = locationA.distanceTo(locationB);
            if (distance < nearDistance) {
                nearDistance = distance;
                nearCity = checkCity;
            }
        }
        return nearCity;
    }
}
