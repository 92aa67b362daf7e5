package com.selverel.MFELiveMakeup.Utils;

import java.util.ArrayList;

/**
 * Smooths a flat array of x,y pairs frame by frame, blending each new frame toward the previous
 * output by a weight that grows with recent motion.
 */
public class MovingAverageStabilization {

    /**
     * At most 5 past inputs are kept, so velocity is estimated over at most 4 frame-to-frame
     * steps.
     */
    private final static int HIST_SIZE = 5;

    private ArrayList<float[]> history;
    private float[] prevFiltered;

    public MovingAverageStabilization() {
        // Constructor acts as a place to assign starting values
        history = new ArrayList<float[]>();
        prevFiltered = null;
    }

    /**
     * The first call returns its input as is and stores it as the previous output. Later calls
     * assume the same array length as earlier ones; a shorter previous array throws, and a
     * trailing odd value stays 0.
     */
    public float[] filter(float[] currentFiltered) {
        float[] result = null;

        // Sanity Check for usable first point
        if(prevFiltered == null) {
            prevFiltered = currentFiltered;
            result = prevFiltered;
        } else {
            int sizePhotoPoints = currentFiltered.length;
            float[] tempPoint = currentFiltered.clone();

            //
            // History
            //
            history.add(currentFiltered.clone());

            //
            // Fixed size
            //
            if (history.size() > HIST_SIZE) {
                // Dropping the oldest entry keeps a sliding window; history holds clones, so later
                // changes to the caller's array do not reach it.
                history.remove(0);
            }

            //
            // Calculate the average velocity of points
            //
            float[] vel = new float[sizePhotoPoints];
            // The i+1 bound skips a trailing unpaired value instead of reading past the end.
            for (int i = 0; i < sizePhotoPoints && i+1 < sizePhotoPoints; i+=2) {
                //
                // Sanity Check for sufficient history points
                //
                if(history.size() > 1) {

                    //
                    // Sum velocity x and y
                    //
                    float[] vSum = new float[2];

                    //
                    // Loop history to build vSum
                    //
                    for(int counter=0; counter < history.size() - 1; counter++) {
                        vSum[0] += (history.get(counter + 1)[i] - history.get(counter)[i]);
                        vSum[1] += (history.get(counter + 1)[i+1] - history.get(counter)[i+1]);
                    }

                    //
                    // Prepare estimated velocity
                    //
                    vel[i] = (1.0f / history.size()) * vSum[0];
                    // The sum of steps is divided by the entry count, not the step count, so with
                    // 5 entries a steady drift of 2 per frame gives 8/5 = 1.6.
                    vel[i + 1] = (1.0f / history.size()) * vSum[1];
                }
                //
                // Insufficient history
                //
                else {
                    //
                    // No v, so just passthrough
                    //
                    vel[i] = 0;
                    vel[i + 1] = 0;
                }
            }

            //
            // Weight Filter
            //
            float[] filtered = new float[sizePhotoPoints];
            // History holds at least this frame, so on the second call it has 2 entries and
            // blending already starts.
            for (int i=0; i<sizePhotoPoints && i + 1 < sizePhotoPoints; i+=2) {
                //
                // Sanity Check about history
                //
                if(history.size() > 1) {
                    float[] old = {prevFiltered[i], prevFiltered[i+1]};
                    float[] current = {tempPoint[i], tempPoint[i+1]};

                    float[] result1 = new float[2];

                    int agg = 0;
                    // Every point sees the same weight, built from the velocities of all points
                    // added together.
                    for(int j = 0; j < vel.length && j+1 < vel.length; j+=2 ) {
                        //
                        // Sum up the estimated velocity
                        //
                        result1[0] += vel[j];
                        result1[1] += vel[j+1];

                        //
                        // Aggregate processed velocity points
                        //
                        agg++;
                    }

                    //
                    // Measure the average velocity of points.
                    //
                    double vmag = (agg > 0) ? (Math.sqrt(Math.pow(result1[0], 2) + Math.pow(result1[1], 2)) / agg) : 0;

                    // Normalized vmag to a value between 0.1 and 1
                    double p = Math.max(Math.min(vmag * (1.0 / 1.2) ,1.0), 0.1);

                    // Polynomial of degree 2 to reduce influence of smaller points
                    double y = Math.pow(p,2);

                    //
                    // Blend current and old by the velocity based weight
                    //
                    filtered[i] = current[0] * (float)(y) + old[0] * (1.0f - (float)(y));
                    // The weight y = p squared, where p is vmag/1.2 clamped to [0.1, 1]. At rest y
                    // = 0.01, so 99% of the old position is kept; at vmag 0.6, p = 0.5 and y =
                    // 0.25; at vmag 1.2 or more the current point passes through.
                    filtered[i+1] = current[1] * (float)(y) + old[1] * (1.0f - (float)(y));

                }
                //
                // History is not sufficient, so use only the current
                //
                else {
                    filtered[i] = currentFiltered[i];
                    filtered[i+1] = currentFiltered[i+1];
                }
            }

            //
            // Current filter
            //
            prevFiltered = filtered;

            // The returned array is also stored as the previous output, so a caller that modifies
            // it changes the next blend.
            result = filtered;
        }
        return result;
    }

}
