/*
 * Estimates camera orientation from straight edges in a bitmap using OpenCV. vertical finds
 * segments with the line segment detector and passes the longest ones, along with image size
 * and focal lengths, to VerticalFit.fit. detect finds segments with Canny and
 * probabilistic Hough instead. It maps them through Geometry, keeps the mostly horizontal ones and
 * grid-searches for the yaw angle that fits them best. Both methods release their native Mats in
 * finally, even when a step throws.
 */
package com.dorvanex;

import android.graphics.Bitmap;

import java.lang.ref.Reference;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.LineSegmentDetector;

final class LineDetector {
	static final class Result {
		final double yaw;
		final double confidence;
		final int lines;
		Result(double yaw, double confidence, int lines) {
			this.yaw = yaw;
			this.confidence = confidence;
			this.lines = lines;
		}
	}

	double[] vertical(Bitmap bitmap, double fx, double fy) {
		Mat argb = new Mat();
		Mat gray = new Mat();
		Mat lines = new Mat();
		try {
			Utils.bitmapToMat(bitmap, argb);
			Imgproc.cvtColor(argb, gray, Imgproc.COLOR_RGBA2GRAY);
			LineSegmentDetector detector = Imgproc.createLineSegmentDetector(Imgproc.LSD_REFINE_STD);
			detector.detect(gray, lines);
			// Its finalizer frees the native detector, so it stays reachable until detect returns.
			Reference.reachabilityFence(detector);
			// Only the longest segments are passed on to the fit.
			final int maximumSegments = 100;
			ArrayList<double[]> candidates = new ArrayList<>();
			for (int index = 0; index < lines.rows(); index++) {
				candidates.add(lines.get(index, 0));
			}
			// Sorts by descending segment length, using the x0, y0, x1, y1 columns of each row.
			candidates.sort((left, right) -> Double.compare(
					Math.hypot(right[2] - right[0], right[3] - right[1]),
					Math.hypot(left[2] - left[0], left[3] - left[1])));
			if (candidates.size() > maximumSegments) {
				candidates.subList(maximumSegments, candidates.size()).clear();
			}
			return VerticalFit.fit(candidates, bitmap.getWidth(), bitmap.getHeight(), fx, fy);
		} finally {
			argb.release();
			gray.release();
			lines.release();
		}
	}

	Result detect(Bitmap bitmap, double fx, double fy, double[] level) {
		Mat argb = new Mat();
		Mat gray = new Mat();
		Mat edges = new Mat();
		Mat raw = new Mat();
		try {
			Utils.bitmapToMat(bitmap, argb);
			Imgproc.cvtColor(argb, gray, Imgproc.COLOR_RGBA2GRAY);
			Imgproc.Canny(gray, edges, 65, 150);
			Imgproc.HoughLinesP(edges, raw, 1, Math.PI / 360, 20, 25, 10);
			double[] pixelToView = Geometry.projection(bitmap.getWidth(), bitmap.getHeight(),
					fx, fy, level, 0);
			ArrayList<double[]> lines = new ArrayList<>();
			// Only the first 220 Hough segments are examined.
			for (int index = 0, count = Math.min(raw.rows(), 220); index < count; index++) {
				double[] row = raw.get(index, 0);
				double[] a = Geometry.map(pixelToView, row[0], row[1]);
				double[] b = Geometry.map(pixelToView, row[2], row[3]);
				// A segment is dropped before fitting if the third component of either mapped
				// endpoint is below 0.10.
				if (a[2] < 0.10 || b[2] < 0.10) continue;
				double dx = b[0] - a[0];
				double dy = b[1] - a[1];
				double length = Math.hypot(dx, dy);
				// Keeps segments that are at least 1.7 times wider than tall and at least 25 units
				// long after mapping.
				if (Math.abs(dx) < Math.abs(dy) * 1.70 || length < 25.0) continue;
				// Stores the line through a and b as nx*x + ny*y + c = 0 with a unit normal. The
				// weight is (min(length, 240) / 40)^2, so length 80 weighs 4 and any length of 240
				// or more is capped at 36.
				double nx = a[1] - b[1];
				double ny = b[0] - a[0];
				double c = a[0] * b[1] - b[0] * a[1];
				double norm = Math.hypot(nx, ny);
				lines.add(new double[] { nx / norm, ny / norm, c / norm, Math.pow(Math.min(length, 240) / 40.0, 2) });
			}
			// Fewer than four usable lines give zero yaw and zero confidence.
			if (lines.size() < 4) return new Result(0.0, 0.0, lines.size());
			double cx = bitmap.getWidth() / 2.0;
			double cy = bitmap.getHeight() / 2.0;
			double bestYaw = 0.0;
			double bestScore = -1.0;
			double weightSum = 0.0;
			for (double[] line : lines) weightSum += line[3];
			// Tries half-degree steps from -44 to +44 degrees, 177 trials in all. Each line scores
			// a Gaussian of the smaller of its two residuals, so an error of 10 keeps
			// exp(-100/200) ≈ 0.61 of the line's weight.
			for (int degrees = -88; degrees <= 88; degrees++) {
				double s = Math.toRadians(degrees * 0.5);
				double score = 0.0;
				for (double[] line : lines) {
					double up = Math.abs(line[0] * (fx * Math.cos(s) + cx * Math.sin(s))
							+ line[1] * cy * Math.sin(s) + line[2] * Math.sin(s));
					double tangent = Math.abs(line[0] * (-fx * Math.sin(s) + cx * Math.cos(s))
							+ line[1] * cy * Math.cos(s) + line[2] * Math.cos(s));
					double error = Math.min(up, tangent);
					score += line[3] * Math.exp(-(error * error) / 200.0);
				}
				if (score > bestScore) {
					bestScore = score;
					bestYaw = s;
				}
			}
			// Each score term is at most its line's weight, so confidence stays between 0 and 1.
			// The floor of 1 on the divisor keeps very small totals from inflating it.
			return new Result(bestYaw, bestScore / Math.max(1.0, weightSum), lines.size());
		} finally {
			argb.release();
			gray.release();
			edges.release();
			raw.release();
		}
	}
}
