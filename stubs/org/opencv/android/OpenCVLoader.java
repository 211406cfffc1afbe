/*
 * Stand-in for OpenCV's Android loader: on this JVM host the OpenCV Java natives come from the
 * bytedeco opencv package, so initLocal loads those and reports whether they loaded.
 */
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initLocal() {
        try {
            org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
