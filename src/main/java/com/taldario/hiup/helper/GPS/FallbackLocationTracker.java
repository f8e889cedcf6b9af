/*
 * Tracks position from the GPS and network providers at once, registering this object as the
 * single LocationListener for both. stop() therefore needs only one removeUpdates(this) call to
 * end both registrations. start() and stop() share the rodando flag, so repeated start() calls do
 * not register twice. onLocationChanged keeps whichever fix carries the later getTime(), and
 * passes the previous and new fix, each with its receive time, to the LocationUpdateListener. All
 * callbacks arrive on the main thread.
 */
package com.taldario.hiup.helper.GPS;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Tracks the position with the GPS and the network provider together, keeping the newer fix of
 * the two. Until a fix arrives after start(), the last known position of either provider serves as
 * the possibly stale one.
 */
public class FallbackLocationTracker implements LocationTracker, LocationListener {
    private final LocationManager locationManager;
    private LocationUpdateListener listener;
    private Location location;
    /**
     * Wall-clock time at which the current fix was received, not the fix's own time; it is 0
     * before the first fix, and start() does not reset it.
     */
    private long locationTime;
    private boolean rodando = false;

    public FallbackLocationTracker(Context context, LocationUpdateListener listener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    public boolean isGPSTurnedOn() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void start() {
        if (rodando) {
            return;
        }
        rodando = true;
        // Clearing the fix makes hasLocation() false until a new update arrives, so
        // getPossiblyStaleLocation() falls back to last-known positions meanwhile.
        location = null;
        pedirAtualizacoes(LocationManager.GPS_PROVIDER);
        pedirAtualizacoes(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void start(LocationUpdateListener listener) {
        this.listener = listener;
        // The listener is replaced even when already running; start() then returns early, and the
        // existing registrations report to the new listener.
        start();
    }

    @Override
    public void stop() {
        if (rodando) {
            locationManager.removeUpdates(this);
            rodando = false;
        }
    }

    @Override
    public boolean hasLocation() {
        return location != null;
    }

    @Override
    public boolean hasPossiblyStaleLocation() {
        return location != null || getPossiblyStaleLocation() != null;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public Location getPossiblyStaleLocation() {
        if (location != null) {
            return location;
        }
        Location gps = ultimaConhecida(LocationManager.GPS_PROVIDER);
        Location rede = ultimaConhecida(LocationManager.NETWORK_PROVIDER);
        if (gps == null) {
            return rede;
        }
        // On equal times GPS wins; e.g. gps time 2000 and network 1000 returns gps, while gps 1000
        // and network 2000 returns network.
        if (rede == null || gps.getTime() >= rede.getTime()) {
            return gps;
        }
        return rede;
    }

    @Override
    public void onLocationChanged(Location novo) {
        // An older fix from the other provider does not replace a newer one.
        if (location != null && novo.getTime() < location.getTime()) {
            return;
        }
        // The previous pair is saved before overwriting, so the first update reports a null old
        // fix; an equal time is accepted as new.
        Location antigo = location;
        long antigoTempo = locationTime;
        location = novo;
        locationTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onUpdate(antigo, antigoTempo, novo, locationTime);
        }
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

    private void pedirAtualizacoes(String provider) {
        try {
            if (locationManager.isProviderEnabled(provider)) {
                // Updates come at most every 10000 ms and 10 m. A provider disabled at start() is
                // never registered later, since onProviderEnabled does nothing.
                locationManager.requestLocationUpdates(provider, 10000, 10, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // without location permission no fix arrives
        }
    }

    private Location ultimaConhecida(String provider) {
        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        }
    }
}
