/*
 * Smooths vertical-direction observations over time. It keeps their first and third components as
 * ratios of the second and eases towards each new observation with a speed cap. Large jumps wait
 * for confirmation. ready() turns true after 8 accepted observations and lapses once none has
 * arrived for 1000 ms.
 */
package com.dorvanex;

final class VerticalTracker {
    private double x, z, yaw, dt = 0.04;
    private double pendingX, pendingZ;
    private int pending, hold;
    private boolean ready;
    private long last, lastObservation;

    boolean ready() { return ready(last); }
    boolean ready(long now) { return ready && lastObservation != 0 && now - lastObservation < 1000; }

    double[] update(double[] observation, long now) {
        // dt is clamped to between 1 and 100 ms, with 40 ms on the first call; yaw also uses this
        // dt.
        dt = last == 0 ? 0.04 : Math.max(0.001, Math.min(0.1, (now - last) / 1000.0));
        last = now;
        if (observation != null) {
            lastObservation = now;
            double nextX = observation[0] / observation[1], nextZ = observation[2] / observation[1];
            double jump = Math.hypot(nextX - x, nextZ - z);
            boolean accept = true;
            // A large jump is only accepted after several consistent observations.
            if (ready && jump > 0.08) {
                if (pending == 0 || Math.hypot(nextX - pendingX, nextZ - pendingZ) > 0.025) {
                    pendingX = nextX;
                    pendingZ = nextZ;
                    pending = 1;
                } else pending++;
                accept = pending >= 4;
            } else pending = 0;
            if (accept) {
                // Bigger jumps converge faster: tau goes from 0.42 s at a jump of 0.025 or less
                // down to 0.14 s at 0.095. At dt 0.04 and tau 0.42, the weight is about 0.091.
                double convergence = Math.max(0, Math.min(1, (jump - 0.025) / 0.07));
                double tau = 0.42 * (1 - convergence) + 0.14 * convergence;
                double weight = 1 - Math.exp(-dt / tau);
                double moveX = (nextX - x) * weight, moveZ = (nextZ - z) * weight;
                double maxSpeed = 0.08 + convergence * 0.24;
                double speed = Math.hypot(moveX, moveZ);
                if (speed > maxSpeed * dt) {
                    moveX *= maxSpeed * dt / speed;
                    moveZ *= maxSpeed * dt / speed;
                }
                x += moveX;
                z += moveZ;
                if (!ready && ++hold >= 8) ready = true;
            }
        } else {
            pending = 0;
            if (lastObservation != 0 && now - lastObservation >= 1000) {
                ready = false;
                hold = 0;
            }
        }
        return new double[] { x * 9.8, 9.8, z * 9.8 };
    }

    double yaw(double target) {
        // Yaw eases with a 0.3 s time constant but turns at most 3 degrees per second.
        double blend = 1 - Math.exp(-dt / 0.3);
        double turn = (target - yaw) * blend, limit = Math.toRadians(3) * dt;
        yaw += Math.max(-limit, Math.min(limit, turn));
        return yaw;
    }
}
