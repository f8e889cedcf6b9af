// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which cannot be had here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
