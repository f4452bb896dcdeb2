/*
 * Draws a ring indicator: a full gray circle with a red arc on top, both stroked inside a square
 * centered in the view. The arc starts at the top and sweeps clockwise by the current angle in
 * degrees. setAngle only stores the value, so callers such as AngleAnimation must trigger a redraw
 * themselves. onSizeChanged computes the drawing bounds, and setStrokeWidth rebuilds them from the
 * last known size.
 */
package com.lorsatec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**Class created to draw round indicator.
 */

public class CircleView extends View {

    private int strokeWidth = 40;
    private Paint redPaint = new Paint(),grayPaint;
    private RectF rectF;
    /**
     * Sweep of the red arc in degrees; 360 closes the ring, and it starts at 280.
     */
    private float angle;
    private int viewHeight,viewWidth;


    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        redPaint.setAntiAlias(true);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(strokeWidth);
        redPaint.setColor(Color.RED);

        grayPaint=new Paint();
        grayPaint.setAntiAlias(true);
        grayPaint.setStyle(Paint.Style.STROKE);
        grayPaint.setStrokeWidth(strokeWidth);
        grayPaint.setColor(Color.GRAY);

        angle=280;
    }

    @Override
    protected void onSizeChanged(int w, int h, int old_w, int old_h) {
        int radius = Math.min(w, h) / 2;
        int padding = strokeWidth / 2;
        // Centers a square of side 2*radius and insets it by half the stroke so the stroke stays
        // inside the view; for a 200x100 view with stroke 40, the box runs from 70,20 to 130,80.
        rectF = new RectF((w-radius*2)/2 + padding,
                (h-radius*2)/2 + padding,
                (w-radius*2)/2 + radius*2 - padding,
                (h-radius*2)/2 + radius*2 - padding);
        viewWidth=w;
        viewHeight=h;
        super.onSizeChanged(w, h, old_w, old_h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw background circle
        canvas.drawArc(rectF, 270, 360, false, grayPaint);
        // Draw foreground arc from the top
        canvas.drawArc(rectF, 270, angle, false, redPaint);
    }


    public float getAngle(){
        return angle;
    }
    public void setAngle(float a)
    {
        angle=a;
    }
    //Setter method to set the bar thickness
    public void setStrokeWidth(int width)
    {
        strokeWidth=width;

        // Uses the size saved by onSizeChanged, which is 0 by 0 before the first layout; nothing
        // here requests a redraw.
        int radius = Math.min(viewWidth, viewHeight) / 2;
        int padding = strokeWidth / 2;
        rectF = new RectF((viewWidth-radius*2)/2 + padding,
                (viewHeight-radius*2)/2 + padding,
                (viewWidth-radius*2)/2 + radius*2 - padding,
                (viewHeight-radius*2)/2 + radius*2 - padding);

        grayPaint.setStrokeWidth(strokeWidth);
        redPaint.setStrokeWidth(strokeWidth);
    }

    //Set foreground color
    public void setColor(int color)
    {
        redPaint.setColor(color);
    }
    //Set background color
    @Override
    public void setBackgroundColor(int color)
    {
        // Recolors only the gray ring; super is not called, so the view's own background is
        // unchanged.
        grayPaint.setColor(color);
    }

}
