/*
 * Holds one public, mutable blur scale set by the constructor.
 */
package com.selverel.MFELiveMakeup.Models.MaskParams;

public class FoundationMaskParams {
    public float _blurScale;
    public FoundationMaskParams(float blurScale) {
        _blurScale = blurScale;
    }
}
