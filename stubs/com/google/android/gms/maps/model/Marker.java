// Stand-in for Google Maps (Play services): a marker of the stand-in map. Its info window is the
// view the map's InfoWindowAdapter gives; only one marker's window is shown at a time.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private final String title;
    private final boolean draggable;
    private Object tag;
    private boolean infoWindowShown;
    private View infoWindow;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.getPosition();
        title = options.getTitle();
        draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        for (Marker m : map.getMarkers()) {
            m.hideInfoWindow();
        }
        infoWindowShown = true;
        infoWindow = map.infoWindowFor(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** The laid-out view the adapter gave for the shown window (null when hidden or default). */
    public View getInfoWindowView() {
        return infoWindow;
    }
}
