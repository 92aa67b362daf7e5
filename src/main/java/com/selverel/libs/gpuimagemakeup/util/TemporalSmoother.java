/*
 * Low-pass filters a fixed-length int array from frame to frame with an exponential moving
 * average, and keeps each channel from falling more than margin below its first-frame value.
 * smooth is called once per frame. reset makes the next call start again from that frame's input
 * and pick new floors.
 */
package com.selverel.libs.gpuimagemakeup.util;

public class TemporalSmoother
{
    public float alpha;
    private boolean firstFrame;
    private int[] smoothed;
    private int[] floor;
    private int margin;

    /**
     * Temporal Smoothing Filter class for low pass filtering
     */
    public TemporalSmoother(float alpha, int count, int margin)
    {
        this.alpha = alpha;
        smoothed = new int[count];
        floor = new int[count];
        firstFrame = true;
        this.margin = margin;
    }

    /**
     * Returns the same internal array on every call, and the next frame overwrites it. With alpha
     * 0.5, a smoothed value of 10 and an input of 20 give 15. Input longer than count throws.
     */
    public int[] smooth(int[] array)
    {
        if  (firstFrame)
        {
            for (int i = 0; i < array.length; i++)
            {
                smoothed[i] = array[i];
                floor[i] = array[i] - margin;
            }

            firstFrame = false;
        }
        else
        {
            for  (int i = 0; i < array.length; i++)
            {
                smoothed[i] = (int) ((1.0f - alpha) * smoothed[i] + alpha * array[i]);

                if  (smoothed[i] < floor[i])
                {
                    smoothed[i] = floor[i];
                }
            }
        }

        return smoothed;
    }

    public void reset()
    {
        firstFrame = true;
    }
}
