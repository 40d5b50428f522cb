/*
 * A round countdown view: setPhase stores the remaining fraction from 0 to 1 and requests a
 * redraw, and onDraw fills a pie wedge of that fraction ending at the top of a fixed 32dp circle,
 * then outlines the full circle.
 */
package com.fenvovo.authenticatorplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CountdownIndicator extends View {

    public boolean animating = false;

    /**
     * The fraction of the full circle to draw, from 0 to 1.
     */
    private double phase;

    private final RectF arcBounds;
    private final Paint strokePaint;
    private final Paint fillPaint;

    public CountdownIndicator(Context context) {
        this(context, null);
    }

    public CountdownIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        // The 1px inset keeps the outline inside the 32dp square.
        this.arcBounds = new RectF(1, 1, width - 1, height - 1);
        int color = getResources().getColor(R.color.colorCountdown);


        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Width 0 draws a one-pixel hairline at any scale.
        strokePaint.setStrokeWidth(0);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(color);


        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(strokePaint.getColor());

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Angles run clockwise from three o'clock, so 270 is the top. With phase 0.25, sweep is 90
        // and start is 180, giving the wedge from nine o'clock to twelve; phase 1 gives sweep 360
        // from -90, a full disc.
        float sweep = (float) (phase * 360.0);
        float start = 270 - sweep;
        if (start < 360) {
            canvas.drawArc(arcBounds, start, sweep, true, fillPaint);
        } else {
            canvas.drawOval(arcBounds, fillPaint);
        }
        canvas.drawOval(arcBounds, strokePaint);
    }

    /**
     * Set the phase of the countdown animation to {@code phase}, 0 meaning no
     * time left and 1 meaning full time left.
     */
    public void setPhase(double phase) {
        // Out-of-range values are ignored; the previous phase stays and no redraw is requested.
        if (phase < 0 || phase > 1) {
            return;
        }
        this.phase = phase;
        invalidate();
    }
}
