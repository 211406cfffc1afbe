/*
 * Draws one line icon, chosen by Shape, from coordinates written for a 24-unit square. draw scales
 * that square to the largest square that fits the bounds and centers it there. Most shapes are
 * stroked in a light color with round caps. The mosaic, paper, dark, page and gallery shapes
 * switch the shared Paint to fill, and each draw resets that Paint before use. The path helper
 * turns flat coordinate lists into polylines, so every straight-segment figure is a short run of
 * x,y pairs.
 */
package com.dorvanex;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Vector glyphs drawn on a 24-unit grid. */
final class EditorGlyph extends Drawable {
    enum Shape {
        CLOSE, CHECK, UNDO, SAVE, GUIDE, LINE, MOSAIC, ARROW, TEXT, FRAME,
        VERTICAL, HORIZONTAL, GRID, NONE, PAPER, DARK, PAGE, GALLERY,
        AUTO, ONE, TWO, THREE, MAIN_LENS, WIDE_LENS
    }

    private final Shape shape;
    /**
     * A single Paint is reused for every draw; style and color are reset at the top of draw
     * because several shapes switch it to FILL or change its color.
     */
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

    EditorGlyph(Shape shape) {
        this.shape = shape;
        // The width is in grid units, so it scales with the icon: at 48 px the scale is 2 and
        // strokes are 3.3 px wide.
        ink.setStrokeWidth(1.65f);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // For 60 by 40 px bounds, size is 40, the origin shifts 10 px right, and the scale is
        // 40/24.
        float size = Math.min(bounds.width(), bounds.height());
        // The save and restore pair undoes the translate and scale, so later drawing on the same
        // canvas is unaffected.
        canvas.save();
        canvas.translate(bounds.exactCenterX() - size / 2f, bounds.exactCenterY() - size / 2f);
        float scale = size / 24f;
        canvas.scale(scale, scale);
        ink.setStyle(Paint.Style.STROKE);
        // setColor also sets the alpha, which clears any alpha left behind by the mosaic shape.
        ink.setColor(0xFFF2EFE8);
        switch (shape) {
            case CLOSE:
                path(canvas, 6, 6, 18, 18);
                path(canvas, 18, 6, 6, 18);
                break;
            case CHECK: path(canvas, 5, 12, 10, 17, 19, 7); break;
            case UNDO:
                path(canvas, 8, 5, 4, 9, 8, 13);
                canvas.drawArc(4, 9, 20, 20, -90, 180, false, ink);
                break;
            case SAVE:
                path(canvas, 12, 4, 12, 15);
                path(canvas, 8, 11, 12, 15, 16, 11);
                path(canvas, 4, 15, 4, 20, 20, 20, 20, 15);
                break;
            case GUIDE:
                path(canvas, 4, 20, 6, 6, 18, 4, 20, 20, 4, 20);
                path(canvas, 9, 7, 8, 17);
                path(canvas, 15, 6, 16, 17);
                break;
            case LINE:
                path(canvas, 5, 18, 19, 6);
                canvas.drawCircle(5, 18, 1.4f, ink);
                canvas.drawCircle(19, 6, 1.4f, ink);
                break;
            case ARROW:
                path(canvas, 5, 19, 19, 5, 11, 5);
                path(canvas, 19, 5, 19, 13);
                break;
            case TEXT:
                path(canvas, 5, 7, 5, 5, 19, 5, 19, 7);
                path(canvas, 12, 5, 12, 19);
                path(canvas, 9, 19, 15, 19);
                break;
            case MOSAIC:
                ink.setStyle(Paint.Style.FILL);
                // This draws a 3 by 3 grid of 4-unit squares at a 5-unit pitch with checkerboard
                // alpha; for example, row 0, column 1 spans (10,5) to (14,9) at alpha 95.
                for (int row = 0; row < 3; row++) {
                    for (int column = 0; column < 3; column++) {
                        ink.setAlpha(((row + column) % 2 == 0) ? 255 : 95);
                        canvas.drawRect(5 + column * 5, 5 + row * 5,
                                9 + column * 5, 9 + row * 5, ink);
                    }
                }
                break;
            case VERTICAL: path(canvas, 8, 4, 8, 20); path(canvas, 16, 4, 16, 20); break;
            case HORIZONTAL: path(canvas, 4, 8, 20, 8); path(canvas, 4, 16, 20, 16); break;
            case GRID:
                path(canvas, 4, 8, 20, 8); path(canvas, 4, 16, 20, 16);
                path(canvas, 8, 4, 8, 20); path(canvas, 16, 4, 16, 20);
                break;
            case AUTO:
                path(canvas, 4, 8, 4, 4, 8, 4);
                path(canvas, 16, 4, 20, 4, 20, 8);
                path(canvas, 20, 16, 20, 20, 16, 20);
                path(canvas, 8, 20, 4, 20, 4, 16);
                canvas.drawCircle(12, 12, 3, ink);
                break;
            case ONE:
                canvas.drawRect(4, 5, 20, 19, ink);
                path(canvas, 4, 5, 12, 12, 20, 5);
                path(canvas, 4, 19, 12, 12, 20, 19);
                break;
            case TWO:
                path(canvas, 4, 8, 12, 5, 20, 8, 20, 18, 12, 21, 4, 18, 4, 8);
                path(canvas, 12, 5, 12, 21);
                break;
            case THREE:
                path(canvas, 4, 8, 12, 4, 20, 8, 18, 18, 12, 21, 6, 18, 4, 8);
                path(canvas, 12, 4, 12, 21);
                break;
            case MAIN_LENS:
                canvas.drawCircle(12, 12, 8, ink);
                canvas.drawCircle(12, 12, 3, ink);
                break;
            case WIDE_LENS:
                canvas.drawRoundRect(3, 6, 21, 18, 3, 3, ink);
                canvas.drawCircle(12, 12, 3, ink);
                break;
            case NONE:
                canvas.drawCircle(12, 12, 8, ink);
                path(canvas, 6, 18, 18, 6);
                break;
            case GALLERY:
            case PAPER:
            case DARK:
            case PAGE: {
                // GALLERY and PAGE share the light face. Each of these shapes then gets a dark
                // picture area, and PAGE adds two text bars where the others get one centered bar.
                int face = shape == Shape.PAPER ? 0xFFDDC6A3
                        : shape == Shape.DARK ? 0xFF535D64 : 0xFFF1EFE8;
                ink.setColor(face);
                ink.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(3, 3, 21, 21, 1, 1, ink);
                ink.setColor(0xFF303839);
                canvas.drawRect(5, 5, 19, 14, ink);
                if (shape == Shape.PAGE) {
                    canvas.drawRect(5, 16, 19, 17, ink);
                    canvas.drawRect(5, 18, 11, 19, ink);
                } else {
                    canvas.drawRect(9, 17, 15, 18, ink);
                }
                break;
            }
            // FRAME is the only Shape without its own case, so it lands here and is drawn as two
            // nested stroked squares.
            default:
                canvas.drawRect(4, 4, 20, 20, ink);
                canvas.drawRect(7, 7, 17, 17, ink);
                break;
        }
        canvas.restore();
    }

    /**
     * The values are x,y pairs: the first pair starts the path and each later pair adds a segment.
     * The count must be even, and a figure closes only by repeating its start point, as GUIDE
     * does.
     */
    private void path(Canvas canvas, float... values) {
        Path drawable = new Path();
        drawable.moveTo(values[0], values[1]);
        for (int index = 2; index < values.length; index += 2) {
            drawable.lineTo(values[index], values[index + 1]);
        }
        canvas.drawPath(drawable, ink);
    }

    /**
     * The intrinsic size matches the 24-unit grid, so the scale is 1 when bounds come from the
     * intrinsic size.
     */
    @Override public int getIntrinsicWidth() { return 24; }
    @Override public int getIntrinsicHeight() { return 24; }
    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter filter) { }
    /**
     * TRANSLUCENT because the glyph covers only part of its bounds.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
