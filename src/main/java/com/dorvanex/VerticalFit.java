/*
 * Estimates the vertical vanishing direction from near-vertical image segments, given focal
 * lengths fx and fy and taking the image centre as the principal point. Each segment becomes a
 * normalised line. Every pair of lines proposes a point (a, 1, b) in homogeneous normalised
 * coordinates, scored by weighted inlier support. The best proposal is refined by weighted least
 * squares and then checked. The result is (a, 1, b) scaled by 9.8, or null.
 */
package com.dorvanex;

import java.util.ArrayList;
import java.util.List;

final class VerticalFit {
    static double[] fit(List<double[]> lines, double width, double height, double fx, double fy) {
        ArrayList<double[]> normals = new ArrayList<>();
        for (double[] p : lines) {
            double dx = p[2] - p[0], dy = p[3] - p[1];
            // Keeps only segments at least 30 px tall whose horizontal extent is at most 0.7 of
            // their vertical extent.
            if (Math.abs(dy) < 30 || Math.abs(dx) > Math.abs(dy) * 0.7) continue;
            double xa = (p[0] - width / 2) / fx, ya = (p[1] - height / 2) / fy;
            double xb = (p[2] - width / 2) / fx, yb = (p[3] - height / 2) / fy;
            // This is the cross product of (xa, ya, 1) and (xb, yb, 1), scaled so that a point's
            // residual against the line acts as a distance. Slot 3 stores the weight, min(150,
            // pixel length), and slot 4 the midpoint x.
            double a = ya - yb, b = xb - xa, denom = Math.hypot(a, b);
            normals.add(new double[] { a / denom, b / denom, (xa * yb - xb * ya) / denom,
                    Math.min(150, Math.hypot(dx, dy)), (p[0] + p[2]) / 2 });
        }

        // Each pair of lines yields a candidate vanishing direction, scored by the weighted support of all lines.
        double bestScore = -1, ba = 0, bb = 0, threshold = 0.008;
        for (int i = 0; i < normals.size(); i++)
            for (int j = i + 1; j < normals.size(); j++) {
                double[] first = normals.get(i), second = normals.get(j);
                // Cramer's rule gives the point lying on both lines; a near-zero det means the
                // pair gives no stable solution.
                double det = first[0] * second[2] - second[0] * first[2];
                if (Math.abs(det) < 0.015) continue;
                double a = (-first[1] * second[2] + second[1] * first[2]) / det;
                double b = (-first[0] * second[1] + second[0] * first[1]) / det;
                if (Math.abs(a) > 0.7 || Math.abs(b) > 1.2) continue;
                double score = 0;
                for (double[] normal : normals) {
                    double residual = Math.abs(normal[0] * a + normal[1] + normal[2] * b);
                    // Support falls linearly with residual, so a weight-150 line at residual 0.004
                    // adds 75.
                    if (residual < threshold) score += normal[3] * (1 - residual / threshold);
                }
                if (score > bestScore) { bestScore = score; ba = a; bb = b; }
            }
        if (bestScore < 0) return null;

        // Weighted least-squares refinement over the inliers of the best candidate.
        double faa = 0, fbb = 0, fab = 0, fv1 = 0, fv2 = 0, minX = width, maxX = 0;
        double supported = 0, total = 0;
        int count = 0;
        for (double[] normal : normals) {
            total += normal[3];
            if (Math.abs(normal[0] * ba + normal[1] + normal[2] * bb) > threshold) continue;
            double weight = normal[3];
            // Accumulates the normal equations for minimising the weighted squared residuals over
            // a and b.
            faa += normal[0] * weight * normal[0];
            fab += normal[0] * weight * normal[2];
            fbb += normal[2] * weight * normal[2];
            fv1 -= normal[0] * weight * normal[1];
            fv2 -= normal[2] * weight * normal[1];
            minX = Math.min(minX, normal[4]);
            maxX = Math.max(maxX, normal[4]);
            supported += weight;
            count++;
        }
        double det = faa * fbb - fab * fab;
        // Rejects the fit when there are fewer than 2 inliers, inlier midpoints span under 8% of
        // the width, inliers carry under 45% of the total weight, or the system is near-singular.
        if (count < 2 || maxX - minX < width * 0.08 || supported < total * 0.45 || det < 1e-7) return null;
        double a = (fbb * fv1 - fv2 * fab) / det, b = (fv2 * faa - fv1 * fab) / det;
        double residual = 0;
        for (double[] normal : normals) {
            double r = Math.abs(normal[0] * a + normal[1] + normal[2] * b);
            if (r < threshold) residual += normal[3] * r;
        }
        if (residual / supported > threshold * 0.5 || Math.abs(a) > 0.7 || Math.abs(b) > 1.2) return null;
        return new double[] { a * 9.8, 9.8, b * 9.8 };
    }
}
