// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which cannot be had here:
// a marker icon as asked for (a hue or a resource); the plain map does not draw it.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;
    final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }
}
