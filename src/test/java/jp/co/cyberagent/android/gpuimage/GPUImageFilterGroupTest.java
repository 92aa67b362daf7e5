package jp.co.cyberagent.android.gpuimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selverel.MFELiveMakeup.Filters.GPUImageFoundation;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPUImageFilterGroupTest
{
    private final List<String> draws = new ArrayList<>();

    private class Recorder extends GPUImageFilter
    {
        private final String name;

        Recorder(String name)
        {
            this.name = name;
        }

        @Override
        public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, boolean toScreen)
        {
            draws.add(name + ":" + textureId + (toScreen ? ":screen" : ""));
            super.onDraw(textureId, cubeBuffer, textureBuffer, toScreen);
        }
    }

    @Test
    public void pingPongGraphDrawsInOrderAndHandsEveryFramebufferBack()
    {
        FramebufferPool pool = FramebufferPool.getInstance();
        pool.releaseAll();

        // FilterChain's layout for one effect: the makeup filter draws into the back buffer while
        // reading the front one, takes the blurred input on slot 2, and a new front copies it.
        GPUImageFilter back = new Recorder("back");
        GPUImageFilter front = new Recorder("front");
        GPUImageGaussianBlurFilter blur = new GPUImageGaussianBlurFilter(4f);
        GPUImageFoundation makeup = new GPUImageFoundation();
        GPUImageFilter nextFront = new Recorder("nextFront");
        GPUImageFilter capture = new Recorder("capture");
        back.addTarget(front, 0);
        back.addTarget(makeup, -1);
        front.addTarget(makeup, 0);
        blur.addTarget(makeup, 2);
        makeup.addTarget(nextFront, 0);
        front.addTarget(nextFront, -1);
        makeup.setNextFilter(nextFront);

        GPUImageFilterGroup group = new GPUImageFilterGroup();
        for (GPUImageFilter filter : Arrays.asList(back, front, blur, makeup, nextFront, capture)) {
            group.addFilter(filter);
        }
        group.ifNeedInit();
        group.onOutputSizeChanged(90, 160);
        FloatBuffer quad = FloatBuffer.wrap(new float[8]);
        for (int frame = 0; frame < 3; frame++) {
            group.onDraw(7, quad, quad);
        }

        // Filters no other feeds read the camera texture; the last fed one draws to the screen.
        assertEquals(Arrays.asList("back:7", "front:-1", "nextFront:-1:screen", "capture:7"), draws.subList(0, 4));
        // Back, front and the two blur passes: four framebuffers, made once and returned each frame.
        assertTrue(pool.activeFramebuffers.isEmpty());
        assertEquals(4, pool.cachedFramebuffers.size());
    }
}
