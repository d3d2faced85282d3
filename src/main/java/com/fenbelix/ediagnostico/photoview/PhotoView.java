package com.fenbelix.ediagnostico.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The atlas photo: shown fitted to the view, and zoomed with a pinch (from 1 to 5 times, around
 * the fingers). A new image starts fitted again.
 */
public class PhotoView extends AppCompatImageView {

    private final Matrix matriu = new Matrix();
    private float escala = 1f;
    private final ScaleGestureDetector detector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The first pinch starts from the fitted image's own matrix.
                if (getScaleType() != ScaleType.MATRIX) {
                    matriu.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                float nova = Math.max(1f, Math.min(escala * d.getScaleFactor(), 5f));
                matriu.postScale(nova / escala, nova / escala, d.getFocusX(), d.getFocusY());
                escala = nova;
                setImageMatrix(matriu);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        escala = 1f;
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // While two fingers are down the pager must not take the gesture as a swipe.
        if (event.getPointerCount() > 1) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }
}
