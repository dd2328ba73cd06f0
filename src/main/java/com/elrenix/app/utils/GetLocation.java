/*
 * Reads a last known position once, in the constructor, trying GPS before the network provider;
 * the getters only return what it found.
 */
package com.elrenix.app.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position from the GPS, else the network provider.
 * Latitude and longitude stay 0.0 when no position is known.
 */
public class GetLocation {
    private boolean canGetLocation = false;
    private double latitude = 0.0;
    private double longitude = 0.0;

    public GetLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // canGetLocation turns true for any enabled provider even without a fix, so it can be
            // true while both coordinates stay 0.0.
            if (locationManager.isProviderEnabled(provider)) {
                canGetLocation = true;
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    // When GPS is enabled but has no fix, the loop falls through to the network
                    // provider; the first non-null fix wins.
                    break;
                }
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
