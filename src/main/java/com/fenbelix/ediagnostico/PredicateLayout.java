package com.fenbelix.ediagnostico;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children left to right at their own size and starts a new row when the next one does
 * not fit. The width and height of a child's layout params are not its size here but the gaps
 * after it, to the right and below (AtlasFragment gives its disease labels 2 and 2).
 */
public class PredicateLayout extends ViewGroup {

    public PredicateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int amplada = MeasureSpec.getSize(widthMeasureSpec);
        int ampladaFills = amplada - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(ampladaFills, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        int alcada = colocar(amplada, false) + getPaddingBottom();
        setMeasuredDimension(amplada, resolveSize(alcada, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        colocar(r - l, true);
    }

    /**
     * Walks the children in rows within the given width, placing them when posar is set, and
     * returns the bottom of the last row.
     */
    private int colocar(int amplada, boolean posar) {
        int x = getPaddingLeft(), y = getPaddingTop(), alcadaFila = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View fill = getChildAt(i);
            if (fill.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = fill.getLayoutParams();
            int w = fill.getMeasuredWidth(), h = fill.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > amplada - getPaddingRight()) {
                x = getPaddingLeft();
                y += alcadaFila;
                alcadaFila = 0;
            }
            if (posar) {
                fill.layout(x, y, x + w, y + h);
            }
            x += w + Math.max(0, lp.width);
            alcadaFila = Math.max(alcadaFila, h + Math.max(0, lp.height));
        }
        return y + alcadaFila;
    }
}
