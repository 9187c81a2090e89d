/*
 * Stand-in for the Google Maps Android API (Google Play services), which needs the Play services
 * app on the device. It keeps the map state and does the projection math but draws nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean gesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    /** Nothing to tilt, zoom or locate on a map that is not drawn. */
    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public boolean isScrollGesturesEnabled() {
        return gesturesEnabled;
    }
}
