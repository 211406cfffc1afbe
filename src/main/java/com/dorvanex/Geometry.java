/*
 * Builds 3×3 row-major homographies that re-aim a photo as if the camera were leveled against
 * gravity and turned by a yaw angle. It then finds the largest crop of the warped frame that stays
 * filled and draws it into a new bitmap. level turns a gravity reading into a rotation, projection
 * wraps that rotation and a yaw between the intrinsic matrix and its inverse, and map applies the
 * result to single points. cropWindow and cropAt measure the warped image outline as four
 * half-planes: cropWindow binary-searches the largest scale with help from cropCenter, while
 * cropAt scores a given center. cropped and the render methods turn a homography and a crop into
 * an Android Matrix and paint through it.
 */
package com.dorvanex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

final class Geometry {
    /**
     * Multiplies two 3×3 matrices stored row-major in nine-element arrays; out[r*3+c] sums row r
     * of a times column c of b, so on column vectors mul(a, b) applies b first.
     */
    static double[] mul(double[] a, double[] b) {
        double[] out = new double[9];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                for (int k = 0; k < 3; k++) {
                    out[r * 3 + c] += a[r * 3 + k] * b[k * 3 + c];
                }
            }
        }
        return out;
    }

    /**
     * Builds a rotation whose rows are a right axis, the unit gravity direction and a back axis;
     * for gravity (0, 9.8, 0) right is (1,0,0), back is (0,0,1), and the identity comes out.
     */
    static double[] level(double gx, double gy, double gz) {
        double gn = Math.sqrt(gx * gx + gy * gy + gz * gz);
        // A vector shorter than 1 is treated as no reading and gives the identity, which avoids
        // dividing by a near-zero norm.
        if (gn < 1.0) {
            return new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        }
        gx /= gn; gy /= gn; gz /= gn;
        // h is the share of gravity in the x-y plane; below 0.18 the right axis would be divided
        // by almost zero, so the input is rejected with an IllegalArgumentException instead.
        double h = Math.hypot(gx, gy);
        if (h < 0.18) {
            throw new IllegalArgumentException("手机接近朝天或朝地，请调整机位");
        }

        // right lies in the x-y plane, perpendicular to gravity; back is chosen so that its dot
        // product with unit gravity, (-gz·h² + h²·gz)/h, is zero.
        double[] right = {gy / h, -gx / h, 0};
        double[] back = {-gz * gx / h, -gz * gy / h, h};
        return new double[]{
            right[0], right[1], right[2],
            gx, gy, gz,
            back[0], back[1], back[2]
        };
    }

    /**
     * Returns K·yaw·level·K⁻¹, which takes a pixel back to a camera ray, rotates it and reprojects
     * it, with the principal point fixed at the image center.
     */
    static double[] projection(
        int width,
        int height,
        double fx,
        double fy,
        double[] level,
        double azimuth
    ) {
        double c = Math.cos(azimuth);
        double s = Math.sin(azimuth);
        // Rotation about the y axis, which is the gravity axis after leveling, by azimuth radians.
        double[] yaw = {c, 0, s, 0, 1, 0, -s, 0, c};
        double cx = width / 2.0;
        double cy = height / 2.0;
        double[] intrinsics = {fx, 0, cx, 0, fy, cy, 0, 0, 1};
        // Closed-form inverse of intrinsics, so no general 3×3 inversion is needed.
        double[] inverse = {
            1 / fx, 0, -cx / fx,
            0, 1 / fy, -cy / fy,
            0, 0, 1
        };
        return mul(mul(intrinsics, mul(yaw, level)), inverse);
    }

    /**
     * Copies the homography into an Android Matrix; setValues reads the nine values row-major, the
     * same layout used throughout this class.
     */
    static Matrix matrix(double[] h) {
        float[] values = new float[9];
        for (int i = 0; i < 9; i++) values[i] = (float) h[i];
        Matrix out = new Matrix();
        out.setValues(values);
        return out;
    }

    /**
     * Applies h to (x, y, 1) and returns the divided point plus w; callers read w to reject points
     * that land near or behind infinity, where a small or negative w blows up or flips the result.
     */
    static double[] map(double[] h, double x, double y) {
        double w = h[6] * x + h[7] * y + h[8];
        return new double[]{
            (h[0] * x + h[1] * y + h[2]) / w,
            (h[3] * x + h[4] * y + h[5]) / w,
            w
        };
    }

    /**
     * Returns {centerX, centerY, scale} for the largest window of scale·width by scale·height that
     * lies inside the warped image outline, centered on the image center when that fits.
     */
    static double[] cropWindow(
        int width,
        int height,
        double[] homography
    ) {
        double[][] corners = new double[4][];
        // Corners are inset by one pixel and listed in order around the frame, so consecutive
        // pairs form the four edges.
        int[] xs = {1, width - 1, width - 1, 1};
        int[] ys = {1, 1, height - 1, height - 1};
        double centerX = 0;
        double centerY = 0;
        for (int i = 0; i < 4; i++) {
            corners[i] = map(homography, xs[i], ys[i]);
            // A w under 0.06 means a corner maps near or past infinity, which would make the
            // outline unbounded or folded, so this throws.
            if (corners[i][2] < 0.06) {
                throw new IllegalArgumentException("矫正角度过大，请调整机位");
            }
            centerX += corners[i][0] / 4.0;
            centerY += corners[i][1] / 4.0;
        }

        double[][] lines = new double[4][];
        double maxDistance = 0;
        for (int i = 0; i < 4; i++) {
            double[] a = corners[i];
            double[] b = corners[(i + 1) % 4];
            // Each edge becomes a half-plane n·p ≥ c, with the sign flipped when needed so that
            // the corner centroid lies on the ≥ side; this makes the test independent of the
            // corners' winding order.
            double nx = -(b[1] - a[1]);
            double ny = b[0] - a[0];
            double c = nx * a[0] + ny * a[1];
            if (nx * centerX + ny * centerY < c) {
                nx = -nx;
                ny = -ny;
                c = -c;
            }
            // Normalizing makes c a signed distance, which cropCenter relies on when it offsets
            // each line by the window's half extent.
            double length = Math.hypot(nx, ny);
            lines[i] = new double[]{
                nx / length,
                ny / length,
                c / length
            };
            // The largest absolute corner coordinate bounds the scale search and sizes the
            // starting square in cropCenter.
            maxDistance = Math.max(
                maxDistance,
                Math.max(Math.abs(a[0]), Math.abs(a[1]))
            );
        }

        // Bisection over scale: lower keeps the last scale for which cropCenter found a center,
        // and upper the last one for which it did not. For a 1000 by 800 photo with maxDistance
        // 1200, upper starts at max(1, 1200·4/800) = 6, and 48 halvings shrink the gap to 2⁻⁴⁸ of
        // that.
        double lower = 0;
        double upper = Math.max(
            1,
            maxDistance * 4 / Math.min(width, height)
        );
        double[] center = {centerX, centerY};
        for (int i = 0; i < 48; i++) {
            double scale = (lower + upper) / 2.0;
            // huge must exceed every corner coordinate so that the starting square contains the
            // whole outline before clipping.
            double[] next = cropCenter(
                lines,
                width,
                height,
                scale,
                width + height + maxDistance * 8
            );
            if (next == null) {
                upper = scale;
            } else {
                lower = scale;
                center = next;
            }
        }
        // If less than a sixth of the frame survives, the correction is rejected rather than shown
        // as a heavily magnified sliver.
        if (lower < 1.0 / 6.0) {
            throw new IllegalArgumentException("可用画面不足，请调整机位");
        }
        return new double[]{center[0], center[1], lower};
    }

    /**
     * Returns a center at which a window of the given scale fits inside all four half-planes, or
     * null when none exists.
     */
    static double[] cropCenter(
        double[][] lines,
        int width,
        int height,
        double scale,
        double huge
    ) {
        List<double[]> polygon = new ArrayList<>();
        polygon.add(new double[]{-huge, -huge});
        polygon.add(new double[]{huge, -huge});
        polygon.add(new double[]{huge, huge});
        polygon.add(new double[]{-huge, huge});

        for (double[] line : lines) {
            // Shifting the line inward by the window's support distance, scale·(|nx|·width +
            // |ny|·height)/2, turns "the whole window is on the inside" into "the window's center
            // is on the inside" for that edge.
            double constant = line[2] + scale
                * (Math.abs(line[0]) * width + Math.abs(line[1]) * height)
                / 2.0;
            // One Sutherland–Hodgman pass: it keeps the vertices on the inside and adds the
            // crossing point wherever an edge changes side.
            List<double[]> next = new ArrayList<>();
            for (int i = 0; i < polygon.size(); i++) {
                double[] a = polygon.get(i);
                double[] b = polygon.get((i + 1) % polygon.size());
                double av = a[0] * line[0] + a[1] * line[1] - constant;
                double bv = b[0] * line[0] + b[1] * line[1] - constant;
                if (av >= 0) next.add(a);
                if ((av >= 0) != (bv >= 0)) {
                    // point is the fraction along a→b where the signed value reaches zero; av and
                    // bv differ in sign here, so the denominator is nonzero.
                    double point = av / (av - bv);
                    next.add(new double[]{
                        a[0] + point * (b[0] - a[0]),
                        a[1] + point * (b[1] - a[1])
                    });
                }
            }
            // An empty polygon means no center works at this scale, which the bisection in
            // cropWindow reads as too large.
            if (next.isEmpty()) return null;
            polygon = next;
        }

        double centerX = width / 2.0;
        double centerY = height / 2.0;
        // The image center is returned as is whenever it already satisfies every shifted line.
        boolean inside = true;
        for (double[] line : lines) {
            double constant = line[2] + scale
                * (Math.abs(line[0]) * width + Math.abs(line[1]) * height)
                / 2.0;
            inside = inside && line[0] * centerX + line[1] * centerY >= constant;
        }
        if (inside) return new double[]{centerX, centerY};

        // Otherwise the point on the feasible polygon's boundary nearest the image center is found
        // by projecting the center onto each edge and clamping to the edge's endpoints.
        double[] best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < polygon.size(); i++) {
            double[] a = polygon.get(i);
            double[] b = polygon.get((i + 1) % polygon.size());
            double dx = b[0] - a[0];
            double dy = b[1] - a[1];
            double length = dx * dx + dy * dy;
            // A zero-length edge, from duplicate vertices, uses t = 0 to avoid dividing by zero.
            double t = length == 0 ? 0 : Math.max(
                0,
                Math.min(
                    1,
                    ((centerX - a[0]) * dx + (centerY - a[1]) * dy) / length
                )
            );
            double x = a[0] + t * dx;
            double y = a[1] + t * dy;
            double distance = (x - centerX) * (x - centerX)
                + (y - centerY) * (y - centerY);
            if (distance < bestDistance) {
                best = new double[]{x, y};
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Returns {x, y, scale} for the largest window that fits with its center fixed at (x, y), or
     * null when a corner's w is under 0.06 or that scale is below one sixth.
     */
    static double[] cropAt(
        int width,
        int height,
        double[] homography,
        double x,
        double y
    ) {
        double[][] corners = {
            map(homography, 1, 1),
            map(homography, width - 1, 1),
            map(homography, width - 1, height - 1),
            map(homography, 1, height - 1)
        };
        double centerX = 0;
        double centerY = 0;
        for (double[] corner : corners) {
            if (corner[2] < 0.06) return null;
            centerX += corner[0] / 4.0;
            centerY += corner[1] / 4.0;
        }
        double half = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            double[] a = corners[i];
            double[] b = corners[(i + 1) % 4];
            // Same inward-facing half-planes as in cropWindow, but unnormalized; the ratio below
            // is unaffected because distance and support both grow with the normal's length.
            double nx = a[1] - b[1];
            double ny = b[0] - a[0];
            double c = a[0] * nx + a[1] * ny;
            if (nx * centerX + ny * centerY < c) {
                nx = -nx;
                ny = -ny;
                c = -c;
            }
            // For each edge the window fits while scale·(|nx|·width + |ny|·height)/2 ≤ distance,
            // so the bound is twice the distance over that sum; a center outside the outline gives
            // a negative bound.
            double distance = nx * x + ny * y - c;
            half = Math.min(
                half,
                distance * 2
                    / (Math.abs(nx) * width + Math.abs(ny) * height)
            );
        }
        // Written as a negated ≥ so that a NaN bound is also rejected.
        if (!(half >= 1.0 / 6.0)) return null;
        return new double[]{x, y, half};
    }

    /**
     * Uses the window chosen by cropWindow, so it throws in every case where that does.
     */
    static Matrix cropped(int width, int height, double[] homography) {
        return cropped(
            width,
            height,
            homography,
            cropWindow(width, height, homography)
        );
    }

    /**
     * The post-operations warp the photo, move the crop center to the origin, magnify by 1/scale,
     * then move the origin to the output center; with scale 0.5 the window is drawn at twice its
     * size and fills the frame.
     */
    static Matrix cropped(
        int width,
        int height,
        double[] homography,
        double[] crop
    ) {
        double scale = 1.0 / crop[2];
        Matrix matrix = matrix(homography);
        matrix.postTranslate((float) -crop[0], (float) -crop[1]);
        matrix.postScale((float) scale, (float) scale);
        matrix.postTranslate(width / 2.0f, height / 2.0f);
        return matrix;
    }

    /**
     * Renders with a fixed crop whose center is given as fractions of the photo's width and height
     * and whose third value is the scale, drawing into a new ARGB_8888 bitmap of the photo's size.
     */
    static Bitmap renderWithCrop(
        Bitmap photo,
        double fx,
        double fy,
        double[] level,
        double azimuth,
        double[] crop
    ) {
        double[] homography = projection(
            photo.getWidth(),
            photo.getHeight(),
            fx,
            fy,
            level,
            azimuth
        );
        // The fractional center becomes pixels, while crop[2] passes through unchanged because the
        // scale is already relative to the frame.
        Matrix matrix = cropped(
            photo.getWidth(),
            photo.getHeight(),
            homography,
            new double[]{
                crop[0] * photo.getWidth(),
                crop[1] * photo.getHeight(),
                crop[2]
            }
        );
        Bitmap result = Bitmap.createBitmap(
            photo.getWidth(),
            photo.getHeight(),
            Bitmap.Config.ARGB_8888
        );
        new Canvas(result).drawBitmap(
            photo,
            matrix,
            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)
        );
        return result;
    }

    /**
     * With no smoother, timeMillis is never read, so 0 is passed.
     */
    static Bitmap render(
        Bitmap photo,
        double fx,
        double fy,
        double[] level,
        double azimuth,
        boolean freeze
    ) {
        return render(
            photo,
            fx,
            fy,
            level,
            azimuth,
            freeze,
            null,
            0
        );
    }

    /**
     * Renders a live frame whose crop comes from cropWindow, optionally passed through the
     * smoother together with the frame time.
     */
    static Bitmap render(
        Bitmap photo,
        double fx,
        double fy,
        double[] level,
        double azimuth,
        boolean freeze,
        ViewfinderSmoother smoother,
        long timeMillis
    ) {
        // When frozen, the input bitmap itself is returned and any smoother is reset first.
        if (freeze) {
            if (smoother != null) smoother.reset();
            return photo;
        }
        double[] homography = projection(
            photo.getWidth(),
            photo.getHeight(),
            fx,
            fy,
            level,
            azimuth
        );
        double[] target = cropWindow(
            photo.getWidth(),
            photo.getHeight(),
            homography
        );
        // The smoother's result replaces the target, so cropped reads its first three values as
        // {centerX, centerY, scale}.
        double[] crop = smoother == null
            ? target
            : smoother.update(target, timeMillis);
        Matrix matrix = cropped(
            photo.getWidth(),
            photo.getHeight(),
            homography,
            crop
        );
        Bitmap result = Bitmap.createBitmap(
            photo.getWidth(),
            photo.getHeight(),
            Bitmap.Config.ARGB_8888
        );
        new Canvas(result).drawBitmap(
            photo,
            matrix,
            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)
        );
        return result;
    }
}
