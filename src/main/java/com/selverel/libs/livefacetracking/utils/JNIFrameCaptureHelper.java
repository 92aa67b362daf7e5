package com.selverel.libs.livefacetracking.utils;

/**
 * All methods here are native; the static block loads the library and registers them before any
 * call.
 */
public class JNIFrameCaptureHelper {


    private native static void registerNatives();


    /**
     * Native glReadPixels into the bound pixel buffer object.
     *
     * @param x      - the x coordinate of the lower-left corner of the pixel
     *               rectangle to read.
     * @param y      - the y coordinate of the lower-left corner of the pixel
     *               rectangle to read.
     * @param width  - the width of the pixel rectangle.
     * @param height - the height of the pixel rectangle.
     * @param format - the format of the pixel data.
     * @param type   - the data type of the pixel data.
     */
    public native static void jniGlReadPixelsPBO(int x, int y, int width, int height, int format, int type);


    static {
        System.loadLibrary("selverel_livefacetracking"); // Load native library
        // Must follow loadLibrary, since registerNatives itself lives in the library just loaded.
        registerNatives(); // Register JNI methods
    }

}
