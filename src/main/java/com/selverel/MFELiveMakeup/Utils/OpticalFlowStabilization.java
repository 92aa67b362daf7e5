/*
 * Adjusts tracked face landmark arrays of interleaved x,y floats. stabilizeEyes tracks the eye
 * landmarks from the previous frame into the current one through a native optical-flow call, while
 * makeEyesSmaller and makeLipsSmaller reshape eye and lip landmarks in place along face and lip
 * axes. The eye path keeps state between calls (last eye points, a saved frame, a frame counter
 * and a decaying blending factor), so it must be called once per frame, in order, with the same
 * landmark layout. getLeftRightEyePoints builds the 16-float eye array that stabilizeEyes tracks,
 * and the eye results go back at fixed indices 4 to 19 and 116 to 123.
 */
package com.selverel.MFELiveMakeup.Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.selverel.MFELiveMakeup.Utils.nativelink.JNIStabilization;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.bitmap.Preconditions;
import com.selverel.utils.ElapsedTimer;

public class OpticalFlowStabilization {

    private final static String TAG = OpticalFlowStabilization.class.getSimpleName();
    /**
     * Eye points of the previous frame, in the 16-float layout from getLeftRightEyePoints; null
     * until the first stabilizeEyes call.
     */
    private float[] mLastPoints;
    /**
     * Frame paired with mLastPoints, passed to the native optical flow as the previous image.
     */
    private Bitmap mLastFrame;
    /**
     * Tracked frames since the last reset; stabilizeEyes sets it to 0 on reset and keeps tracking
     * while it is at most maxNumFrames.
     */
    private int mNumFrames;
    /**
     * Weight passed to the native call; reset to DEFAULT_BLENDING_FACTOR and multiplied by 0.8 on
     * each tracked frame, giving 0.32, 0.256 and 0.2048 on the first three.
     */
    private float mBlendingFactor;
    private float[] mCurrentPoints;
    private final float DEFAULT_BLENDING_FACTOR = 0.4f;

    private class GroupedPoint {
        Vector2DC pt;
        float[] group;

        GroupedPoint(Vector2DC _pt, float[] _group) {
            pt = _pt;
            group = _group;
        }
    }

    public OpticalFlowStabilization() {
    }

    /**
     * Flat x,y list drawn by plotOpticalFlowPoints; drawing is skipped while it is null.
     */
    private float[] optPts;

    /**
     * Draws every x,y pair of optPts as a blue point onto img through a Canvas wrapped around it.
     */
    public void plotOpticalFlowPoints(Bitmap img, int left, int right) {
        if (this.optPts == null)
            return;

        Canvas canvas = new Canvas(img);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        canvas.drawPoints(optPts, paint);
    }

    // Calculates the average difference between two sets of points with error checking
    private Vector2DC averageDiffOfPoints(float[] from, float[] to) {
        // Both arrays hold interleaved x,y pairs of equal length; an odd length would read past
        // the end at i + 1. The summed per-axis differences are divided by the array length, which
        // is the float count.
        Preconditions.checkArgument(to.length == from.length, "Input correct number of points for diff");
        Vector2DC avg = new Vector2DC(0, 0);

        for (int i = 0; i < to.length; i += 2) {
            avg.x += to[i] - from[i];
            avg.y += to[i + 1] - from[i + 1];
        }
        avg.x = avg.x / to.length;
        avg.y = avg.y / to.length;
        return avg;
    }

