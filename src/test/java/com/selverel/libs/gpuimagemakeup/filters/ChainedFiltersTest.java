/*
 * Checks the order of HueTintFourFilter's passes by overriding applySlotUniforms to record each
 * slot number as it is drawn. The two setEnabled flags pick which pairs of slots run. Each draw
 * goes through onDraw with a full-screen quad.
 */
package com.selverel.libs.gpuimagemakeup.filters;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChainedFiltersTest
{
    final List<Integer> drawn = new ArrayList<>();

    @Test
    public void enabledPassesDrawFirstFlagFirstEachWithItsOwnUniforms()
    {
        // Records each slot whose uniforms are applied, which shows both which passes run and
        // their order.
        HueTintFourFilter tint = new HueTintFourFilter() {
            @Override
            protected void applySlotUniforms(int slot)
            {
                drawn.add(slot);
            }
        };
        // The filter is initialised and given an output size before the first draw.
        tint.ifNeedInit();
        tint.onOutputSizeChanged(64, 48);

        // Both flags on give slots 2, 0, 3, 1. With the first flag off only 3 and 1 remain, so the
        // first flag controls 2 and 0, and they are drawn first.
        tint.setEnabled(true, true);
        draw(tint);
        assertEquals(Arrays.asList(2, 0, 3, 1), drawn);

        drawn.clear();
        tint.setEnabled(false, true);
        draw(tint);
        assertEquals(Arrays.asList(3, 1), drawn);

        // None enabled: one pass-through draw, no pass uniforms.
        drawn.clear();
        tint.setEnabled(false, false);
        draw(tint);
        assertEquals(Arrays.asList(), drawn);
    }

    static void draw(HueTintFourFilter filter)
    {
        // Four vertices of two floats each take 32 bytes; flip() rewinds the buffer so onDraw
        // reads it from the start. The same buffer serves as both position and texture
        // coordinates.
        float[] quad = {-1, -1, 1, -1, -1, 1, 1, 1};
        FloatBuffer buffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(quad).flip();
        filter.onDraw(1, buffer, buffer, false);
    }
}
