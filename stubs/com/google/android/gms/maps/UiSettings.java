// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which cannot be had here:
// keeps the one setting the app changes; the plain map has no gestures.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }
}
