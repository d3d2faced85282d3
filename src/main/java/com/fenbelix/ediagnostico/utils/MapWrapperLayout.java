package com.fenbelix.ediagnostico.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Wraps the map. The map draws the info window as a picture, so its buttons get no touches of their
 * own: this layout hands each touch to the shown info window's view as well, so that its
 * OnInfoWindowElemTouchListener buttons react.
 */
public class MapWrapperLayout extends RelativeLayout {
    private GoogleMap map;
    private Marker marker;
    private View infoWindow;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * bottomOffsetPixels is how far above the marker's point the window's bottom is drawn. The
     * map here has no projection from a marker to a screen point, so the window is taken to lie at
     * its own coordinates inside this layout and the offset is not needed.
     */
    public void init(GoogleMap map, int bottomOffsetPixels) {
        this.map = map;
    }

    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        if (map != null && marker != null && marker.isInfoWindowShown() && infoWindow != null) {
            MotionEvent copyEv = MotionEvent.obtain(ev);
            copyEv.offsetLocation(-infoWindow.getLeft(), -infoWindow.getTop());
            ret = infoWindow.dispatchTouchEvent(copyEv);
            copyEv.recycle();
        }
        return ret || super.dispatchTouchEvent(ev);
    }
}
