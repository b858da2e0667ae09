/*
 * Looks up the device position once per run and sends it out as a BROADCAST_GPS_LOCATION
 * broadcast. onStartCommand checks for a pending request, the time since the last stamp and the
 * permissions. It then takes the newest last known location or asks one enabled provider for a
 * single update. Every fix ends in onLocation, which broadcasts, stamps the time and stops the
 * service; onDestroy cancels any update still awaited.
 */
package ru.ixdatix.tlum.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.List;

import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.utils.Constants;

/**
 * Takes one location fix and broadcasts it to BaseActivity, at most once per
 * Constants.RANGE_DATE_LAST_GPS. Without a location permission it broadcasts the permission
 * error instead. It stops itself afterwards.
 */
public class GpsService extends Service {

    /**
     * Receivers match on this action and read PARAM_TASK. TASK_LOCATION comes with PARAM_LATITUDE
     * and PARAM_LONGITUDE as doubles, while TASK_ERROR_PERMISSION has no coordinates.
     */
    public static final String BROADCAST_GPS_LOCATION = "broadcast_gps_location";
    public static final String PARAM_TASK = "broadcast_gps_location:param_task";
    public static final String PARAM_LATITUDE = "broadcast_gps_location:param_latitude";
    public static final String PARAM_LONGITUDE = "broadcast_gps_location:param_longitude";
    public static final String TASK_LOCATION = "broadcast_gps_location:task_location";
    public static final String TASK_ERROR_PERMISSION = "broadcast_gps_location:task_error_permission";

    private LocationManager mLocationManager;
    /**
     * Non-null only while a single update is awaited; onStartCommand uses it to refuse a second
     * request.
     */
    private LocationListener mLocationListener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A single update is already awaited; it answers for this start too.
        if (mLocationListener != null) {
            return START_NOT_STICKY;
        }

        // Example: a stamp 10000 ms old that is within RANGE_DATE_LAST_GPS, equal included, stops
        // the service with no broadcast and no new lookup.
        if ((System.currentTimeMillis() - SavePreferences.get(this).getLastRequestGps()) <= Constants.RANGE_DATE_LAST_GPS) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // The time is not stamped here, so the look-up is tried again once a permission is given.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Reached only when neither fine nor coarse location is granted; either one is enough
            // to go on.
            sendTaskErrorPermission(this);
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);

        // The newest last known location of the enabled providers.
        Location lastLocation = null;
        for (String provider : providers) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            // Fix times are compared, so a network fix 5 s old beats a GPS fix 60 s old whatever
            // the order of the list.
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                lastLocation = location;
            }
        }
        if (lastLocation != null) {
            onLocation(lastLocation);
            return START_NOT_STICKY;
        }

        String provider = null;
        // Network is preferred over GPS when both are enabled; any other enabled provider is never
        // used for a request.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        }
        if (provider == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Cleared first so that onDestroy, which runs after stopSelf, does not remove a
                // request that has already answered.
                mLocationListener = null;
                onLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Updates are delivered on the main looper, the thread onStartCommand runs on, so
        // mLocationListener is only touched from one thread.
        mLocationManager.requestSingleUpdate(provider, mLocationListener, Looper.getMainLooper());

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
        super.onDestroy();
    }

    private void onLocation(Location location) {
        sendTaskLocation(this, location.getLatitude(), location.getLongitude());
        // The time is stamped only after a fix, so a run that ends in error or with no provider
        // leaves the next start free to try again.
        SavePreferences.get(this).setLastRequestGps(System.currentTimeMillis());
        stopSelf();
    }

    public static void sendTaskLocation(Context context, double latitude, double longitude) {
        Intent intent = new Intent(BROADCAST_GPS_LOCATION);
        intent.putExtra(PARAM_TASK, TASK_LOCATION);
        intent.putExtra(PARAM_LATITUDE, latitude);
        intent.putExtra(PARAM_LONGITUDE, longitude);
        context.sendBroadcast(intent);
    }

    public static void sendTaskErrorPermission(Context context) {
        Intent intent = new Intent(BROADCAST_GPS_LOCATION);
        intent.putExtra(PARAM_TASK, TASK_ERROR_PERMISSION);
        context.sendBroadcast(intent);
    }
}
