/*
 * Low-pass filters a gravity vector and a yaw angle. It also maps an inclination to one of two
 * mode strings, using hysteresis and a dwell time so the mode does not flicker.
 */
package com.dorvanex;

final class PreviewStabilizer {
    private long last;
    private long candidateSince;
    private long lastReliable;
    private int candidateSamples;
    private double[] gravity;
    private double yaw;
    private String candidate = "两点", mode = "两点";

    double[] update(double[] raw, double deviceYaw, long time) {
        double dt = last == 0L ? 0d : Math.min(0.1d, Math.max(0d, (time - last) / 1000d));
        last = time;
        if (gravity == null) { gravity = raw.clone(); yaw = deviceYaw; }
        // The time constant is 0.28 s. With dt capped at 0.1 s, one call moves gravity at most
        // about 30% of the way.
        double gravityAlpha = 1d - Math.exp(-dt / 0.28d);
        for (int i = 0; i < 3; i++) gravity[i] += (raw[i] - gravity[i]) * gravityAlpha;
        double step = (deviceYaw - yaw) * (1d - Math.exp(-dt / 0.80d));
        // Yaw moves at most 3 degrees per second of dt, for example 0.15 degrees for a 50 ms step.
        double limit = Math.toRadians(3d) * dt;
        yaw += Math.max(-limit, Math.min(limit, step));
        return gravity.clone();
    }

    double yaw() {
        return yaw;
    }

    String classify(double inclination, boolean reliable, long time) {
        if (!reliable || !Double.isFinite(inclination)) {
            if (lastReliable != 0L && time - lastReliable > 1000L) {
                candidateSamples = 0;
                candidateSince = 0L;
            }
            return mode;
        }
        if (lastReliable != 0L && time - lastReliable > 1000L) candidateSamples = 0;
        lastReliable = time;
        double down = Math.toRadians(6d);
        double up = Math.toRadians(14d);
        // Below 6 degrees proposes one string, above 14 degrees proposes the other, and in between
        // the current mode stays.
        String proposal = Math.abs(inclination) < down ? "一点"
            : Math.abs(inclination) > up ? "两点" : mode;
        if (!proposal.equals(candidate) || candidateSamples == 0) {
            candidate = proposal;
            candidateSince = time;
            candidateSamples = 1;
        } else {
            candidateSamples++;
        }
        // The mode switches only after three agreeing reliable samples spanning at least 900 ms. A
        // gap of over 1 s between reliable samples restarts the count.
        if (candidateSamples >= 3 && time - candidateSince >= 900L) mode = candidate;
        return mode;
    }
}
