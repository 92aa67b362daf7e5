/*
 * Checks that getRotatedTextureArray takes points given in the upright quad's frame into the frame
 * of a quad turned 90 degrees and mirrored horizontally. The four corners must land on that quad's
 * corners, and a point inside must move with the same mapping.
 */
package com.selverel.MFELiveMakeup.Utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

@RunWith(RobolectricTestRunner.class)
public class TextureRotationUtilAddonTest
{
    @Test
    public void perspectiveTransformMapsTheQuadOntoTheRotatedQuad()
    {
        // The four corners of the upright texture quad, then a point inside it.
        float[] normal = TextureRotationUtil.getRotation(Rotation.NORMAL, false, false);
        // Ten floats: the eight corner values, then one extra point. This shows the input may be
        // longer than a quad.
        float[] in = new float[10];
        System.arraycopy(normal, 0, in, 0, 8);
        in[8] = 0.25f;
        in[9] = 0.5f;

        // The first three arguments give the frame the points are in; the last three give the
        // frame they are moved to.
        float[] out = TextureRotationUtilAddon.getRotatedTextureArray(in, Rotation.NORMAL, false, false, Rotation.ROTATION_90, true, false);

        // Corners land on the rotated, mirrored quad; inside, (x, y) goes to (1 - y, 1 - x).
        float[] expected = new float[10];
        System.arraycopy(TextureRotationUtil.getRotation(Rotation.ROTATION_90, true, false), 0, expected, 0, 8);
        // Worked: (0.25, 0.5) goes to (1 - 0.5, 1 - 0.25), which is (0.5, 0.75).
        expected[8] = 0.5f;
        expected[9] = 0.75f;
        assertArrayEquals(expected, out, 1e-5f);
    }
}
