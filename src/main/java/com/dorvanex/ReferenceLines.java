/*
 * Chooses two reference lines from a list of segments, each stored as {x1, y1, x2, y2}, by testing
 * every unordered pair once and keeping the highest score. The horizontal flag decides which frame
 * axis the pair must be spread along and which frame dimension sets the minimum length.
 */
package com.dorvanex;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class ReferenceLines {
    // Picks the best-scoring pair of long, roughly parallel lines lying on opposite sides of the frame centre.
    static List<double[]> pair(List<double[]> lines, int width, int height, boolean horizontal) {
        double primary = horizontal ? width : height;
        double secondary = horizontal ? height : width;
        double[] best = null;
        double[] other = null;
        double bestScore = -1;
        for (int i = 0; i < lines.size(); i++) {
            double[] a = lines.get(i);
            // Only in horizontal mode, segments whose x-extent is more than 0.7 of their y-extent
            // are skipped, so only steep segments are compared by their x midpoints.
            if (horizontal && Math.abs(a[2] - a[0]) > Math.abs(a[3] - a[1]) * 0.7) continue;
            double la = Math.hypot(a[2] - a[0], a[3] - a[1]);
            if (la < secondary * 0.12) continue;
            double ma = horizontal ? (a[0] + a[2]) / 2 : (a[1] + a[3]) / 2;
            for (int j = 0; j < i; j++) {
                double[] b = lines.get(j);
                if (horizontal && Math.abs(b[2] - b[0]) > Math.abs(b[3] - b[1]) * 0.7) continue;
                double lb = Math.hypot(b[2] - b[0], b[3] - b[1]);
                if (lb < secondary * 0.12) continue;
                double mb = horizontal ? (b[0] + b[2]) / 2 : (b[1] + b[3]) / 2;
                double spacing = Math.abs(ma - mb) / primary;
                if (spacing < 0.30) continue;
                // The two midpoints must lie on opposite sides of the centre. For example, width
                // 1000 with midpoints 300 and 700 gives spacing 0.4 and passes.
                if (Math.min(ma, mb) > primary * 0.5 || Math.max(ma, mb) < primary * 0.5) continue;
                double dot = (a[2]-a[0])*(b[2]-b[0]) + (a[3]-a[1])*(b[3]-b[1]);
                // The absolute cosine of the angle between the two directions must be at least
                // 0.85, so the direction in which each segment was drawn does not matter.
                if (Math.abs(dot / (la * lb)) < 0.85) continue;
                double score = spacing * Math.sqrt(la * lb);
                if (score > bestScore) { bestScore = score; best = a; other = b; }
            }
        }
        // Returns the later-indexed line first, or an empty list when no pair qualifies, which
        // includes lists with fewer than two lines.
        return best == null ? Collections.<double[]>emptyList() : Arrays.asList(best, other);
    }
}
