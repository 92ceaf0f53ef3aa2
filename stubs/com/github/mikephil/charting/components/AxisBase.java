/*
 * Stand-in for the MPAndroidChart library, which no package registry serves. It is not the
 * library: it keeps what the app sets and draws each data set as a plain line.
 */
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    protected int mTextColor;
    protected boolean mDrawGridLines;
    protected boolean mGranularityEnabled;
    protected int mLabelCount;
    protected boolean mForceLabels;
    /** NaN until set: the range then follows the data. */
    protected float mAxisMinimum = Float.NaN;
    protected float mAxisMaximum = Float.NaN;

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }
}
