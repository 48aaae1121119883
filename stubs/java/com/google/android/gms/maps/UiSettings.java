// Stand-in for the Play services UiSettings: remembers the setting; nothing is drawn.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
