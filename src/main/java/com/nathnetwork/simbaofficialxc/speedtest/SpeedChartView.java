/*
 * A small line chart of the values fed to it, scaled so that the largest fills the view's height.
 */
package com.nathnetwork.simbaofficialxc.speedtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Live chart of ping or speed samples.
 */
public class SpeedChartView extends View {
    public final List<Double> values = new ArrayList<Double>();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SpeedChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        paint.setStrokeWidth(4);
    }

    public void addValue(double value) {
        values.add(value);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = values.size();
        if (n < 2) return;
        double max = 0;
        for (double v : values) max = Math.max(max, v);
        if (max <= 0) max = 1;
        float dx = (float) getWidth() / (n - 1);
        int h = getHeight();
        for (int i = 1; i < n; i++) {
            canvas.drawLine((i - 1) * dx, (float) (h - values.get(i - 1) / max * h),
                    i * dx, (float) (h - values.get(i) / max * h), paint);
        }
    }
}
