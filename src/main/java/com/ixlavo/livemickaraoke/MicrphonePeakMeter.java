/*
 * View that fills a green bar from its left edge across value times its width.
 */
package com.ixlavo.livemickaraoke;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal level bar of the microphone's peak, from 0 (empty) to 1 (full width).
 */
public class MicrphonePeakMeter extends View {
    public final Paint paint = new Paint();
    public float value = 0;

    public MicrphonePeakMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
    }

    public void setValue(float value) {
        // Clamping keeps the bar inside the view: 1.4 becomes 1 and -0.2 becomes 0; invalidate
        // then schedules a redraw.
        this.value = Math.max(0, Math.min(1, value));
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A value of 0.5 on a 400 px wide view fills 200 px.
        canvas.drawRect(0, 0, getWidth() * value, getHeight(), paint);
    }
}
