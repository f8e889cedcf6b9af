package com.taldario.hiup.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Own position from the last location the GPS or the network provider knows. Each call reads it
 * again, so one tracker kept by a service stays current.
 */
public class GPSTracker {
    private final LocationManager locationManager;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True when a provider is on and a position is known.
     */
    public boolean canGetLocation() {
        boolean ligado = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return ligado && getLocation() != null;
    }

    /**
     * 0 when no position is known.
     */
    public double getLatitude() {
        Location location = getLocation();
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        Location location = getLocation();
        return location == null ? 0 : location.getLongitude();
    }

    private Location getLocation() {
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        } catch (SecurityException e) {
            // without location permission nothing is known
            return null;
        }
    }
}
