/*
 * Shows a drawable that can be zoomed between 1x and 5x of its fitted size with a pinch or a
 * double tap, and panned by dragging. Its state is the fit scale, the zoom factor and the x, y
 * translation in view pixels. Every change goes through updateMatrix, which clamps the translation
 * before applying the matrix.
 */
package com.dorvanex;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

final class ZoomImageView extends ImageView {
    private final Matrix transform = new Matrix();
    private final ScaleGestureDetector pinch;
    private final GestureDetector gestures;
    private float fit = 1, zoom = 1, x, y;

    ZoomImageView(Context context) {
        super(context);
        // The MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                zoomAt(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // Quick scale is off so that a double tap reaches onDoubleTap instead of starting a drag
        // zoom.
        pinch.setQuickScaleEnabled(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector report the scroll and double tap that
            // follow.
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onDoubleTap(MotionEvent event) {
                zoomAt(zoom > 1 ? 1 : 2.5f, event.getX(), event.getY());
                return true;
            }
            @Override public boolean onScroll(MotionEvent ignored, MotionEvent event, float distanceX, float distanceY) {
                // Panning is skipped during a pinch or while several fingers are down, so the two
                // gestures do not fight.
                if (!pinch.isInProgress() && event.getPointerCount() == 1) {
                    x -= distanceX;
                    y -= distanceY;
                    updateMatrix();
                }
                return true;
            }
        });
    }

    boolean isZoomed() { return zoom > 1; }

    void resetZoom() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) return;
        // Fits the whole image inside the view and centres it. For example, a 4000x3000 image in a
        // 1080x1920 view gives fit 0.27, x 0 and y 555.
        fit = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
        zoom = 1;
        x = (getWidth() - drawable.getIntrinsicWidth() * fit) / 2;
        y = (getHeight() - drawable.getIntrinsicHeight() * fit) / 2;
        updateMatrix();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        resetZoom();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) return false;
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    private void zoomAt(float target, float focusX, float focusY) {
        target = Math.max(1, Math.min(5, target));
        float factor = target / zoom;
        // Keeps the focus point fixed on screen: zooming from 1 to 2 at focus 500 moves x from 0
        // to -500.
        x = focusX + (x - focusX) * factor;
        y = focusY + (y - focusY) * factor;
        zoom = target;
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        float scale = fit * zoom;
        x = clampOffset(x, getWidth(), drawable.getIntrinsicWidth() * scale);
        y = clampOffset(y, getHeight(), drawable.getIntrinsicHeight() * scale);
        transform.setScale(scale, scale);
        transform.postTranslate(x, y);
        setImageMatrix(transform);
    }

    // Centres content smaller than the viewport, otherwise keeps it covering the viewport.
    private static float clampOffset(float value, float viewportSize, float contentSize) {
        if (contentSize <= viewportSize) return (viewportSize - contentSize) / 2;
        // The allowed range runs from viewportSize - contentSize up to 0.
        return Math.max(viewportSize - contentSize, Math.min(0, value));
    }
}
