/*
 * Keeps a stable set of reference lines across camera frames. Each update matches held lines
 * one-to-one to the new detections and eases the matched ones towards them. A wholly different set
 * is committed only after it repeats for 8 calls spanning at least 350 ms. A change of frame size
 * or a gap of more than 1200 ms since the previous call starts over. Lists returned and stored are
 * deep copies, so callers and the tracker never share arrays.
 */
package com.dorvanex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ReferenceTracker {
    private int width;
    private int height;
    private long last;
    private long pendingSince;
    private int pendingFrames;
    private List<double[]> held;
    private List<double[]> pending;

    void reset() {
        held = pending = null;
        pendingFrames = 0;
        pendingSince = last = 0;
    }

    List<double[]> update(List<double[]> detected, int frameWidth, int frameHeight, long now) {
        // On the very first call width, height and last are all zero, so any non-zero frame size
        // triggers a reset.
        if (frameWidth != width || frameHeight != height || now - last > 1200) reset();
        width = frameWidth;
        height = frameHeight;
        last = now;
        if (held == null) held = copy(detected);
        // With nothing held, non-empty detections are adopted at once, without waiting for them to
        // stay stable.
        if (held.isEmpty()) {
            if (!detected.isEmpty()) held = copy(detected);
            pendingFrames = 0;
            pending = null;
            return copy(held);
        }
        if (detected.isEmpty()) {
            pendingFrames = 0;
            pending = null;
            return copy(held);
        }

        // The matching radius is 4.5% of the frame diagonal, about 99 px for 1920x1080.
        double limit = Math.hypot(width, height) * 0.045;
        double[][] next = new double[held.size()][];
        boolean[] used = new boolean[detected.size()];
        int matched = 0;
        for (int i = 0; i < held.size(); i++) {
            double[] reference = held.get(i);
            int best = -1;
            // Matching is greedy in held order: each held line takes the nearest unused detection,
            // and bestReverse records whether that detection's endpoints are swapped.
            boolean bestReverse = false;
            double bestDistance = limit;
            for (int j = 0; j < detected.size(); j++) {
                if (used[j]) continue;
                double[] candidate = detected.get(j);
                double forward = distance(reference, candidate, false);
                double reverse = distance(reference, candidate, true);
                double closest = Math.min(forward, reverse);
                if (closest < bestDistance) {
                    best = j;
                    bestReverse = reverse < forward;
                    bestDistance = closest;
                }
            }
            if (best < 0) continue;
            used[best] = true;
            matched++;
            double[] updated = reference.clone();
            // Small movements are ignored; larger ones are eased towards the detection.
            if (bestDistance > Math.hypot(width, height) * 0.0015) {
                for (int k = 0; k < 4; k++) {
                    // For a reversed match, index k reads the detection's opposite endpoint, so
                    // index 2 reads its x1. Each coordinate moves 25% of the remaining gap.
                    double target = detected.get(best)[bestReverse ? (k + 2) % 4 : k];
                    updated[k] += (target - updated[k]) * 0.25;
                }
            }
            next[i] = updated;
        }
        // Only a full match commits next, so every slot is filled here; extra unmatched detections
        // are ignored.
        if (matched == held.size()) {
            held = new ArrayList<>();
            for (double[] line : next) held.add(line);
            pendingFrames = 0;
            pending = null;
            return copy(held);
        }

        // A different set of lines replaces the held one only after it stays stable for long enough.
        if (pending != null && sameSet(pending, detected, limit)) pendingFrames++;
        else {
            pending = copy(detected);
            pendingFrames = 1;
            pendingSince = now;
        }
        if (pendingFrames >= 8 && now - pendingSince >= 350) {
            held = copy(pending);
            pending = null;
            pendingFrames = 0;
        }
        return copy(held);
    }

    /**
     * True when both lists have equal size and each left line claims a distinct right line within
     * limit, with claims taken greedily in list order.
     */
    private static boolean sameSet(List<double[]> left, List<double[]> right, double limit) {
        if (left.size() != right.size()) return false;
        boolean[] used = new boolean[right.size()];
        for (double[] outer : left) {
            boolean sameOuter = false;
            for (int j = 0; j < right.size(); j++) {
                if (used[j]) continue;
                double d = Math.min(distance(outer, right.get(j), false), distance(outer, right.get(j), true));
                if (d < limit) {
                    used[j] = true;
                    sameOuter = true;
                    break;
                }
            }
            if (!sameOuter) return false;
        }
        return true;
    }

    /**
     * Returns the larger of the two endpoint distances, so both ends must lie close; reverse pairs
     * a's start with b's end.
     */
    private static double distance(double[] a, double[] b, boolean reverse) {
        int offset = reverse ? 2 : 0;
        int other = reverse ? 0 : 2;
        return Math.max(Math.hypot(a[0] - b[offset], a[1] - b[offset + 1]),
                Math.hypot(a[2] - b[other], a[3] - b[other + 1]));
    }

    private static List<double[]> copy(List<double[]> input) {
        ArrayList<double[]> copy = new ArrayList<>();
        for (double[] line : input) copy.add(line.clone());
        return copy;
    }
}
