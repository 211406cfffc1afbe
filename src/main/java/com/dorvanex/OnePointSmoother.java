/*
 * Smooths three-axis readings plus a yaw. Two ratios over the middle axis and the yaw are
 * median-filtered over three samples and followed by an adaptive exponential filter, then the
 * ratios are rescaled onto a fixed 9.8 middle axis.
 */
package com.dorvanex;

final class OnePointSmoother {
    private final double[][] samples = new double[3][3];
    private final double[] value = new double[3];
    private int index, count;
    private long last;

    void reset() {
        index = 0;
        count = 0;
        last = 0;
    }

    double yaw() {
        return count == 0 ? 0 : value[2];
    }

    double[] update(double[] raw, double deviceYaw, long time) {
        double[] sample = new double[]{
            raw[0] / raw[1], raw[2] / raw[1], deviceYaw
        };
        // After a gap over 800 ms the filter restarts. Then dt is 0 and the sample is copied
        // straight in.
        if (last != 0L && time - last > 800L) reset();
        double dt = last == 0L ? 0d : Math.max(1e-3, Math.min(0.5, (time - last) / 1000d));
        last = time;
        System.arraycopy(sample, 0, samples[index], 0, 3);
        index = (index + 1) % 3;
        count = Math.min(3, count + 1);
        if (count == 1) {
            System.arraycopy(sample, 0, value, 0, 3);
        } else {
            for (int i = 0; i < 3; i++) {
                // With only two samples the target is the current value, so nothing moves until
                // three exist.
                double target = count < 3 ? value[i]
                    : median(samples[0][i], samples[1][i], samples[2][i]);
                double change = Math.abs(target - value[i]);
                double mix = Math.max(0d, Math.min(1d,
                    (change - Math.toRadians(1d)) / Math.toRadians(4d)));
                double tau = mix * 0.045d + (1d - mix) * 0.18d;
                value[i] += (target - value[i]) * (1d - Math.exp(-dt / tau));
            }
        }
        return new double[]{
            value[0] * 9.8d, 9.8d, value[1] * 9.8d, value[2]
        };
    }

    private static double median(double a, double b, double c) {
        return Math.max(Math.min(a, b), Math.min(Math.max(a, b), c));
    }
}
