/*
 * Estimates the yaw that makes two horizontal building edges level after gravity leveling, along
 * with a confidence for that estimate. select projects detected segments through the leveled
 * homography at zero yaw, keeps the long and mostly horizontal ones, and picks the best pair with
 * one segment in the upper part of the frame and one in the lower part. solve grid-searches yaw so
 * that both projected segments turn flat, first coarsely and then finely, and scores the result
 * from the residual, the segment lengths and their separation.
 */
package com.dorvanex;

import java.util.ArrayList;
import java.util.List;

final class HorizontalFit {
    static Pair select(
        List<double[]> lines,
        int width,
        int height,
        double[] level,
        double fx,
        double fy
    ) {
        double[] projection = Geometry.projection(
            width,
            height,
            fx,
            fy,
            level,
            0
        );
        // Each candidate keeps its raw endpoints, plus its projected length at index 4 and its
        // projected mid-height at index 5.
        List<double[]> candidates = new ArrayList<>();
        for (double[] line : lines) {
            double[] a = Geometry.map(projection, line[0], line[1]);
            double[] b = Geometry.map(projection, line[2], line[3]);
            // Endpoints with w under 0.1 project near or past infinity and are skipped.
            if (a[2] < 0.1 || b[2] < 0.1) continue;
            double dx = b[0] - a[0];
            double dy = b[1] - a[1];
            double length = Math.hypot(dx, dy);
            // A segment shorter than 5% of the width, or steeper than about 55° after projection,
            // is not treated as horizontal.
            if (length < width * 0.05
                || Math.abs(dx) < Math.abs(dy) * 0.7) {
                continue;
            }
            candidates.add(new double[]{
                line[0],
                line[1],
                line[2],
                line[3],
                length,
                (a[1] + b[1]) * 0.5
            });
        }
        if (candidates.size() < 2) return null;
        candidates.sort(
            (left, right) -> Double.compare(right[4], left[4])
        );
        // Only the 60 longest segments are paired, which caps the pair loop at 1770 comparisons.
        if (candidates.size() > 60) candidates.subList(60, candidates.size()).clear();

        double best = -1;
        double[] upper = null;
        double[] lower = null;
        for (int i = 0; i < candidates.size(); i++) {
            for (int j = 0; j < i; j++) {
                double[] first = candidates.get(i);
                double[] second = candidates.get(j);
                // A pair must straddle the band from 46% to 54% of the height and lie at least 28%
                // of the height apart; the score favors long segments far apart, so lengths 400
                // and 100 with separation 300 score 200·300 = 60000.
                boolean opposite = first[5] < height * 0.46
                    && second[5] > height * 0.54
                    || second[5] < height * 0.46
                    && first[5] > height * 0.54;
                if (!opposite) continue;
                double separation = Math.abs(first[5] - second[5]);
                if (separation < height * 0.28) continue;
                double score = Math.sqrt(first[4] * second[4]) * separation;
                if (score > best) {
                    best = score;
                    upper = first;
                    lower = second;
                }
            }
        }
        // Pair reorders the winning segments by their raw endpoint heights.
        return upper == null ? null : new Pair(
            upper,
            lower,
            width,
            height,
            level
        );
    }

