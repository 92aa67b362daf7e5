/*
 * Smooths successive int arrays by exponential averaging, with each element floored at its first
 * seen value minus clampDifference; resetFilter makes the next call reseed both the values and the
 * floors.
 */
package com.selverel.MFELiveMakeup.Utils;

public class LowPassFilter {
    public float c;
    private int[] lastValue;
    private int[] clampValue;
    private boolean first;
    private int clampDifference;
    
    public LowPassFilter(float coefficient, int array_size, int clampDifference){
        this.c = coefficient;
        lastValue = new int[array_size];
        clampValue = new int[array_size];
        first = true;
        this.clampDifference = clampDifference;
    }
    
    public int[] getNewValue(int[] newValue){
        if(first){
            for(int i = 0; i < newValue.length; i++){
                lastValue[i] = newValue[i];
                clampValue[i] = newValue[i] - clampDifference;
            }
            first = false;
        }else{
            for(int i = 0; i < newValue.length; i++) {
                // With c 0.5, last 100 and new 50 this gives 75; with clampDifference 20 seeded
                // from 100, the floor of 80 lifts it to 80. The same array is returned on every
                // call.
                lastValue[i] = (int) ( (1.f - c) * lastValue[i] + c * newValue[i]);
                if(lastValue[i] < clampValue[i]){
                    lastValue[i] = clampValue[i];
                }
            }
        }

        return lastValue;
    }
    
    public void resetFilter(){
        first = true;
    }
    
}
