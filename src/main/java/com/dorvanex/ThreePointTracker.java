/*
 * Decides, with hysteresis and debouncing, whether a three-point perspective mode is active. Each
 * call takes a vertical vector, a horizon vector, a validity flag and a time in milliseconds.
 */
package com.dorvanex;

final class ThreePointTracker {
    private long missingSince = -1;
    private long candidateSince = -1;
    private int candidateSamples;
    private boolean active;

    boolean update(double[] vertical, double[] horizon, boolean valid, long now) {
        if (!valid) {
            candidateSince = -1;
            candidateSamples = 0;
            if (active) {
                // While the mode is active, invalid input turns it off only after 600 ms without a
                // valid frame.
                if (missingSince < 0) missingSince = now;
                if (now - missingSince >= 600) active = false;
            }
            return active;
        }
        // The horizon counts as lost when its third component is at most 10% of the length of its
        // first two components.
        boolean horizonLost = Math.abs(horizon[2]) <= Math.hypot(horizon[0], horizon[1]) * 0.1;
        if (vertical == null && !horizonLost) {
            candidateSince = -1;
            candidateSamples = 0;
            if (missingSince < 0) missingSince = now;
            if (active && now - missingSince >= 600) active = false;
            return active;
        }
        missingSince = -1;
        // Lateral tilt is the ratio of the vertical's third component to its second; a missing
        // vertical gives zero.
        double lateral = vertical == null || Math.abs(vertical[1]) < 1e-9 ? 0 : Math.abs(vertical[2] / vertical[1]);
        // Hysteresis: a lower threshold keeps the mode once it is active.
        boolean wanted = !horizonLost && lateral > (active ? 0.12 : 0.23);
        if (wanted == active) {
            candidateSince = -1;
            candidateSamples = 0;
            return active;
        }
        if (candidateSince < 0) {
            candidateSince = now;
            candidateSamples = 1;
        } else {
            candidateSamples++;
            // Turning on needs 18 samples over 1000 ms. Turning off needs 8 samples over 600 ms,
            // or over 350 ms when the horizon is lost.
            long requiredTime = wanted ? 1000 : horizonLost ? 350 : 600;
            int requiredSamples = wanted ? 18 : 8;
            if (candidateSamples >= requiredSamples && now - candidateSince >= requiredTime) {
                active = wanted;
                candidateSince = -1;
                candidateSamples = 0;
            }
        }
        return active;
    }

    void reset() {
        active = false;
        missingSince = candidateSince = -1;
        candidateSamples = 0;
    }
}