    /**
     * The tracking branch runs only when a previous frame exists and the counter has not passed
     * maxNumFrames; otherwise the state resets. With maxNumFrames 3 the counter goes 0, 1, 2, 3
     * over four tracked frames and the fifth call resets, so one call in five returns the input
     * untouched.
     */
    public float[] stabilizeEyes(float[] phopPoints, Bitmap currFrame, int maxNumFrames) {
        float[] outPoints;

        if (mLastPoints != null && mLastFrame != null && mNumFrames <= maxNumFrames) {
            mNumFrames++;

            // Decay happens before the native call, so the first tracked frame after a reset
            // already uses 0.32.
            mBlendingFactor *= 0.8f;
            mCurrentPoints = getLeftRightEyePoints(phopPoints).clone();

            // Bounding box of the current eye points
            float boundTop = -(float) Integer.MAX_VALUE;
            float boundBot = (float) Integer.MAX_VALUE;
            float boundLeft = -(float) Integer.MAX_VALUE;
            float boundRight = (float) Integer.MAX_VALUE;
            // boundTop and boundBot collect the largest and smallest y, boundLeft and boundRight
            // the largest and smallest x; the start values lie far outside any frame, so the first
            // point sets all four.
            for (int i = 0; i < mCurrentPoints.length; i += 2) {
                if (mCurrentPoints[i + 1] > boundTop) {
                    boundTop = mCurrentPoints[i + 1];
                }
                if (mCurrentPoints[i + 1] < boundBot) {
                    boundBot = mCurrentPoints[i + 1];
                }
                if (mCurrentPoints[i] > boundLeft) {
                    boundLeft = mCurrentPoints[i];
                }
                if (mCurrentPoints[i] < boundRight) {
                    boundRight = mCurrentPoints[i];
                }
            }
            // Add some margins
            boundTop = Math.min(boundTop + 80, mLastFrame.getHeight());
            boundBot = Math.max(boundBot - 80, 0);
            // The same 80-pixel margin is applied on x, clamped to 0 and the previous frame's
            // width: eye x from 200 to 300 gives a range of 120 to 380.
            boundLeft = Math.min(boundLeft + 80, mLastFrame.getWidth());
            boundRight = Math.max(boundRight - 80, 0);

            ElapsedTimer timer = new ElapsedTimer();
            // Bounds go in as smallest y, largest y, smallest x, largest x. mCurrentPoints is
            // handed to the native side as an array, and whatever it holds afterwards becomes both
            // the next mLastPoints and the output.
            JNIStabilization.jniOpticalFlow(mLastPoints, mLastFrame, mCurrentPoints, currFrame, boundBot, boundTop,
                    boundRight, boundLeft, mBlendingFactor);
            timer.logMillis("optical flow is");

            // The current points and frame become the reference for the next call, so the next
            // flow step starts from mCurrentPoints as left by the native call.
            mLastPoints = mCurrentPoints.clone();
            mLastFrame = BitmapUtils.duplicateBitmap(currFrame);
            outPoints = phopPoints.clone();
            // Each eye's 8 floats go back to indices 4 to 11 and 12 to 19, and its second and
            // fourth points (the slots getLeftRightEyePoints filled from inner-eye points) also go
            // to 116 to 119 and 120 to 123; all other landmarks are copied unchanged.
            System.arraycopy(mCurrentPoints, 0, outPoints, 4, 8);
            System.arraycopy(mCurrentPoints, 8, outPoints, 12, 8);
            outPoints[116] = mCurrentPoints[2];
            outPoints[117] = mCurrentPoints[3];
            outPoints[118] = mCurrentPoints[6];
            outPoints[119] = mCurrentPoints[7];
            outPoints[120] = mCurrentPoints[10];
            outPoints[121] = mCurrentPoints[11];
            outPoints[122] = mCurrentPoints[14];
            outPoints[123] = mCurrentPoints[15];
        } else {
            // The reset path returns the input array itself, not a copy, and stores the untracked
            // eye points and this frame as the new reference.
            outPoints = phopPoints;
            mNumFrames = 0;
            mLastPoints = getLeftRightEyePoints(phopPoints);
            mLastFrame = BitmapUtils.duplicateBitmap(currFrame);
            mBlendingFactor = DEFAULT_BLENDING_FACTOR;
        }

        return outPoints;
    }

    /**
     * Returns 16 floats: the left eye's four points, then the right eye's four, where points 1 and
     * 3 of each eye (floats 2,3 and 6,7) are replaced by the first two inner-eye points. Each eye
     * array must hold exactly 8 floats or the precondition check rejects it.
     */
    public float[] getLeftRightEyePoints(float[] photoPoints) {
        float eye_points0[] = VPointsHelper.getEyePoints(photoPoints, true);
        float eye_points1[] = VPointsHelper.getEyePoints(photoPoints, false);
        float insLeft[] = VPointsHelper.getInnerEyePoints(photoPoints, true);
        float insRight[] = VPointsHelper.getInnerEyePoints(photoPoints, false);

        Preconditions.checkArgument(eye_points0.length == 8, "");
        Preconditions.checkArgument(eye_points1.length == 8, "");
        eye_points0[2] = insLeft[0];
        eye_points0[3] = insLeft[1];
        eye_points0[6] = insLeft[2];
        eye_points0[7] = insLeft[3];

        eye_points1[2] = insRight[0];
        eye_points1[3] = insRight[1];
        eye_points1[6] = insRight[2];
        eye_points1[7] = insRight[3];

        float[] leftRightEyePoints = new float[eye_points0.length + eye_points1.length];

        System.arraycopy(eye_points0, 0, leftRightEyePoints, 0, 8);
        System.arraycopy(eye_points1, 0, leftRightEyePoints, 8, 8);
        return leftRightEyePoints;

    }

