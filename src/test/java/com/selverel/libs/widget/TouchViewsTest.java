/*
 * Checks touch handling in DotView and ScrollZoomView by dispatching hand-built MotionEvents and
 * comparing the resulting points and matrix with values worked out by hand. The drag and event
 * helpers are also used by LibraryWidgetsTest.
 */
package com.selverel.libs.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.cyzone.maquilladorvirtual.MainActivity;
import com.selverel.geometry.Vector2D;
import com.selverel.geometry.Vector2D2;
import com.selverel.libs.widget.dotview.DotSpline;
import com.selverel.libs.widget.dotview.DotView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchViewsTest
{
    final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void dotsDragWithTheFingerOverAZoomedImage()
    {
        DotView view = new DotView(activity);
        // One closed curve of three dots at (10, 10), (50, 10) and (30, 40) in picture
        // coordinates.
        view.curves.add(new DotSpline(new Vector2D[] {new Vector2D(10, 10), new Vector2D(50, 10), new Vector2D(30, 40)}, 0, 3, true));
        Matrix zoom = new Matrix();
        zoom.setScale(2, 2);
        // With a 2× zoom a screen point is twice its picture point.
        view.setInnerTransformMatrix(zoom);

        // screen (100,20) is the dot (50,10); the drag counts from where the finger starts moving
        drag(view, 100, 20, 102, 20, 122, 60);
        // Screen (20, 20) is dot (10, 10); the 20-pixel move from (22, 20) to (22, 40) is 10 in
        // the picture, ending at (10, 20). The third dot is never touched.
        drag(view, 20, 20, 22, 20, 22, 40);

        Vector2D2[] dots = view.curves.get(0).points;
        assertPoint(10, 20, dots[0]);
        assertPoint(60, 30, dots[1]);
        assertPoint(30, 40, dots[2]);
    }

    @Test
    public void twoFingersZoomAboutTheirCentreAndPan()
    {
        ScrollZoomView view = new ScrollZoomView(activity);
        view.setContentSize(400, 400);
        view.layout(0, 0, 400, 400);
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        // The second finger's index is packed into the action with ACTION_POINTER_INDEX_SHIFT.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        // The fingers go from 100 apart to 200 apart, a zoom of 2, while their midpoint moves from
        // (150, 100) to (150, 110).
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 50, 110, 250, 110));

        Matrix m = new Matrix();
        view.copyMatrixTo(m);
        float[] points = {150, 100, 200, 100};
        // The old midpoint maps to the new one, and (200, 100), 50 from it, lands 100 from it at
        // (250, 110).
        m.mapPoints(points);
        assertArrayEquals(new float[] {150, 110, 250, 110}, points, 0.01f);
        assertEquals(2, view.getZoom(), 0.001);
    }

    static void drag(View view, float... xy)
    {
        // With a single pair this is a tap: a down and an up at the same point.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, xy[0], xy[1]));
        for (int i = 2; i < xy.length; i += 2)
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]));
    }

    static MotionEvent event(int action, float... xy)
    {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Pointer ids run 0..n-1, event times are 0, precision is 1 and every other field is zero.
        return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static void assertPoint(double x, double y, Vector2D2 p)
    {
        assertEquals(x, p.x, 0.01);
        assertEquals(y, p.y, 0.01);
    }
}
