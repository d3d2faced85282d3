package com.fenbelix.ediagnostico.utils;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a button inside a map info window (touches arrive through MapWrapperLayout).
 * A touch that goes down on the view and comes up still inside it is a click.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
    private final View view;
    private boolean pressed = false;

    public OnInfoWindowElemTouchListener(View view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean dins = event.getX() >= 0 && event.getX() < view.getWidth()
                && event.getY() >= 0 && event.getY() < view.getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = dins;
                break;
            case MotionEvent.ACTION_MOVE:
                pressed = pressed && dins;
                break;
            case MotionEvent.ACTION_UP:
                if (pressed && dins) {
                    // No marker is set on this listener; callers read their data from the view's tag.
                    onClickConfirmed(view, null);
                }
                pressed = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
        }
        return true;
    }

    protected abstract void onClickConfirmed(View v, Marker marker);
}
