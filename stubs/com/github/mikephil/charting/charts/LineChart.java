/*
 * Stand-in for the MPAndroidChart library, which no package registry serves. It is not the
 * library: it keeps what the app sets and draws each data set as a plain line.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/**
 * Draws each data set as a polyline across the view, x from 0 to the x axis maximum (or the last
 * entry), y within its axis's range (or its own values' range where the axis has none). No axes,
 * labels, legend, touch or animation.
 */
public class LineChart extends View {
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData mData;
    /**
     * These settings are only stored and nothing reads them; in MPAndroidChart they control
     * gestures, highlighting and the grid background.
     */
    private boolean mTouchEnabled;
    private float mDragDecelerationFrictionCoef;
    private boolean mDragEnabled;
    private boolean mScaleEnabled;
    private boolean mDrawGridBackground;
    private boolean mHighlightPerDragEnabled;
    private boolean mPinchZoom;

    public LineChart(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = coef;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    /**
     * No animation: the lines show at once.
     */
    public void animateX(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        for (LineDataSet set : mData.getDataSets()) {
            List<Entry> entries = set.getEntries();
            // A set with one entry draws nothing here, whereas MPAndroidChart still draws a circle
            // for it by default.
            if (entries.size() < 2) {
                continue;
            }
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
            float minY = axis.getAxisMinimum();
            float maxY = axis.getAxisMaximum();
            // The stub spans exactly the lowest and highest y, without the 10% space above and
            // below that MPAndroidChart adds by default.
            if (Float.isNaN(minY) || Float.isNaN(maxY)) {
                minY = Float.MAX_VALUE;
                maxY = -Float.MAX_VALUE;
                for (Entry e : entries) {
                    minY = Math.min(minY, e.getY());
                    maxY = Math.max(maxY, e.getY());
                }
            }
            float maxX = Float.isNaN(mXAxis.getAxisMaximum()) ? entries.get(entries.size() - 1).getX() : mXAxis.getAxisMaximum();
            float spanX = maxX > 0 ? maxX : 1;
            float spanY = maxY > minY ? maxY - minY : 1;
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                float x = entries.get(i).getX() / spanX * getWidth();
                float y = getHeight() - (entries.get(i).getY() - minY) / spanY * getHeight();
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            canvas.drawPath(path, mPaint);
        }
    }
}
