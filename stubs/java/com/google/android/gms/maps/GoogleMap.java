// Stand-in for the Play services GoogleMap: keeps camera and markers, reports camera changes on the main looper, shows info windows in its surface; draws no tiles.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;
    private ViewGroup surface;
    private View shownWindow;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stores the flag in this stub; the library shows the my-location layer and needs
     * location permission to enable it.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        markers.add(marker);
        return marker;
    }

    /** Drops all markers and removes a shown info window. */
    public void clear() {
        markers.clear();
        hideWindow();
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** Applies the update at once; the change listener and then callback.onFinish() run in one main-looper post. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        // The update takes effect at once, durationMs is ignored and onCancel() is never called;
        // the library animates over the duration and calls onCancel() when the animation is
        // interrupted.
        camera = update.apply(camera);
        final CameraPosition position = camera;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (cameraChangeListener != null) cameraChangeListener.onCameraChange(position);
                if (callback != null) callback.onFinish();
            }
        });
    }

    /** Stand-in plumbing for Marker.showInfoWindow(): asks the adapter for the window and shows it in the surface. */
    public void showInfoWindow(final Marker marker) {
        if (infoWindowAdapter == null) return;
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        if (window == null) return;
        hideWindow();
        if (window.getParent() instanceof ViewGroup) ((ViewGroup) window.getParent()).removeView(window);
        window.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        shownWindow = window;
        if (surface != null) surface.addView(window);
    }

    /** The map's view (null when the fragment has none); a shown info window moves into it. */
    void setSurface(ViewGroup surface) {
        if (this.surface != null && shownWindow != null) this.surface.removeView(shownWindow);
        this.surface = surface;
        if (surface != null && shownWindow != null) {
            if (shownWindow.getParent() instanceof ViewGroup) ((ViewGroup) shownWindow.getParent()).removeView(shownWindow);
            surface.addView(shownWindow);
        }
    }

    private void hideWindow() {
        if (shownWindow != null && shownWindow.getParent() instanceof ViewGroup) {
            ((ViewGroup) shownWindow.getParent()).removeView(shownWindow);
        }
        shownWindow = null;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