    /**
     * Writes into photoPoints and returns that same array, so the caller's landmarks change.
     * getFaceAxis fills the centre and two axes that getCoordPoint then uses to offset points in
     * face coordinates.
     */
    public float[] makeEyesSmaller(float[] photoPoints) {
        //
        // Compute centre and axis of the face
        //
        Vector2DC c = new Vector2DC();
        Vector2DC x = new Vector2DC();
        Vector2DC y = new Vector2DC();
        MaskGeneratorUtil.getFaceAxis(photoPoints, c, y, x);

        float lefteye_points[] = VPointsHelper.getEyePoints(photoPoints, true);
        float insLeft[] = VPointsHelper.getInnerEyePoints(photoPoints, true);

        float leftHeight = VPointsHelper.getTrueEyeHeight(lefteye_points);
        float leftWidth = VPointsHelper.getTrueEyeWidth(lefteye_points);

        float righteye_points[] = VPointsHelper.getEyePoints(photoPoints, false);
        float insRight[] = VPointsHelper.getInnerEyePoints(photoPoints, false);
        float rightHeight = VPointsHelper.getTrueEyeHeight(righteye_points);
        float rightWidth = VPointsHelper.getTrueEyeWidth(righteye_points);

        Vector2DC coord;

        // Shrink left eyes
        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(
                lefteye_points[0],
                lefteye_points[1]),
                y, x, 0, 0);
        lefteye_points[0] = coord.x;
        lefteye_points[1] = coord.y;

