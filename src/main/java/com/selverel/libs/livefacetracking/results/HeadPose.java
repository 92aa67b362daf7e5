/*
 * Holds three rotation angles, taken as radians and indexed X, Y, Z, and reads them as pitch, yaw
 * and roll in radians or degrees. Every accessor ends in angleOf, which returns 0 when the array
 * is null or not three long. Because of that, a zero angle and a missing pose look the same unless
 * isValid is checked. Accessors without a unit use defaultUnit, which is RADIANS.
 */
package com.selverel.libs.livefacetracking.results;

public class HeadPose
{
    public static final AngleUnit defaultUnit;
    public float[] angles;

    static {
        defaultUnit = AngleUnit.RADIANS;
    }

    public HeadPose(final float[] angles) {
        this.angles = angles;
    }

    public HeadPose copy() {
        return new HeadPose((this.angles != null) ? ((float[])this.angles.clone()) : null);
    }

    /**
     * 57.295776 is 180/π; for example, 0.5 rad becomes about 28.648 degrees.
     */
    private static float toDegrees(final float n) {
        return 57.295776f * n;
    }

    private float angleOf(final Axis axis, final AngleUnit angleUnit) {
        float n;
        if (this.isValid()) {
            switch (angleUnit) {
                case RADIANS: {
                    n = this.angles[axis.index];
                    break;
                }
                case DEGREES: {
                    n = toDegrees(this.angles[axis.index]);
                    break;
                }
                // Only reachable if AngleUnit gains a value; it returns the raw radians.
                default: {
                    n = this.angles[axis.index];
                    break;
                }
            }
        }
        else {
            n = 0.0f;
        }
        return n;
    }

    public boolean isValid() {
        // Exactly three values are required, since angleOf indexes 0 to 2.
        return this.angles != null && this.angles.length == 3;
    }

    public float pitch() {
        return this.pitch(HeadPose.defaultUnit);
    }

    public float pitch(final AngleUnit angleUnit) {
        return this.pitchAngle(angleUnit);
    }

    public float pitchAngle(final AngleUnit angleUnit) {
        // Pitch reads index 0 (X), yaw index 1 (Y) and roll index 2 (Z).
        return this.angleOf(Axis.ROT_X, angleUnit);
    }

    public float roll() {
        return this.roll(HeadPose.defaultUnit);
    }

    public float roll(final AngleUnit angleUnit) {
        return this.rollAngle(angleUnit);
    }

    /**
     * The roll and yaw overloads without a unit, and rollDefault, all resolve to the same
     * defaultUnit call.
     */
    public float rollAngle() {
        return this.rollAngle(HeadPose.defaultUnit);
    }

    public float rollAngle(final AngleUnit angleUnit) {
        return this.angleOf(Axis.ROT_Z, angleUnit);
    }

    public float rollDefault() {
        return this.rollAngle(HeadPose.defaultUnit);
    }

    public float yaw() {
        return this.yaw(HeadPose.defaultUnit);
    }

    public float yaw(final AngleUnit angleUnit) {
        return this.yawAngle(angleUnit);
    }

    public float yawAngle() {
        return this.yawAngle(HeadPose.defaultUnit);
    }

    public float yawAngle(final AngleUnit angleUnit) {
        return this.angleOf(Axis.ROT_Y, angleUnit);
    }

    public enum AngleUnit
    {
        RADIANS,
        DEGREES;
    }

    /**
     * Maps each rotation axis to its position in the angles array.
     */
    private enum Axis
    {
        ROT_X(0),
        ROT_Y(1),
        ROT_Z(2);

        public final int index;

        private Axis(final int index) {
            this.index = index;
        }
    }
}
