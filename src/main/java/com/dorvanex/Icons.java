/*
 * Draws small single-color vector icons as Drawables. Each factory returns a Glyph that holds its
 * own anti-aliased paint in the given color and a kind code. Its draw method picks that kind's
 * shapes on a 24-unit grid and scales them into the current bounds. Alpha and color filter calls
 * only change the paint, so they take effect on the next draw.
 */
package com.dorvanex;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class Icons {
    /**
     * Kind codes 0 to 4 select branches in draw. Codes 2 and 3 share the chevron branch, and 3 is
     * drawn mirrored.
     */
    static Drawable overflow(int color) { return new Glyph(color, 0); }
    static Drawable album(int color) { return new Glyph(color, 1); }
    static Drawable back(int color) { return new Glyph(color, 2); }
    static Drawable next(int color) { return new Glyph(color, 3); }
    static Drawable edit(int color) { return new Glyph(color, 4); }

    private static final class Glyph extends Drawable {
        final int kind;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Round caps and joins are set once here for every stroked kind. Style and stroke width
         * differ per kind, so each draw branch sets them again.
         */
        Glyph(int color, int kind) {
            this.kind = kind;
            paint.setColor(color);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The shorter side sets the size, so the icon stays square and is centered along the
            // longer side. For bounds 48 wide and 32 high, size is 32, the x offset is (48 - 32) /
            // 2 = 8 and the scale is 32 / 24 ≈ 1.33.
            float size = Math.min(b.width(), b.height());
            if (size <= 0) return;
            canvas.save();
            canvas.translate(b.left + (b.width() - size) / 2f, b.top + (b.height() - size) / 2f);
            float scale = size / 24f;
            canvas.scale(scale, scale);
            if (kind == 0) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(5.4f, 12f, 1.65f, paint);
                canvas.drawCircle(12f, 12f, 1.65f, paint);
                canvas.drawCircle(18.6f, 12f, 1.65f, paint);
            } else if (kind == 1) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.7f);
                canvas.drawRoundRect(7.2f, 4.2f, 20.2f, 15.6f, 2.1f, 2.1f, paint);
                canvas.drawRoundRect(3.8f, 8.4f, 16.8f, 19.8f, 2.1f, 2.1f, paint);
            } else if (kind == 4) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.8f);
                Path pencil = new Path();
                pencil.moveTo(4f, 20f);
                pencil.lineTo(5f, 15f);
                pencil.lineTo(16f, 4f);
                pencil.lineTo(20f, 8f);
                pencil.lineTo(9f, 19f);
                pencil.close();
                canvas.drawPath(pencil, paint);
                canvas.drawLine(14f, 6f, 18f, 10f, paint);
            } else {
                if (kind == 3) {
                    // Shifting by the grid width and negating x mirrors the drawing about x = 12,
                    // which turns the left chevron into a right one. The restore at the end undoes
                    // this.
                    canvas.translate(24f, 0f);
                    canvas.scale(-1f, 1f);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.1f);
                Path arrow = new Path();
                arrow.moveTo(15.0f, 5.2f);
                arrow.lineTo(7.4f, 12f);
                arrow.lineTo(15.0f, 18.8f);
                canvas.drawPath(arrow, paint);
            }
            canvas.restore();
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * This matches the 24-unit grid, so at intrinsic size one grid unit is one pixel.
         */
        @Override public int getIntrinsicWidth() { return 24; }
        @Override public int getIntrinsicHeight() { return 24; }
    }
}
