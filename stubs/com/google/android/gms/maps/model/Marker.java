// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which cannot be had here:
// a marker placed on the plain map (GoogleMap.addMarker makes it).
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
    }

    public String getTitle() {
        return title;
    }
}