        // The second left-eye point is offset by a seventh of the eye height along the last
        // coordinate, so a height of 35 gives -5; the first point gets zero offsets and is only
        // mapped through getCoordPoint.
        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(
                lefteye_points[2],
                lefteye_points[3]),
                y, x, 0, -leftHeight / 7);
        lefteye_points[2] = coord.x;
        lefteye_points[3] = coord.y;

        //
        // Shrink right eyes
        //
        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(
                righteye_points[4],
                righteye_points[5]),
                y, x, 0, 0);
        righteye_points[4] = coord.x;
        righteye_points[5] = coord.y;

        // The right eye treats its third point with zero offsets and its second with -rightHeight
        // / 7.
        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(
                righteye_points[2],
                righteye_points[3]),
                y, x, 0, -rightHeight / 7);
        righteye_points[2] = coord.x;
        righteye_points[3] = coord.y;

        //
        // Make Up points again
        //
        System.arraycopy(lefteye_points, 0, photoPoints, 4, 8);
        // Same layout as stabilizeEyes: eyes at 4 to 19, with the second and fourth point of each
        // eye also at 116 to 123.
        System.arraycopy(righteye_points, 0, photoPoints, 12, 8);

        // TODO: Add tags to decide which part of the face to update, instead of this. works for now.
        photoPoints[116] = lefteye_points[2];
        photoPoints[117] = lefteye_points[3];
        photoPoints[118] = lefteye_points[6];
        photoPoints[119] = lefteye_points[7];

        photoPoints[120] = righteye_points[2];
        photoPoints[121] = righteye_points[3];
        photoPoints[122] = righteye_points[6];
        photoPoints[123] = righteye_points[7];

        return photoPoints;
    }

    /**
     * Works on an array in the outer-mouth layout. The centre c is the midpoint of points 3 and 8
     * (floats 6,7 and 16,17), and points 0 and 6 (floats 0,1 and 12,13) weigh the two sides. Both
     * corner offsets from c are scaled by blend before being measured.
     */
    private void adjustLipSidePoints(float[] photoPoints, int idx1, int idx2, float blend) {
        float cx = (photoPoints[6] + photoPoints[16]) / 2;
        float cy = (photoPoints[7] + photoPoints[17]) / 2;
        Vector2DC c = new Vector2DC(cx, cy);

        //
        // Move to centre
        //
        Vector2DC leftv = new Vector2DC(photoPoints[idx1], photoPoints[idx1 + 1]);
        Vector2DC rightv = new Vector2DC(photoPoints[idx2], photoPoints[idx2 + 1]);

        // Translate
        Vector2DC move = new Vector2DC(0, 0);
        move.diff(leftv, c).scale(blend);

        Vector2DC move2 = new Vector2DC(0, 0);
        move2.diff(rightv, c).scale(blend);

        float mag1 = move.length();
        float mag2 = move2.length();
        float mag = Math.max(mag1, mag2);

        move.normalize();
        move2.normalize();

        Vector2DC upleft = new Vector2DC(photoPoints[0], photoPoints[1]);
        Vector2DC upright = new Vector2DC(photoPoints[12], photoPoints[13]);
        float upl_dis = upleft.dis(c);
        float upr_dis = upright.dis(c);
        float avg;
        // Distance sums at or below 0.01 set both ratios to 0 instead of dividing by a near-zero
        // value.
        if (upl_dis + upr_dis > 0.01) {
            avg = upl_dis / (upl_dis + upr_dis);

        } else {
            avg = 0;
        }
        float ora_dis;
        if (upl_dis + upr_dis > 0.01) {
            ora_dis = upr_dis / (upl_dis + upr_dis);
        } else {
            ora_dis = 0;
        }

        // angl runs from 0.4 when point 6 sits on c, through 0 when both side points are equally
        // far, to -0.4 when point 0 sits on c. The first corner keeps its own scaled length, while
        // the second mixes its length with the larger one: angl 0.4, mag2 2 and mag 5 give 0.6*2 +
        // 0.4*5 = 3.2.
        float angl = (1 - ora_dis * 2) * 0.4f;
        move.scale((1 - 0.0f) * mag1 + 0.0f * mag);
        move2.scale((1 - angl) * mag2 + angl * mag);

        //
        // Push it back
        //
        photoPoints[idx1] = c.x + move.x;
        photoPoints[idx1 + 1] = c.y + move.y;

        photoPoints[idx2] = c.x + move2.x;
        photoPoints[idx2 + 1] = c.y + move2.y;
    }

    /**
     * Edits photoPoints in place and returns it: outer mouth points go back to floats 20 to 39,
     * then inner mouth points are read from the updated array and written to 40 to 55. Offsets are
     * fractions of refWidth, the mean of the two eye widths, so the change scales with face size.
     */
    public float[] makeLipsSmaller(float[] photoPoints) {
        /// Compute new origin and axis of the lips
        Vector2DC center = new Vector2DC();
        Vector2DC x_axis = new Vector2DC();
        Vector2DC y_axis = new Vector2DC();

        MaskGeneratorUtil.getLipAxis(photoPoints, center, y_axis, x_axis);

        float[] outerLips = VPointsHelper.getOuterMouthPoints(photoPoints);

        // Reference width from both eyes
        float weightLeft = 0.5f;
        float weightRight = 0.5f;
        float eyeWidth = VPointsHelper.getTrueEyeWidth(VPointsHelper.getEyePoints(photoPoints, true));
        float eyeWidth2 = VPointsHelper.getTrueEyeWidth(VPointsHelper.getEyePoints(photoPoints, false));
        float refWidth = weightLeft * eyeWidth + weightRight * eyeWidth2;

        //
        // Setup max
        //
        // Boundary based limit
        // Points
        Vector2DC maxLeft = new Vector2DC(outerLips[2], outerLips[3]);
        Vector2DC diff = new Vector2DC(maxLeft);

        // Relative to center
        diff.x -= center.x;
        diff.y -= center.y;

        // Diff for y-shifting
        float lipMinimax1 = diff.dot(x_axis);

        // Diff for x-shifting
        float lipMinimax2 = diff.dot(y_axis);

        //
        // Right side
        // Setup  max
        //
        // Boundary based limit
        // Points
        Vector2DC maxRight = new Vector2DC(outerLips[10], outerLips[11]);
        Vector2DC diffy = new Vector2DC(maxRight);

        // Relative to center
        diffy.x -= center.x;
        diffy.y -= center.y;

        // Diff for y-shifting
        float lipMinimax3 = diffy.dot(x_axis);

        // Diff for x-shifting
        float lipMinimax4 = diffy.dot(y_axis);

        //
        // Centre
        //
        // Boundary based limit
        // Points
        Vector2DC midTop = new Vector2DC(outerLips[6], outerLips[7]);

        // Diff for y-shifting
        float midYLimit = new Vector2DC(midTop).sub(center).dot(x_axis);

        Vector2DC coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(center.x, center.y), y_axis, x_axis, -lipMinimax2, -Math.max(lipMinimax1, midYLimit - 0.0f * refWidth / 9));
        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(center.x, center.y), y_axis, x_axis, -lipMinimax4, -Math.max(lipMinimax3, midYLimit - 0.0f * refWidth / 9));

        //
        // Adjust the lip corners
        //
        adjustLipSidePoints(outerLips, 2, 10, 0.9f);
        // adjustLipSidePoints has already rewritten the corners at floats 2,3 and 10,11 of
        // outerLips with blend 0.9.
        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(outerLips[2],
                outerLips[3]), y_axis, x_axis, 0, -refWidth / 16);

        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(outerLips[10],
                outerLips[11]), y_axis, x_axis, 0, -refWidth / 16);

        //
        // Squeeze top together and push the whole lip down
        //
        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(outerLips[4],
                outerLips[5]), y_axis, x_axis, 0, -refWidth / 14);
        // Top points 2, 3 and 4 (floats 4 to 9) store their mapped positions, each offset by
        // refWidth / 14, so a refWidth of 56 gives -4.
        outerLips[4] = coord.x;
        outerLips[5] = coord.y;

        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(outerLips[6],
                outerLips[7]), y_axis, x_axis, 0, -refWidth / 14);
        outerLips[6] = coord.x;
        outerLips[7] = coord.y;

        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(outerLips[8], outerLips[9]), y_axis, x_axis, 0, -refWidth / 14);
        outerLips[8] = coord.x;
        outerLips[9] = coord.y;

        //
        // Push In the bottom outer lips
        //
        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(outerLips[14], outerLips[15]), y_axis, x_axis, 0, -refWidth / 20);
        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(outerLips[16], outerLips[17]), y_axis, x_axis, 0, -refWidth / 11);
        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(outerLips[18], outerLips[19]), y_axis, x_axis, 0, -refWidth / 20);

        //
        // Pull the left and right corners in
        //
        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(outerLips[0],
                outerLips[1]), y_axis, x_axis, 0, -refWidth / 8);
        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(outerLips[12],
                outerLips[13]), y_axis, x_axis, 0, -refWidth / 8);

        /// copy outer lips back
        System.arraycopy(outerLips, 0, photoPoints, 20, 20);

        //
        // Inner lips
        //
        // Pull up mid lip
        //
        float innerLips[] = VPointsHelper.getInnerMouthPoints(photoPoints);
        // Inner points 1 to 3 (floats 2 to 7) move by refWidth / 16; points 5 to 7 (floats 10 to
        // 15) go through getCoordPoint with zero offsets.
        float tempHeightRatio = -refWidth / 16;
        for (int i = 0; i < 3; i++) {
            int idx = 1 + i;
            coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(innerLips[2 * idx],
                    innerLips[2 * idx + 1]), y_axis, x_axis, 0, tempHeightRatio);
            innerLips[2 * idx] = coord.x;
            innerLips[2 * idx + 1] = coord.y;
        }

        //
        // Bottom lips
        //
        for (int i = 0; i < 3; i++) {
            int idx = 5 + i;
            coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(innerLips[2 * idx],
                    innerLips[2 * idx + 1]), y_axis, x_axis, 0, 0);
            innerLips[2 * idx] = coord.x;
            innerLips[2 * idx + 1] = coord.y;
        }

        // Compress the left and right side
        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(innerLips[0],
                innerLips[1]), y_axis, x_axis, 0, -refWidth / 8);
        coord = MaskGeneratorUtil.getCoordPoint(new Vector2DC(innerLips[8],
                innerLips[9]), y_axis, x_axis, 0, -refWidth / 8);

        /// copy inner lips back
        System.arraycopy(innerLips, 0, photoPoints, 40, 16);
        return photoPoints;

    }
}
