/*
 * Turns a measured vertical vector into a leveling rotation via Geometry.level and gates the
 * supplied yaw on line support, returning both together as a Pose.
 */
package com.dorvanex;

/**
 * Chooses the vertical-correction pose.
 *
 * <p>The rotation is leveled from the given vertical vector. The yaw is only
 * applied when at least four supporting lines were found and their coverage
 * exceeds 0.35; otherwise it is zero.
 */
final class AutoCorrection {
    static final class Pose {
        final double[] rotation;
        final double yaw;

        Pose(double[] rotation, double yaw) {
            this.rotation = rotation;
            this.yaw = yaw;
        }
    }

    static Pose fromVertical(double[] gravity, double yaw, int supportCount, double coverage) {
        if (gravity == null) {
            throw new IllegalArgumentException("\u627e\u4e0d\u5230\u8db3\u591f\u7684\u7ad6\u7ebf\uff0c\u8bf7\u6539\u7528\u900f\u89c6\u53c2\u8003\u7ebf");
        }
        double[] level = Geometry.level(gravity[0], gravity[1], gravity[2]);
        // The negated comparison also drops the yaw when coverage is NaN; for example, 5 lines at
        // 0.40 keep the yaw, while 5 lines at exactly 0.35 give 0.0.
        return new Pose(level, supportCount < 4 || !(coverage > 0.35) ? 0.0 : yaw);
    }
}
