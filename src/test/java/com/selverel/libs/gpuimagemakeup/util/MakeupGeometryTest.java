/*
 * Robolectric tests with native graphics that check the makeup geometry helpers: warp region boxes
 * and the jaw flags' hysteresis, quad edge length and alignment, colour sampling from bitmaps,
 * quarter-turn coordinate rotation and mesh vertex copies. The static ear quads feed both the
 * warp-region test and the quad test, and no test writes into them. Every other input, bitmaps
 * included, is built inside the test that uses it.
 */
package com.selverel.libs.gpuimagemakeup.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.selverel.MFELiveMakeup.Utils.Grid3D;
import com.selverel.libs.gpuimagemakeup.coords.CoordinateRotator;
import com.selverel.libs.gpuimagemakeup.util.warp.WarpRegionSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.co.cyberagent.android.gpuimage.util.Rotation;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeupGeometryTest
{
    /**
     * Each quad is four x, y points of a 20 by 20 square; their centres are (20, 20) and (80, 20),
     * 60 apart.
     */
    static final float[] RIGHT_EAR = {10, 10, 10, 30, 30, 10, 30, 30};
    static final float[] LEFT_EAR = {70, 10, 70, 30, 90, 10, 90, 30};

    @Test
    public void warpRegionsAreBoxesAroundTheQuadsAndJawFlagsHaveHysteresis()
    {
        // Only entries 6 and 7 of the model are set, to the point (50, 60); every other entry
        // stays zero.
        float[] faceModel = new float[14];
        faceModel[6] = 50;
        faceModel[7] = 60;
        float[] eye = {0, 0, 20, 40};
        WarpRegionSet set = new WarpRegionSet();

        set.apply(faceModel, RIGHT_EAR, LEFT_EAR, eye, eye, new float[18], new float[]{0, -0.5f, 0});
        // Around the first quad's centre (20, 20): 0.05 of the nose distance (40) above,
        // half of it below, the quad's width (20) plus a 5% nudge to each side.
        assertArrayEquals(new float[]{-1, 40, -1, 18, 39, 40, 39, 18}, set.eyeRegion.regionA, 1e-4f);
        // Turned far to one side: 0.5 * 5 + 0.15 on that side, the other side not ready.
        assertEquals(2.65f, set.jawRegion.rightScale, 1e-5f);
        assertFalse(set.jawRegion.leftReady);

        // A turn of -0.45 gives 0.45 * 5 + 0.15 = 2.4 on the near side, which sits inside the band
        // where the flag keeps its last value.
        set.apply(faceModel, RIGHT_EAR, LEFT_EAR, eye, eye, new float[18], new float[]{0, -0.45f, 0});
        assertFalse(set.jawRegion.leftReady); // 2.4 lies between the thresholds: unchanged
        // With no turn the value crosses the other threshold, so only now does leftReady switch
        // on.
        set.apply(faceModel, RIGHT_EAR, LEFT_EAR, eye, eye, new float[18], new float[]{0, 0, 0});
        assertTrue(set.jawRegion.leftReady);
    }

    @Test
    public void quadGeometry()
    {
        // The expected 2 is the distance from the first point (0, 0) to the third (2, 2), sqrt 8 ≈
        // 2.83 cut to a whole number.
        assertEquals(2f, QuadGeometry.edgeLength(new float[]{0, 0, 9, 9, 2, 2, 9, 9}), 0); // sqrt 8, truncated
        // An array shorter than the eight values of four points is rejected.
        assertThrows(IllegalArgumentException.class, () -> QuadGeometry.edgeLength(new float[6]));

        Vector2D center = new Vector2D();
        Vector2D x = new Vector2D();
        Vector2D y = new Vector2D();
        QuadGeometry.alignQuads(RIGHT_EAR, LEFT_EAR, center, x, y);
        // Centre between the two quads; x from the second quad's third point (90, 10) towards it.
        assertEquals(50f, center.x, 1e-5f);
        assertEquals(20f, center.y, 1e-5f);
        // From (90, 10) to the centre (50, 20) is (-40, 10), so its length, about 41.23,
        // normalises the expected x axis.
        float length = (float) Math.hypot(40, 10);
        assertEquals(-40 / length, x.x, 1e-5f);
        assertEquals(10 / length, x.y, 1e-5f);
        // y is x turned a quarter: (x.y, -x.x).
        assertEquals(x.y, y.x, 1e-5f);
        assertEquals(-x.x, y.y, 1e-5f);
        // The result (3, 2) is (5, 5) moved back 2 along x = (1, 0) and 3 along y = (0, 1).
        Vector2D p = QuadGeometry.offsetPoint(new Vector2D(5, 5), new Vector2D(1, 0), new Vector2D(0, 1), 2, 3);
        assertEquals(3f, p.x, 0);
        assertEquals(2f, p.y, 0);
    }

    @Test
    public void blushIsSampledOnTheSideFacingTheCameraOrTheBrighterOne()
    {
        // The left half of the 100 by 50 face is (200, 100, 50) and the right half is (20, 40,
        // 60).
        Bitmap face = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.rgb(20, 40, 60));
        new Canvas(face).drawRect(0, 0, 50, 50, paint(Color.rgb(200, 100, 50)));
        com.selverel.geometry.Vector2D leftEye = new com.selverel.geometry.Vector2D(25, 25);
        com.selverel.geometry.Vector2D rightEye = new com.selverel.geometry.Vector2D(75, 25);

        float[] color = new float[3];
        // With no turn, the sample comes from the 10 by 10 box around leftEye, which lies wholly
        // in the left half.
        new BlushSampler().sampleBlushColor(face, null, new float[]{0, 0}, color, leftEye, rightEye, 10, 10);
        assertArrayEquals(new float[]{200, 100, 50}, color, 0);
        // Turned by -0.5, the sample comes from the box around rightEye in the right half.
        new BlushSampler().sampleBlushColor(face, null, new float[]{0, -0.5f}, color, leftEye, rightEye, 10, 10);
        assertArrayEquals(new float[]{20, 40, 60}, color, 0);

        // A box past the edge samples nothing.
        float[] untouched = new float[3];
        // An eye at x = 2 puts a 10 wide box past the left edge, so the colour array is left at
        // zero.
        new BlushSampler().sampleBlushColor(face, null, new float[]{0, 0}, untouched,
                new com.selverel.geometry.Vector2D(2, 25), rightEye, 10, 10);
        assertArrayEquals(new float[3], untouched, 0);
    }

    @Test
    public void maskedColorAveragesTheRingBetweenTheContours()
    {
        // The red background fills the ring between the contours; the blue square fills exactly
        // the inner contour.
        Bitmap lips = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        lips.eraseColor(Color.RED);
        new Canvas(lips).drawRect(15, 15, 25, 25, paint(Color.BLUE));
        float[] outer = {10, 10, 30, 10, 30, 30, 10, 30};
        float[] inner = {15, 15, 25, 15, 25, 25, 15, 25};
        BlushSampler sampler = new BlushSampler();

        float[] color = new float[3];
        float[] boxColor = new float[3];
        // The ring holds only red pixels. The outer box has 300 red and 100 blue of 400, so 255 *
        // 0.75 = 191.25 rounds to 191 and 255 * 0.25 = 63.75 rounds to 64.
        sampler.sampleMaskedColor(lips, outer, inner, color, boxColor);
        assertArrayEquals(new float[]{255, 0, 0}, color, 0);
        // The whole box: 300 red pixels, 100 blue.
        assertArrayEquals(new float[]{191, 0, 64}, boxColor, 0);

        // Later samples keep 30% of the colour before.
        lips.eraseColor(Color.rgb(55, 100, 0));
        sampler.sampleMaskedColor(lips, outer, inner, color, boxColor);
        // 0.3 * 255 + 0.7 * 55 = 115 for red and 0.3 * 0 + 0.7 * 100 = 70 for green.
        assertArrayEquals(new float[]{115, 70, 0}, color, 1e-3f);
    }

    @Test
    public void coordinatesTurnAQuarterOnlyAndLeaveTheInputAlone()
    {
        float[] quad = {0, 0, 1, 0, 0, 1, 1, 1};
        // A quarter turn maps (x, y) to (1 - y, x) on the unit square; for example (0, 1) goes to
        // (0, 0).
        assertArrayEquals(new float[]{1, 0, 1, 1, 0, 0, 0, 1}, CoordinateRotator.rotateCoordinates(Rotation.ROTATION_90, quad), 0);
        float[] same = CoordinateRotator.rotateCoordinates(Rotation.NORMAL, quad);
        // NORMAL returns its own array, so writing into it leaves quad unchanged.
        same[0] = 5;
        assertEquals(0f, quad[0], 0);
        // Only NORMAL and the quarter turn are accepted; a half turn throws.
        assertThrows(RuntimeException.class, () -> CoordinateRotator.rotateCoordinates(Rotation.ROTATION_180, quad));
    }

    @Test
    public void meshCopiesHoldTheMeshesPoints()
    {
        // duplicate returns nine entries that are the mesh's own vertex objects, as assertSame
        // shows, not new ones.
        WarpMesh mesh = new WarpMesh(0.5f);
        Object[] vertices = mesh.duplicate();
        assertEquals(9, vertices.length);
        assertSame(mesh.vertices[4], vertices[4]);

        // Grid3D built with the same 0.5 gives the same result through getVertexData.
        Grid3D grid = new Grid3D(0.5f);
        Object[] points = grid.getVertexData();
        assertEquals(9, points.length);
        assertSame(grid.imagePoints[4], points[4]);
    }

    static Paint paint(int color)
    {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }
}
