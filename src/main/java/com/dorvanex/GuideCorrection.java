/*
 * Derives a leveling rotation from lines the user traced along building edges. line turns each
 * drawn segment into a homogeneous line in camera coordinates. rotation intersects two such lines
 * at their vanishing point and hands that direction to Geometry.level as if it were gravity.
 * horizontalRotation reuses the same path with x and y swapped, and combine merges a
 * vertical-based rotation and a horizontal-based one into a single matrix.
 */
package com.dorvanex;

final class GuideCorrection {
    static double[] rotation(
        float[] first,
        float[] second,
        int width,
        int height,
        double fx
    ) {
        double[] one = line(first, width, height, fx);
        double[] two = line(second, width, height, fx);
        double x = one[1] * two[2] - one[2] * two[1];
        double y = one[2] * two[0] - one[0] * two[2];
        double z = one[0] * two[1] - one[1] * two[0];
        // Rejects a vanishing point with nearly zero y or too far off the y axis. Otherwise,
        // scaling to y = 9.8 points the vector along +y and makes it long enough to pass the
        // length check in level.
        if (Math.abs(y) < 0.00001
            || Math.abs(z / y) > 1.2
            || Math.abs(x / y) > 0.7) {
            throw new IllegalArgumentException("请沿同一立面同方向的两条边画线，两条线尽量分开");
        }
        return Geometry.level(x * 9.8 / y, 9.8, z * 9.8 / y);
    }

    static double[] horizontalRotation(
        float[] first,
        float[] second,
        int width,
        int height,
        double fx
    ) {
        // Swapping coordinates and image sides lets horizontal lines pass the vertical checks; the
        // result then has its first two rows and first two columns swapped back.
        double[] swapped = rotation(
            transpose(first),
            transpose(second),
            height,
            width,
            fx
        );
        return new double[]{
            swapped[4], swapped[3], swapped[5],
            swapped[1], swapped[0], swapped[2],
            swapped[7], swapped[6], swapped[8]
        };
    }

    /**
     * Rows come out as down × sideway, sideway × vertical and the unit sideway axis; a cross
     * product under 0.5 between the two unit rows means they lie within 30° of parallel or
     * antiparallel, and that case is rejected.
     */
    static double[] combine(double[] level, double[] horizontal) {
        double[] vertical = {
            horizontal[0],
            horizontal[1],
            horizontal[2]
        };
        double[] down = {
            level[3],
            level[4],
            level[5]
        };
        double[] sideway = cross(vertical, down);
        double length = Math.sqrt(
            sideway[0] * sideway[0]
                + sideway[1] * sideway[1]
                + sideway[2] * sideway[2]
        );
        if (length < 0.5) {
            throw new IllegalArgumentException("横向和竖向参考线方向过于接近");
        }
        for (int i = 0; i < 3; i++) {
            sideway[i] /= length;
        }
        double[] back = cross(down, sideway);
        double[] depth = cross(sideway, vertical);
        return new double[]{
            back[0], back[1], back[2],
            depth[0], depth[1], depth[2],
            sideway[0], sideway[1], sideway[2]
        };
    }

    private static float[] transpose(float[] value) {
        return new float[]{
            value[1],
            value[0],
            value[3],
            value[2]
        };
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0]
        };
    }

    private static double[] line(
        float[] value,
        int width,
        int height,
        double fx
    ) {
        // Both axes are divided by fx, giving coordinates relative to the image center in
        // focal-length units.
        double x1 = (value[0] - width * 0.5) / fx;
        double y1 = (value[1] - height * 0.5) / fx;
        double x2 = (value[2] - width * 0.5) / fx;
        double y2 = (value[3] - height * 0.5) / fx;
        if (Math.abs(value[3] - value[1]) < height * 0.05
            || Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
            throw new IllegalArgumentException("请沿所选方向画一条更长的参考线");
        }
        // Cross product of (x1, y1, 1) and (x2, y2, 1), which is the homogeneous line through both
        // points.
        return new double[]{y1 - y2, x2 - x1, x1 * y2 - x2 * y1};
    }
}
