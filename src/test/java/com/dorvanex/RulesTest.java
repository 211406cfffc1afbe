/*
 * Checks the rules under the jobs one at a time, without the Phone driver: how MainActivity closes
 * when OpenCV cannot load, which way the line detector sees the verticals converge, the levelling,
 * projection, crop and render geometry, the guide-line correction and its refusals, and the
 * time-based filters that steady the live view. Most tests feed hand-picked numbers whose answers
 * are known, and they pass times in milliseconds so the filters run without real waiting. The
 * scene comes from JobsTest.building.
 */
package com.dorvanex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** OpenCV as a phone without its native library sees it. */
    @Implements(OpenCVLoader.class)
    public static class NoOpenCV {
        /**
         * Robolectric applies shadows only to instrumented classes, hence instrumentedPackages on
         * the test that uses this.
         */
        @Implementation protected static boolean initLocal() { return false; }
    }

    @Test @Config(shadows = NoOpenCV.class, instrumentedPackages = "org.opencv.android")
    public void withoutOpenCVTheActivityClosesFromItsDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("视觉引擎加载失败", shadowOf(dialog).getMessage().toString());
        // The activity stays open until the dialog's positive button is pressed. The main looper
        // is then idled so that the finish posted by the click runs.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test public void lineDetectorFindsWhichWayTheVerticalsConverge() {
        assertTrue(OpenCVLoader.initLocal());
        Bitmap up = JobsTest.building(false);
        Matrix flip = new Matrix();
        flip.setScale(1, -1);
        // A scale of (1, −1) turns the scene upside down, so the verticals converge downwards
        // instead of upwards.
        Bitmap down = Bitmap.createBitmap(up, 0, 0, up.getWidth(), up.getHeight(), flip, false);
        double[] a = new LineDetector().vertical(up, 500, 500);
        double[] b = new LineDetector().vertical(down, 500, 500);
        assertNotNull(a);
        assertNotNull(b);
        // Drawn symmetric: no sideways lean; flipped: the tilt changes sign.
        assertEquals(0, a[0] / a[1], 0.05);
        // The drawn verticals lean symmetrically, so the first component over the second is near
        // 0. The third over the second must be clearly non-zero, and it must change sign on the
        // flipped scene.
        assertTrue(Math.abs(a[2] / a[1]) > 0.1);
        assertEquals(-a[2] / a[1], b[2] / b[1], 0.05);
    }

    @Test public void levelTurnsGravityOntoTheYAxisAndRefusesAPhoneFacingUp() {
        double[] r = Geometry.level(3, 9, 2);
        double g = Math.sqrt(9 + 81 + 4);
        for (int row = 0; row < 3; row++) {
            // Each row of the row-major 3×3 result is dotted with gravity (3, 9, 2). Only the
            // middle row may give |g| = √94 ≈ 9.70; the others must give 0.
            double dot = r[row * 3] * 3 + r[row * 3 + 1] * 9 + r[row * 3 + 2] * 2;
            assertEquals(row == 1 ? g : 0, dot, 1e-9);
        }
        // Gravity already on +y gives the identity whatever its length, here 0.5. Gravity mostly
        // along z, with the phone facing up or down, is refused with this message.
        assertArrayEquals(new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1}, Geometry.level(0, 0.5, 0), 0);
        try {
            Geometry.level(0.5, 0.5, 9.8);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("手机接近朝天或朝地，请调整机位", e.getMessage());
        }
    }

    @Test public void projectionAndCropKeepTheRenderedFrameFilled() {
        double[] still = Geometry.projection(400, 300, 350, 350, Geometry.level(0, 9.8, 0), 0);
        // With no tilt and no turn, the projection maps (123, 45) to itself, and the crop's third
        // value stays at about 1.
        assertArrayEquals(new double[]{123, 45, 1}, Geometry.map(still, 123, 45), 1e-9);
        assertEquals(1, Geometry.cropWindow(400, 300, still)[2], 0.02);

        double[] tilt = Geometry.level(0, 9.8, 2.5);
        double[] turned = Geometry.projection(400, 300, 350, 350, tilt, 0.15);
        assertTrue(Geometry.cropWindow(400, 300, turned)[2] < 0.99);
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[400 * 300];
        // A gradient with red rising across x and green down y gives nearly every pixel its own
        // colour, so a moved corner is noticed. Opaque corners show that the crop leaves no empty
        // area, and the last argument true returns the photo object itself.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | (i % 400 * 255 / 399) << 16 | (i / 400 * 255 / 299) << 8;
        photo.setPixels(pixels, 0, 400, 0, 0, 400, 300);
        Bitmap shown = Geometry.render(photo, 350, 350, tilt, 0.15, false);
        int[][] corners = {{0, 0}, {shown.getWidth() - 1, 0}, {0, shown.getHeight() - 1},
                {shown.getWidth() - 1, shown.getHeight() - 1}};
        for (int[] c : corners) assertEquals(0xff, shown.getPixel(c[0], c[1]) >>> 24);
        assertNotEquals(photo.getPixel(0, 0), shown.getPixel(0, 0));
        assertSame(photo, Geometry.render(photo, 350, 350, tilt, 0.15, true));
    }

    @Test public void guidePairStraightensItsLinesOrSaysWhatToRedraw() {
        float[] left = {60, 780, 108, 20}, right = {540, 780, 492, 20};
        double[] level = GuideCorrection.rotation(left, right, 600, 800, 500);
        double[] h = Geometry.projection(600, 800, 500, 500, level, 0);
        for (float[] line : new float[][]{left, right}) {
            double[] bottom = Geometry.map(h, line[0], line[1]), top = Geometry.map(h, line[2], line[3]);
            // After the guide rotation, each guide's bottom and top map to the same x within half
            // a pixel, so both drawn verticals come out upright.
            assertEquals(bottom[0], top[0], 0.5);
        }
        String[][] refused = {
                {"请沿所选方向画一条更长的参考线", "60,780,70,760"},
                {"请沿同一立面同方向的两条边画线，两条线尽量分开", "60,780,108,20"}};
        for (String[] r : refused) {
            String[] p = r[1].split(",");
            float[] line = {Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3])};
            try {
                GuideCorrection.rotation(line, left, 600, 800, 500);
                fail(r[0]);
            } catch (IllegalArgumentException e) {
                assertEquals(r[0], e.getMessage());
            }
        }
        try {
            GuideCorrection.combine(new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1}, new double[]{0, 1, 0, 1, 0, 0, 0, 0, 1});
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("横向和竖向参考线方向过于接近", e.getMessage());
        }
    }

    @Test public void verticalTrackerIsReadyAfterEightObservationsHoldsJumpsAndLapses() {
        VerticalTracker tracker = new VerticalTracker();
        double[] seen = {0.1, 1, 0.2};
        long t = 1000;
        double[] out = null;
        for (int i = 0; i < 40; i++, t += 40) {
            out = tracker.update(seen, t);
            // Ready from the 8th update, i = 7, onwards.
            assertEquals(i >= 7, tracker.ready());
        }
        assertEquals(0.98, out[0], 0.05);
        // One far observation is held back; four that agree are followed.
        double[] held = tracker.update(new double[]{0.5, 1, 0.2}, t += 40);
        assertArrayEquals(out, held, 1e-12);
        for (int i = 0; i < 3; i++) held = tracker.update(new double[]{0.5, 1, 0.2}, t += 40);
        assertTrue(held[0] > out[0]);
        // Still ready after a 500 ms gap without lines, but not after a further 600 ms.
        tracker.update(null, t += 500);
        assertTrue(tracker.ready());
        tracker.update(null, t += 600);
        assertFalse(tracker.ready());
    }

    @Test public void onePointSmootherTakesTheMedianAndRestartsAfterAGap() {
        OnePointSmoother smoother = new OnePointSmoother();
        smoother.update(new double[]{1, 9.8, 2}, 0.1, 1000);
        smoother.update(new double[]{1, 9.8, 2}, 0.1, 1040);
        double[] spike = smoother.update(new double[]{5, 9.8, 2}, 0.1, 1080);
        // With samples 1, 1 and 5 on the first axis, the median of 1 holds the spike back. The
        // sample 920 ms later restarts the window, so its own values and angle come out unchanged.
        assertEquals(1, spike[0], 1e-9);
        double[] later = smoother.update(new double[]{3, 9.8, 6}, 0.3, 2000);
        assertArrayEquals(new double[]{3, 9.8, 6, 0.3}, later, 1e-9);
    }

    @Test public void stabilizerSwitchesModeOnlyAfterAgreeingSamplesOverTime() {
        PreviewStabilizer stabilizer = new PreviewStabilizer();
        double flat = Math.toRadians(2), between = Math.toRadians(10), steep = Math.toRadians(20);
        // A flat angle keeps "两点" until 1800 and switches at 1950. A steep sample with false does
        // not switch the mode back, and angles in between keep "一点" for 1.4 s.
        assertEquals("两点", stabilizer.classify(flat, true, 1000));
        assertEquals("两点", stabilizer.classify(flat, true, 1400));
        assertEquals("两点", stabilizer.classify(flat, true, 1800));
        assertEquals("一点", stabilizer.classify(flat, true, 1950));
        assertEquals("一点", stabilizer.classify(steep, false, 2000));
        for (long t = 2100; t <= 3500; t += 400) assertEquals("一点", stabilizer.classify(between, true, t));
        double[] g = stabilizer.update(new double[]{0, 9.8, 0}, 0, 1000);
        double[] moved = stabilizer.update(new double[]{0, 9.8, 9.8}, 0, 1100);
        assertEquals(9.8, g[1], 0);
        // The first sample is taken as it is. The next, 100 ms later, moves the z value by 9.8 ·
        // (1 − e^(−0.1/0.28)) ≈ 9.8 · 0.300 ≈ 2.94, a low-pass with a time constant of 0.28 s.
        assertEquals(9.8 * (1 - Math.exp(-0.1 / 0.28)), moved[2], 1e-9);
    }
}