    static LineDetector.Result solve(
        Pair pair,
        int width,
        int height,
        double fx,
        double fy,
        double[] level
    ) {
        // With no pair, the result has yaw 0 and confidence 0.
        if (pair == null) {
            return new LineDetector.Result(0, 0, 0);
        }
        // A coarse scan runs from -50° to 50° in 0.25° steps, then a 0.01° scan covers the range
        // within 0.3° of the coarse best.
        double[] coarse = search(
            pair,
            width,
            height,
            fx,
            fy,
            level,
            -50,
            50,
            0.25
        );
        double degrees = Math.toDegrees(coarse[0]);
        double[] fine = search(
            pair,
            width,
            height,
            fx,
            fy,
            level,
            degrees - 0.3,
            degrees + 0.3,
            0.01
        );
        double radians = fine[0];
        // error is the sum of two squared sines, so dividing by 2 and taking the root gives their
        // root mean square.
        double rms = Math.sqrt(
            error(pair, width, height, fx, fy, level, radians) / 2
        );
        double upperLength = Math.hypot(
            pair.upper[2] - pair.upper[0],
            pair.upper[3] - pair.upper[1]
        );
        double lowerLength = Math.hypot(
            pair.lower[2] - pair.lower[0],
            pair.lower[3] - pair.lower[1]
        );
        double separation = Math.abs(
            (
                pair.upper[1]
                    + pair.upper[3]
                    - pair.lower[1]
                    - pair.lower[3]
            ) * 0.5
        );
        double lengthScore = Math.min(
            1,
            Math.sqrt(upperLength * lowerLength) / (width * 0.35)
        );
        double separationScore = Math.min(
            1,
            separation / (height * 0.4)
        );
        // The length and separation scores saturate at 1 and are blended 45/55, then scaled by a
        // fit factor that falls to 0 at an RMS of 0.02; with both scores at 1 and an RMS of 0.01,
        // confidence is sqrt(0.5) ≈ 0.71.
        double confidence = Math.sqrt(
            (0.45 * lengthScore + 0.55 * separationScore)
                * Math.max(0, Math.min(1, 1 - rms / 0.02))
        );
        return new LineDetector.Result(
            radians,
            confidence,
            2
        );
    }

    /**
     * Returns {bestRadians, bestError}; ties keep the earlier angle, and if every angle gives
     * Double.MAX_VALUE, bestRadians stays 0.
     */
    private static double[] search(
        Pair pair,
        int width,
        int height,
        double fx,
        double fy,
        double[] level,
        double low,
        double high,
        double step
    ) {
        double bestRadians = 0;
        double bestError = Double.MAX_VALUE;
        // The 1e-6 slack keeps high inside the scan despite floating-point drift from adding step
        // repeatedly.
        for (double degrees = low; degrees <= high + 1e-6; degrees += step) {
            double radians = Math.toRadians(degrees);
            double error = error(
                pair,
                width,
                height,
                fx,
                fy,
                level,
                radians
            );
            if (error < bestError) {
                bestError = error;
                bestRadians = radians;
            }
        }
        return new double[]{bestRadians, bestError};
    }

    /**
     * Sum of the squared sines of both projected segments' angles at the given yaw, or
     * Double.MAX_VALUE when either segment cannot be measured.
     */
    private static double error(
        Pair pair,
        int width,
        int height,
        double fx,
        double fy,
        double[] level,
        double radians
    ) {
        double[] projection = Geometry.projection(
            width,
            height,
            fx,
            fy,
            level,
            radians
        );
        double upper = slope(pair.upper, projection);
        double lower = slope(pair.lower, projection);
        if (!Double.isFinite(upper) || !Double.isFinite(lower)) {
            return Double.MAX_VALUE;
        }
        return upper * upper + lower * lower;
    }

    /**
     * Returns dy over length, the sine of the projected angle, or NaN when an endpoint's w is
     * under 0.1 or the projected length is under one pixel.
     */
    private static double slope(double[] line, double[] projection) {
        double[] a = Geometry.map(projection, line[0], line[1]);
        double[] b = Geometry.map(projection, line[2], line[3]);
        if (a[2] < 0.1 || b[2] < 0.1) return Double.NaN;
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double length = Math.hypot(dx, dy);
        return length < 1 ? Double.NaN : dy / length;
    }

    static final class Pair {
        final double[] upper;
        final double[] lower;

        /**
         * Orders the two segments by raw mid-height, so upper is the one higher in the image
         * (smaller y); at equal heights, first becomes upper.
         */
        Pair(
            double[] first,
            double[] second,
            int width,
            int height,
            double[] level
        ) {
            double firstY = (first[1] + first[3]) * 0.5;
            double secondY = (second[1] + second[3]) * 0.5;
            upper = firstY <= secondY ? first : second;
            lower = firstY <= secondY ? second : first;
        }
    }
}
