/*
 * Describes one image buffer: raw bytes, width, height, pixel format and orientation. isValid
 * checks the byte count against the size the format implies. copy and copyTo both test isValid
 * first, so an invalid source yields an empty frame (-1 by -1, no data) instead of copied bytes.
 * copyTo reuses the target's array when lengths match, avoiding a new allocation per frame.
 */
package com.selverel.libs.livefacetracking.results;

import com.selverel.libs.livefacetracking.camera.CameraUtils.Rotation;

public class Frame
{
    public byte[] data;
    public int width;
    public int height;
    public FrameFormat format;
    public Rotation orientation;

    /**
     * Negative size and NONE format make this frame invalid; data and orientation stay null.
     */
    public Frame() {
        this.width = -1;
        this.height = -1;
        this.format = FrameFormat.NONE;
    }

    public Frame(final int width, final int height, final byte[] data, final FrameFormat format) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.format = format;
        // Orientation defaults to ROTATE0_FLIP when none is given.
        this.orientation = Rotation.ROTATE0_FLIP;
    }

    public Frame(final int width, final int height, final byte[] data, final FrameFormat format, final Rotation orientation) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.format = format;
        this.orientation = orientation;
    }

    public Frame copy() {
        // The data is cloned, so the copy owns its own bytes.
        return (!this.isValid()) ? new Frame() : new Frame(this.width, this.height, this.data.clone(), this.format, this.orientation);
    }

    /**
     * Bytes per pixel by format: 4 for RGBA and BGRA, 3 for RGB and BGR, 1.5 for the camera
     * format. For example, a 640x480 camera frame needs 640*480*3/2 = 460800 bytes. The initial
     * four-per-pixel value stays for NONE.
     */
    private int expectedByteCount() {
        int n = this.width * this.height * 4;
        switch (this.format) {
            case FRAME_ANDROID_CAMERA: {
                // Division follows the multiplication, so odd products round down: 3x3 gives 27/2
                // = 13.
                n = this.width * this.height * 3 / 2;
                break;
            }
            case FRAME_RGBA: {
                n = this.width * this.height * 4;
                break;
            }
            case FRAME_RGB: {
                n = this.width * this.height * 3;
                break;
            }
            case FRAME_BGRA: {
                n = this.width * this.height * 4;
                break;
            }
            case FRAME_BGR: {
                n = this.width * this.height * 3;
                break;
            }
        }
        return n;
    }

    /**
     * Same arithmetic as expectedByteCount; isValid uses it only for camera frames, where it is a
     * lower bound.
     */
    private int expectedCameraByteCount() {
        int n = this.width * this.height * 4;
        switch (this.format) {
            case FRAME_ANDROID_CAMERA: {
                n = this.width * this.height * 3 / 2;
                break;
            }
            case FRAME_RGBA: {
                n = this.width * this.height * 4;
                break;
            }
            case FRAME_RGB: {
                n = this.width * this.height * 3;
                break;
            }
            case FRAME_BGRA: {
                n = this.width * this.height * 4;
                break;
            }
            case FRAME_BGR: {
                n = this.width * this.height * 3;
                break;
            }
        }
        return n;
    }

    public boolean isValid() {
        // Data, positive size and a real format are required before the byte count is checked at
        // all.
        boolean b = this.data != null && this.width > 0 && this.height > 0 && this.format != FrameFormat.NONE;
        if (b) {
            if (this.format != FrameFormat.FRAME_ANDROID_CAMERA) {
                b = (b && this.data.length == this.expectedByteCount());
            }
            else {
                // camera frames may be larger than the expected size
                b = (b && this.data.length >= this.expectedCameraByteCount());
            }
        }
        return b;
    }

    /**
     * The target must be non-null.
     */
    public void copyTo(final Frame frame) {
        if (!this.isValid()) {
            frame.data = null;
            frame.width = -1;
            frame.height = -1;
            frame.orientation = Rotation.ROTATE0_FLIP;
        }
        else {
            // Reusing a same-length buffer avoids allocating on every frame.
            if (frame.data != null && frame.data.length == this.data.length) {
                System.arraycopy(this.data, 0, frame.data, 0, this.data.length);
            }
            else {
                // Reached when the target has no buffer or one of a different length.
                frame.data = this.data.clone();
            }
            frame.width = this.width;
            frame.height = this.height;
            frame.format = this.format;
            frame.orientation = this.orientation;
        }
    }

    public enum FrameFormat
    {
        FRAME_RGB,
        FRAME_BGR,
        FRAME_BGRA,
        FRAME_RGBA,
        FRAME_ANDROID_CAMERA,
        NONE;
    }
}
