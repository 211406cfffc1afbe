/*
 * Chooses which back cameras serve as the main, wide and tele lens. discover walks the camera id
 * list twice. The first pass logs every camera, takes the first back-facing logical camera with a
 * usable field scale as main, and logs its physical sub-cameras. The second pass gathers every
 * back-facing logical and physical route without repeats. Wide and tele are then picked by
 * comparing field scales with main, with a zoom-ratio fallback for wide, and the collected log
 * goes to logcat and a text file.
 */
package com.dorvanex;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Range;
import android.util.SizeF;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

final class LensCatalog {
	static final class Lens {
		final String cameraId;
		final String physicalId;
		final float zoom;
		final double fieldScale;
		final CameraCharacteristics characteristics;

		Lens(String cameraId, String physicalId, float zoom, CameraCharacteristics characteristics) {
			this.cameraId = cameraId;
			this.physicalId = physicalId;
			this.zoom = zoom;
			this.characteristics = characteristics;
			float[] focal = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
			SizeF sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
			// Focal length divided by the sensor diagonal, times zoom, so the value grows as the
			// field narrows. Focal 4.0 on a 4.8 by 3.6 sensor gives 4.0 / 6.0 ≈ 0.667, and zoom
			// 0.6 makes it 0.4. Missing focal lengths or sensor size give NaN, which the selection
			// steps skip.
			fieldScale = focal == null || focal.length == 0 || sensor == null
					? Double.NaN
					: focal[0] / Math.hypot(sensor.getWidth(), sensor.getHeight()) * zoom;
		}
	}

	final Lens main;
	final Lens wide;
	final Lens tele;

	private LensCatalog(Lens main, Lens wide, Lens tele) {
		this.main = main;
		this.wide = wide;
		this.tele = tele;
	}

	static LensCatalog discover(CameraManager manager, File logDir) throws CameraAccessException {
		StringBuilder log = new StringBuilder();
		HashSet<String> valid = new HashSet<>();
		Lens main = null;
		for (String id : manager.getCameraIdList()) {
			CameraCharacteristics c = manager.getCameraCharacteristics(id);
			Integer facing = c.get(CameraCharacteristics.LENS_FACING);
			log.append("camera=").append(id)
					.append(" facing=").append(facing)
					.append(" focal=").append(Arrays.toString(c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)))
					.append(" sensor=").append(c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE))
					.append(" physical=").append(c.getPhysicalCameraIds())
					.append('\n');
			// A null facing fails this equality, so cameras that report no facing are skipped too.
			if (!Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(facing)) {
				continue;
			}
			Lens logical = new Lens(id, null, 1f, c);
			// The set add makes each logical id count once. The first finite one in id-list order
			// becomes main.
			if (Double.isFinite(logical.fieldScale) && valid.add(id + "|null")) {
				if (main == null) {
					main = logical;
				}
				log.append("route ").append(route(id, null, 1f, logical)).append('\n');
				for (String physicalId : c.getPhysicalCameraIds()) {
					// A physical id that cannot be queried is logged and skipped, so one bad
					// sub-camera does not stop discovery.
					try {
						CameraCharacteristics pc = manager.getCameraCharacteristics(physicalId);
						Lens physical = new Lens(id, physicalId, 1f, pc);
						log.append("physical ").append(route(id, physicalId, 1f, physical)).append('\n');
						if (Double.isFinite(physical.fieldScale)) {
							valid.add(id + "|" + physicalId);
						}
					}
					catch (CameraAccessException | IllegalArgumentException e) {
						log.append("physical ").append(physicalId).append(" error=").append(e).append('\n');
					}
				}
			}
		}
		if (main == null) {
			// Fails when no back-facing camera has finite focal and sensor data, because every
			// later step compares against main.
			throw new IllegalStateException("Camera2 没有公开后置镜头");
		}
		// Routes can include entries with a NaN scale. add keeps only the first entry for each
		// pair of camera id and physical id.
		ArrayList<Lens> routes = new ArrayList<>();
		for (String id : manager.getCameraIdList()) {
			CameraCharacteristics c = manager.getCameraCharacteristics(id);
			if (!Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(c.get(CameraCharacteristics.LENS_FACING))) {
				continue;
			}
			add(routes, new Lens(id, null, 1f, c));
			for (String physicalId : c.getPhysicalCameraIds()) {
				try {
					add(routes, new Lens(id, physicalId, 1f, manager.getCameraCharacteristics(physicalId)));
				}
				catch (CameraAccessException | IllegalArgumentException ignored) {
				}
			}
		}
		Lens wide = null;
		Lens tele = null;
		for (Lens lens : routes) {
			if (lens == main || !Double.isFinite(lens.fieldScale)) {
				continue;
			}
			// The half-percent band around main keeps any route with main's own field out of both
			// roles. Wide takes the smallest scale below the band, which is the widest field. Tele
			// also takes the smallest scale above the band, which is the one nearest to main. With
			// main at 0.70 and routes at 0.40, 0.50, 1.40 and 2.10, wide is 0.40 and tele is 1.40.
			if (lens.fieldScale < main.fieldScale * 0.995 && (wide == null || lens.fieldScale < wide.fieldScale)) {
				wide = lens;
			}
			if (lens.fieldScale > main.fieldScale * 1.005 && (tele == null || lens.fieldScale < tele.fieldScale)) {
				tele = lens;
			}
		}
		// If no wider route exists, on API 30 and later a zoom range that reaches below 0.98 makes
		// wide the main camera at its lowest ratio. Its scale is then main's scale times that
		// ratio.
		if (wide == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Range<Float> range = main.characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
			if (range != null && range.getLower() < 0.98f) {
				wide = new Lens(main.cameraId, main.physicalId, range.getLower(), main.characteristics);
			}
		}
		log.append("selected main=").append(route(main.cameraId, main.physicalId, main.zoom, main))
				.append(" wide=").append(wide == null ? "none" : route(wide.cameraId, wide.physicalId, wide.zoom, wide))
				.append(" tele=").append(tele == null ? "none" : route(tele.cameraId, tele.physicalId, tele.zoom, tele))
				.append('\n');
		for (Lens lens : routes) {
			android.util.Log.i("DorvaNexLens", route(lens.cameraId, lens.physicalId, lens.zoom, lens));
		}
		android.util.Log.i("DorvaNexLens", log.toString());
		if (logDir != null) {
			// The file is overwritten on each run. Write failures are dropped, so the catalog is
			// still returned.
			try (FileWriter writer = new FileWriter(new File(logDir, "camera-lenses.txt"))) {
				writer.write(log.toString());
			}
			catch (IOException ignored) {
			}
		}
		return new LensCatalog(main, wide, tele);
	}

	private static void add(List<Lens> routes, Lens lens) {
		for (Lens old : routes) {
			if (old.cameraId.equals(lens.cameraId) && Objects.equals(old.physicalId, lens.physicalId)) {
				return;
			}
		}
		routes.add(lens);
	}

	private static String route(String cameraId, String physicalId, float zoom, Lens lens) {
		return "camera=" + cameraId + " physical=" + physicalId + " zoom=" + zoom + " focalScale=" + lens.fieldScale;
	}
}
