/*
 * Stand-in for the phone's camera under Robolectric (a device is not rebuilt): two back cameras,
 * the main lens and a shorter-focal wide lens, whose preview and stills are one picture file that
 * the user names. The shadows below make the preview TextureView available once laid out, return
 * the picture from getBitmap, and hand a still capture's JPEG to the ImageReader's listener.
 */
package com.dorvanex.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.SizeF;
import android.view.Surface;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public final class CameraStandIn {
    /** The shadows that the start and the tests register with Robolectric. */
    public static final Class<?>[] SHADOWS = {Preview.class, Reader.class, Session.class};

    static volatile Bitmap picture;
    static final Map<Surface, Reader> readers = new HashMap<>();

    private CameraStandIn() {}

    /** The camera now sees this JPEG or PNG file. */
    public static void setPicture(File file) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) throw new IOException("not a picture: " + file);
        picture = bitmap;
    }

    /** Adds the main back camera "0" and, unless mainOnly, the wide back camera "2". */
    public static void install(Context context, boolean mainOnly) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics(4.25f));
        if (!mainOnly) shadowOf(manager).addCamera("2", characteristics(2.2f));
    }

    /** A back camera of the given focal length on a 6.4×4.8 mm sensor turned 90°, whose
     *  stream sizes are the picture's, turned as the sensor reads it. */
    static CameraCharacteristics characteristics(float focal) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focal});
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        int jpegW = picture.getHeight(), jpegH = picture.getWidth();
        int previewW = 1280, previewH = Math.round(1280f * jpegH / jpegW);
        final int blob = 0x21, privateFormat = 0x22;
        StreamConfiguration[] outputs = {
                new StreamConfiguration(blob, jpegW, jpegH, false),
                new StreamConfiguration(privateFormat, previewW, previewH, false)};
        StreamConfigurationDuration[] durations = {
                new StreamConfigurationDuration(blob, jpegW, jpegH, 33_333_333L),
                new StreamConfigurationDuration(privateFormat, previewW, previewH, 33_333_333L)};
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(outputs, durations,
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, false));
        return c;
    }

    /** The preview: available once it has a size, showing the picture. */
    @Implements(TextureView.class)
    public static class Preview extends ShadowTextureView {
        SurfaceTexture surface;

        @Implementation
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            if (surface != null || w <= 0 || h <= 0) return;
            surface = new SurfaceTexture(false);
            TextureView.SurfaceTextureListener listener = ((TextureView) realView).getSurfaceTextureListener();
            if (listener != null) realView.post(() -> listener.onSurfaceTextureAvailable(surface, w, h));
        }

        @Implementation
        protected boolean isAvailable() { return surface != null; }

        @Implementation
        protected SurfaceTexture getSurfaceTexture() { return surface; }

        @Implementation
        protected Bitmap getBitmap(int width, int height) {
            if (surface == null) return null;
            // A new bitmap each time, as a real TextureView gives: the app recycles what it gets.
            Bitmap frame = Bitmap.createScaledBitmap(picture, width, height, true);
            return frame == picture ? picture.copy(Bitmap.Config.ARGB_8888, false) : frame;
        }
    }

    /** An ImageReader that receives the stills that a session captures into its surface. */
    @Implements(ImageReader.class)
    public static class Reader {
        @RealObject ImageReader reader;
        final Surface surface = new Surface();
        final ArrayDeque<byte[]> stills = new ArrayDeque<>();
        ImageReader.OnImageAvailableListener listener;
        Handler handler;

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
            synchronized (readers) { readers.put(surface, this); }
        }

        @Implementation
        protected Surface getSurface() { return surface; }

        @Implementation
        protected void close() {
            synchronized (readers) { readers.remove(surface); }
        }

        @Implementation
        protected Image acquireNextImage() {
            byte[] jpeg;
            synchronized (stills) { jpeg = stills.poll(); }
            return jpeg == null ? null : new Still(jpeg, reader.getWidth(), reader.getHeight());
        }

        void deliver(byte[] jpeg) {
            synchronized (stills) { stills.add(jpeg); }
            if (listener != null) handler.post(() -> listener.onImageAvailable(reader));
        }

    }

    /** A capture session whose still captures are the picture, upright, as JPEG. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            Collection<Surface> targets = ReflectionHelpers.getField(request, "mSurfaceSet");
            for (Surface target : targets) {
                Reader reader;
                synchronized (readers) { reader = readers.get(target); }
                if (reader == null) continue;
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
                reader.deliver(jpeg.toByteArray());
            }
            return super.capture(request, callback, handler);
        }
    }

    /** One JPEG still: a single plane holding the file's bytes. */
    static final class Still extends Image {
        final ByteBuffer bytes;
        final int width, height;

        Still(byte[] jpeg, int width, int height) {
            bytes = ByteBuffer.wrap(jpeg);
            this.width = width;
            this.height = height;
        }

        @Override public int getFormat() { return android.graphics.ImageFormat.JPEG; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() {}

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return bytes; }
            }};
        }
    }
}
