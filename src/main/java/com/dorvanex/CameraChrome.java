/*
 * Supplies the dark palette, text sizes, typefaces and drawable builders that the camera views
 * share. Every dimension passes through dp, which scales by display density and rounds to whole
 * pixels. The rounded surfaces feed both the button ripples and the status dot. safeArea must run
 * with the window's root view: on API 30 and later it takes over inset handling, and on older
 * releases it falls back to fitsSystemWindows.
 */
package com.dorvanex;

import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Small design system for the live camera surface. */
final class CameraChrome {
    static final int CANVAS = 0xFF101415;
    static final int HEADER = 0xFF1A2021;
    static final int PANEL = 0xFF1B2122;
    static final int CONTROL = 0xFF252D2E;
    static final int SELECTED = 0xFF36403A;
    static final int BORDER = 0xFF303837;
    static final int INK = 0xFFEEEAE1;
    static final int MUTED = 0xFFAEB8B1;
    static final int ACCENT = 0xFFB5C0AD;
    static final int SYSTEM = 0xFF151A1B;

    /**
     * Handed to the one-argument setTextSize in type, which reads them as sp.
     */
    static final float TITLE = 15;
    static final float BODY = 13;
    static final float CAPTION = 11;
    static final float MICRO = 10;

    private CameraChrome() {
    }

    static Typeface titleFace() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    static Typeface bodyFace() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    static void type(TextView view, float size, int color, boolean title) {
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(title ? titleFace() : bodyFace());
        view.setIncludeFontPadding(false);
        view.setLetterSpacing(0);
    }

    /**
     * For example, 13 dp at density 2.75 gives 35.75, which rounds to 36 px.
     */
    static int dp(View view, float size) {
        return Math.round(size * view.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable surface(View view, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(view, radius));
        return drawable;
    }

    /**
     * The ripple color is a translucent light tint, and the mask is an opaque rounded shape with
     * the same 13 dp radius, so the ripple stays clipped to the button's corners.
     */
    static RippleDrawable action(View view, int fill) {
        return new RippleDrawable(
                ColorStateList.valueOf(0x40F1EFE8),
                surface(view, fill, 13),
                surface(view, 0xFFFFFFFF, 13));
    }

    static View divider(View view) {
        View line = new View(view.getContext());
        line.setBackgroundColor(BORDER);
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(view, 1)));
        return line;
    }

    /**
     * Bounds must be set by hand because setCompoundDrawablesRelative keeps a drawable's existing
     * bounds, and a GradientDrawable given no size has none. At 6 dp square with a 3 dp radius,
     * the dot renders as a circle.
     */
    static void statusDot(TextView view) {
        GradientDrawable dot = surface(view, ACCENT, 3);
        int size = dp(view, 6);
        dot.setBounds(0, 0, size, size);
        view.setCompoundDrawablesRelative(dot, null, null, null);
        view.setCompoundDrawablePadding(dp(view, 7));
    }

    /** Pads the root by the system bar and cutout insets and colors the system bars. */
    static void safeArea(Window window, View root) {
        root.setBackgroundColor(CANVAS);
        // Below API 30 the system applies its own padding, and the bar colors are left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            root.setFitsSystemWindows(true);
            return;
        }
        window.setDecorFitsSystemWindows(false);
        window.setStatusBarColor(SYSTEM);
        window.setNavigationBarColor(SYSTEM);
        int insetMask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
        // Current insets shrink to zero while the bars are hidden, so each side takes the larger
        // of those and the visibility-ignoring insets, keeping the padding steady when the bars
        // toggle.
        root.setOnApplyWindowInsetsListener((view, incoming) -> {
            Insets safe = incoming.getInsets(insetMask);
            Insets physical = window.getWindowManager().getCurrentWindowMetrics()
                    .getWindowInsets().getInsetsIgnoringVisibility(insetMask);
            int bottom = Math.max(safe.bottom, physical.bottom);
            if (bottom == 0) {
                // Fallback bottom padding when no bottom inset is reported.
                bottom = dp(view, 40);
            }
            view.setPadding(Math.max(safe.left, physical.left), Math.max(safe.top, physical.top),
                    Math.max(safe.right, physical.right), bottom);
            // Returning CONSUMED keeps the insets from reaching child views, so nothing below is
            // padded a second time.
            return WindowInsets.CONSUMED;
        });
    }
}
