/*
 * Computes a border around a photo and paints it. Each style gives its margins as fractions of the
 * photo's shorter side, and the photo's top-left corner in the framed image is (x, y). draw fills
 * the whole width-by-height area, then adds an outline, rule or text in the band below the photo.
 * That fill also covers the photo area, so the photo has to be drawn after draw. NONE has zero
 * margins, so its frame equals the photo and draw paints nothing.
 */
package com.dorvanex;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

final class PhotoFrame {
    enum Style {
        NONE("无", 0f, 0f, 0f),
        GALLERY("白色展签", .065f, .045f, .235f),
        PAPER("暖纸装裱", .095f, .085f, .170f),
        GRAPHITE("石墨黑", .050f, .050f, .135f),
        EDITORIAL("建筑图册", .045f, .045f, .145f);

        final String label;
        /**
         * These are fractions of the shorter photo side. In every style but NONE the bottom is the
         * largest, which leaves room for the text.
         */
        final float side, top, bottom;

        Style(String label, float side, float top, float bottom) {
            this.label = label;
            this.side = side;
            this.top = top;
            this.bottom = bottom;
        }
    }

    final Style style;
    final int x, y, width, height;
    private final int photoWidth, photoHeight;
    private final float unit;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final String CREDIT = "Photo By Alphacamera";

    PhotoFrame(Style style, int photoWidth, int photoHeight) {
        this.style = style;
        this.photoWidth = photoWidth;
        this.photoHeight = photoHeight;
        // Example: a 4000 by 3000 photo with GALLERY gives unit 3000, x 195, y 135 and a 705
        // bottom band, so the frame is 4390 by 3840.
        unit = Math.min(photoWidth, photoHeight);
        x = Math.round(unit * style.side);
        y = Math.round(unit * style.top);
        width = photoWidth + x * 2;
        height = photoHeight + y + Math.round(unit * style.bottom);
    }

    void draw(Canvas canvas) {
        if (style == Style.NONE) return;
        // baseline is the photo's bottom edge, and each text position below is measured down from
        // it as a fraction of unit.
        float baseline = y + photoHeight;
        float cx = width * .5f;
        switch (style) {
            case GALLERY:
                background(canvas, 0xffffffff);
                label(canvas, "A", cx, baseline + unit * .126f, .105f,
                    0xff000000, "serif", Typeface.BOLD_ITALIC, Paint.Align.CENTER);
                label(canvas, CREDIT, cx, baseline + unit * .189f, .034f,
                    0xff202020, "sans-serif", Typeface.NORMAL, Paint.Align.CENTER);
                break;
            case PAPER:
                background(canvas, 0xfff2ede1);
                outline(canvas, 0xffb6a48b, unit * .009f);
                label(canvas, CREDIT, cx, baseline + unit * .103f, .035f,
                    0xff413629, "serif", Typeface.NORMAL, Paint.Align.CENTER);
                break;
            case GRAPHITE:
                background(canvas, 0xff181a1c);
                outline(canvas, 0xff52575a, unit * .005f);
                label(canvas, CREDIT, cx, baseline + unit * .084f, .027f,
                    0xffe8e9e9, "sans-serif", Typeface.NORMAL, Paint.Align.CENTER);
                break;
            case EDITORIAL:
                background(canvas, 0xfffafaf7);
                ink.setColor(0xff363a39);
                // The rule is 0.0015 units thick and spans the side margins, which is 4.5 px for a
                // 3000 px unit.
                canvas.drawRect(x, baseline + unit * .029f, width - x,
                    baseline + unit * .0305f, ink);
                label(canvas, CREDIT, x, baseline + unit * .094f, .032f,
                    0xff202424, "sans-serif-medium", Typeface.NORMAL, Paint.Align.LEFT);
                label(canvas, "A", width - x, baseline + unit * .095f, .047f,
                    0xff202424, "serif", Typeface.BOLD_ITALIC, Paint.Align.RIGHT);
                break;
            default:
                break;
        }
    }

    private void background(Canvas canvas, int color) {
        ink.setStyle(Paint.Style.FILL);
        ink.setColor(color);
        canvas.drawRect(0, 0, width, height, ink);
    }

    private void outline(Canvas canvas, int color, float inset) {
        ink.setColor(color);
        ink.setStyle(Paint.Style.STROKE);
        // The stroke scales with the photo but is never thinner than 1 px; a 3000 px unit gives
        // 3.6 px.
        ink.setStrokeWidth(Math.max(1f, unit * .0012f));
        canvas.drawRect(x - inset, y - inset,
            x + photoWidth + inset, y + photoHeight + inset, ink);
        // The shared paint goes back to FILL so that later text and fills are not stroked.
        ink.setStyle(Paint.Style.FILL);
    }

    private void label(Canvas canvas, String text, float cx, float baseline,
                       float size, int color, String family, int style,
                       Paint.Align align) {
        ink.setColor(color);
        ink.setTypeface(Typeface.create(family, style));
        ink.setTextAlign(align);
        // Size is a fraction of unit, so text scales with the photo. The x argument is the left,
        // centre or right edge, depending on align.
        ink.setTextSize(unit * size);
        canvas.drawText(text, cx, baseline, ink);
    }
}
