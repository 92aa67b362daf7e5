/*
 * Checks, under Robolectric, that the filter group FilterChain builds runs its initial filter and
 * then each makeup effect's filter in order, the same way on every frame, and gives back every
 * framebuffer it borrows from the shared FramebufferPool. Recorder filters log each draw into the
 * shared draws list: the texture id they were given, which input slots and output their
 * framebuffer handler holds, and whether they draw to the screen. effect() wraps one filter as a
 * makeup effect that ignores its procedure. The test empties the pool, then inits, sizes and draws
 * the group three times before checking the log and the pool.
 */
package jp.co.cyberagent.android.gpuimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selverel.MFELiveMakeup.Effects.BaseMakeupEffect;
import com.selverel.MFELiveMakeup.FilterChain;
import com.selverel.MFELiveMakeup.Filters.GPUImageFoundation;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;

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
    /**
     * Grows by three entries a frame (initial, first, second), so the third frame's entries sit at
     * indices 6 to 8.
     */
    private final List<String> draws = new ArrayList<>();

    /** Notes, as it draws, the texture it is given and what the graph handed it. */
    private class Recorder extends GPUImageFoundation
    {
        private final String name;

        Recorder(String name)
        {
            this.name = name;
        }

        @Override
        public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, boolean toScreen)
        {
            // An input slot holding -1 counts as unset, so "front" and "blur" appear only when
            // slots 0 and 2 are bound.
            draws.add(name + ":" + textureId + (mFBOHandler.getInputTextureId(0) != -1 ? " front" : "")
                    + (mFBOHandler.getInputTextureId(2) != -1 ? " blur" : "") + (mFBOHandler.hasOutput() ? " back" : "")
                    + (toScreen ? " screen" : ""));
            super.onDraw(textureId, cubeBuffer, textureBuffer, toScreen);
        }
    }

    private static BaseMakeupEffect effect(GPUImageFilter filter)
    {
        return new BaseMakeupEffect()
        {
            {
                // Instance initializer: the given filter becomes the effect's only filter.
                mFilters.add(filter);
            }

            @Override
            public void setProcedure(MFEMakeupProcedure procedure)
            {
            }
        };
    }

    @Test
    public void filterChainDrawsEachMakeupFilterOverThePreviousOneAndHandsEveryFramebufferBack()
    {
        FramebufferPool pool = FramebufferPool.getInstance();
        // Emptying the pool first means the counts checked below come only from this chain.
        pool.releaseAll();

        // FilterChain's graph: each makeup filter reads the composite so far (a front copy) on
        // slot 0 and the blurred input on slot 2, and draws into the previous back buffer.
        FilterChain chain = new FilterChain(Arrays.asList(effect(new Recorder("first")), effect(new Recorder("second"))), new Recorder("initial"));
        GPUImageFilterGroup group = chain.getFilterGroup();
        group.ifNeedInit();
        group.onOutputSizeChanged(90, 160);
        FloatBuffer quad = FloatBuffer.wrap(new float[8]);
        for (int frame = 0; frame < 3; frame++) {
            group.onDraw(7, quad, quad);
        }

        // Only the initial filter, fed by no other, reads the camera texture; a front copy, not a
        // makeup filter, draws to the screen.
        assertEquals(Arrays.asList("initial:7", "first:-1 front blur back", "second:-1 front blur back"), draws.subList(0, 3));
        // The third frame must log exactly what the first did.
        assertEquals(draws.subList(0, 3), draws.subList(6, 9));
        // No framebuffer may stay checked out once a frame ends.
        assertTrue(pool.activeFramebuffers.isEmpty());
        int framebuffers = pool.cachedFramebuffers.size();
        group.onDraw(7, quad, quad);
        // A fourth frame adds no cached framebuffer, so frames reuse the pool's buffers instead of
        // allocating new ones.
        assertEquals(framebuffers, pool.cachedFramebuffers.size());
    }
}
