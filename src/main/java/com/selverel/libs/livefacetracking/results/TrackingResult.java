/*
 * Bundles what is produced for one frame: the image, a timestamp, whether a face was found,
 * landmarks, bounding box, head pose, a Depth built from the landmarks, and two flags. The array
 * constructors wrap raw box and pose arrays in BoundingBox and HeadPose. copy shares every part,
 * deepCopy clones each part, and copyTo writes clones into an existing result, reusing its frame
 * buffer where lengths allow. isEmpty looks only at the frame, while isValid also needs ready plus
 * valid landmarks, pose and box.
 */
package com.selverel.libs.livefacetracking.results;

public class TrackingResult
{
    public Frame frame;
    public double timestamp;
    /**
     * This is the value hasFace reports.
     */
    public boolean ready;
    public FacePoints landmarks;
    public BoundingBox box;
    public HeadPose pose;
    public Depth depth;
    /**
     * Set for frames from a mirrored (front) camera.
     */
    public boolean flipHorizontal;
    public boolean mouthOpen;

    public TrackingResult() {
        this.timestamp = 0.0;
        this.ready = false;
    }

    /**
     * n and n2 become the frame's width and height, n3 the timestamp and b ready. array2 is the
     * box as {left, top, right, bottom} and array3 the three pose angles. The frame gets Frame's
     * default orientation, ROTATE0_FLIP.
     */
    public TrackingResult(final int n, final int n2, final byte[] array, final Frame.FrameFormat frameFormat, final double n3, final boolean b, final FacePoints facePoints, final int[] array2, final float[] array3) {
        this.frame = new Frame(n, n2, array, frameFormat);
        this.timestamp = n3;
        this.ready = b;
        this.landmarks = facePoints;
        this.box = new BoundingBox(array2);
        this.pose = new HeadPose(array3);
        // Each constructor rebuilds depth from the landmarks; the copy methods then replace it
        // through copyFlags.
        this.depth = new Depth(facePoints);
    }

    public TrackingResult(final Frame frame, final boolean b, final double n, final FacePoints facePoints, final int[] array, final float[] array2) {
        this.frame = frame;
        this.timestamp = n;
        this.ready = b;
        this.landmarks = facePoints;
        this.box = new BoundingBox(array);
        this.pose = new HeadPose(array2);
        this.depth = new Depth(facePoints);
    }

    public TrackingResult(final Frame frame, final boolean b, final double n, final FacePoints facePoints, final BoundingBox box, final HeadPose pose) {
        this.frame = frame;
        this.timestamp = n;
        this.ready = b;
        this.landmarks = facePoints;
        this.box = box;
        this.pose = pose;
        this.depth = new Depth(facePoints);
    }

    /**
     * Shallow copy: the frame, landmarks, box, pose and depth are shared with this result.
     */
    public TrackingResult copy() {
        // The constructor builds a fresh Depth, which copyFlags immediately replaces with
        // this.depth, so depth is shared too.
        return this.copyFlags(new TrackingResult(this.frame, this.ready, this.timestamp, this.landmarks, this.box, this.pose), this.depth);
    }

    /**
     * Carries depth and the two flags that no constructor takes; a new field set outside the
     * constructors must be added here or copies will lose it.
     */
    private TrackingResult copyFlags(final TrackingResult trackingResult, final Depth depth) {
        trackingResult.depth = depth;
        trackingResult.flipHorizontal = this.flipHorizontal;
        trackingResult.mouthOpen = this.mouthOpen;
        return trackingResult;
    }

    public TrackingResult deepCopy() {
        // Each non-null part is cloned and null parts stay null; the copy shares nothing mutable
        // that the part copy methods clone.
        return this.copyFlags(new TrackingResult((this.frame != null) ? this.frame.copy() : null, this.ready, this.timestamp, (this.landmarks != null) ? this.landmarks.copy() : null, (this.box != null) ? this.box.copy() : null, (this.pose != null) ? this.pose.copy() : null), (this.depth != null) ? this.depth.copy() : null);
    }

    /**
     * A null target is ignored.
     */
    public void copyTo(final TrackingResult trackingResult) {
        if (trackingResult != null) {
            if (this.frame != null) {
                if (trackingResult.frame != null) {
                    // Frame.copyTo keeps the target's buffer when lengths match.
                    this.frame.copyTo(trackingResult.frame);
                }
                else {
                    trackingResult.frame = this.frame.copy();
                }
            }
            else {
                trackingResult.frame = null;
            }
            trackingResult.timestamp = this.timestamp;
            trackingResult.ready = this.ready;
            // Unlike the frame, landmarks, box and pose are newly allocated on every call.
            trackingResult.landmarks = ((this.landmarks != null) ? this.landmarks.copy() : null);
            trackingResult.box = ((this.box != null) ? this.box.copy() : null);
            trackingResult.pose = ((this.pose != null) ? this.pose.copy() : null);
            this.copyFlags(trackingResult, (this.depth != null) ? this.depth.copy() : null);
        }
    }

    public boolean isValid() {
        // For example, a valid frame with ready true but a null pose is not empty yet invalid.
        return !this.isEmpty() && this.ready && this.landmarks != null && this.landmarks.isValid() && this.pose != null && this.pose.isValid() && this.box != null && this.box.isValid();
    }

    /**
     * True when there is no frame to show. A frame without a face is not empty.
     */
    public boolean isEmpty() {
        return this.frame == null || !this.frame.isValid();
    }

    /**
     * Reports only the ready flag, so it can be true while landmarks, box or pose are null or
     * invalid.
     */
    public boolean hasFace() {
        return this.ready;
    }
}
