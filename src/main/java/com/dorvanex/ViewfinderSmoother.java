/*
 * Smooths a crop window over time using Geometry.cropWindow and Geometry.cropAt, treating entries
 * 0 and 1 of each window as its centre and entry 2 as its size. The centre eases towards the
 * target with a 0.8 s time constant and the size with 0.45 s. The size never exceeds the target's
 * size.
 */
package com.dorvanex;

final class ViewfinderSmoother {
    private double centerX, centerY, size;
    private boolean ready, centerReady;
    private long last;

    void reset() { ready = centerReady = false; last = 0; }

    double[] update(int width, int height, double[] raw, long now) {
        double[] target = Geometry.cropWindow(width, height, raw);
        if (!centerReady) {
            centerX = target[0];
            centerY = target[1];
            centerReady = true;
        }
        // The first call gives dt 0 and so weight 0, which starts the centre at the target.
        double dt = last == 0 ? 0 : Math.min(0.1, Math.max(0, (now - last) / 1000.0));
        double weight = 1 - Math.exp(-dt / 0.8);
        double smoothX = centerX + (target[0] - centerX) * weight;
        double smoothY = centerY + (target[1] - centerY) * weight;
        double[] position = Geometry.cropAt(width, height, raw, smoothX, smoothY);
        if (position == null) {
            // Bisect towards the target for the nearest centre that still gives a valid crop.
            double low = 0, high = 1;
            // After 30 halvings, high marks the nearest tested fraction whose crop is valid. If
            // even the target gives no crop, the unchecked target is kept.
            for (int i = 0; i < 30; i++) {
                double mid = (low + high) / 2;
                double[] candidate = Geometry.cropAt(width, height, raw,
                        smoothX + (target[0] - smoothX) * mid, smoothY + (target[1] - smoothY) * mid);
                if (candidate == null) low = mid;
                else high = mid;
            }
            position = Geometry.cropAt(width, height, raw,
                    smoothX + (target[0] - smoothX) * high, smoothY + (target[1] - smoothY) * high);
            if (position != null) target = position;
        } else target = position;
        centerX = target[0];
        centerY = target[1];
        double[] smooth = update(target, now);
        // Shrinking is applied at once; only growth is eased.
        if (smooth[2] > target[2]) {
            size = target[2];
            smooth[2] = size;
        }
        return smooth;
    }

    double[] update(double[] raw, long now) {
        if (!ready) {
            size = raw[2];
            ready = true;
            last = now;
            return new double[] { raw[0], raw[1], size };
        }
        double dt = last == 0 ? 0 : Math.min(0.1, Math.max(0, (now - last) / 1000.0));
        last = now;
        size += (raw[2] - size) * (1 - Math.exp(-dt / 0.45));
        return new double[] { raw[0], raw[1], size };
    }
}
