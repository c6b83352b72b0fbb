/*
 * Holds the height or join count and the start and end passed in, all fixed by the constructor,
 * for WaveformView to compare when it proposes a selection.
 */
package com.dorveren.ringroid;

/**
 * One peak, or one run of peaks, that WaveformView weighs when it proposes a selection.
 */
public class SelectionPoint {
    private final int mYposition;
    private final double mStartsec;
    private final double mEndsec;

    /**
     * @param position  the peak's pixel, or the run's index (only read by whoever made it)
     * @param yposition the peak's height, or the run's join count
     * @param startsec  the start, in milliseconds
     * @param endsec    the end, in milliseconds
     */
    public SelectionPoint(int position, int yposition, double startsec, double endsec) {
        mYposition = yposition;
        mStartsec = startsec;
        mEndsec = endsec;
    }

    public int getYposition() {
        return mYposition;
    }

    public double getStartsec() {
        return mStartsec;
    }

    public double getEndsec() {
        return mEndsec;
    }
}
