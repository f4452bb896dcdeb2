/*
 * Draws a ring-shaped progress indicator: a full background circle, then a progress-coloured arc
 * whose sweep is progress divided by maxProgress times 360 degrees, with optional text in the
 * middle. Setters only store state. setProgress and setProgressNotInUiThread also ask for a
 * redraw, while the colour and visibility setters take effect on the next draw.
 */
package com.lorsatec.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {


    private int maxProgress =100;
	private int progress =0;
	private int progressColor=Color.BLACK;
	private int backgroundColor=Color.LTGRAY;
    private boolean percentageVisible = false;
	/**
	 * Reused on every draw, so onDraw sets each paint property it needs again before each use.
	 */
	RectF rectF=new RectF();
	Paint paint = new Paint();
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    // override onDraw
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width=getWidth();
        int height=getHeight();

        // Uses the smaller side so the ring stays circular; the square is anchored at the top-left
        // corner, not centred.
        if(width!=height){
           int min= Math.min(width, height);
            width=min;
            height=min;
        }

        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        canvas.drawColor(Color.TRANSPARENT);
        paint.setStrokeWidth(6);
        paint.setStyle(Paint.Style.STROKE);
        // Insets the oval by half the 6-pixel stroke so the stroke is not clipped at the view
        // edges.
        int shift=3;
        rectF.left=shift;
        rectF.top=shift;
        rectF.right=width-shift;
        rectF.bottom=height-shift;
        canvas.drawArc(rectF, -90,360, false, paint);
        paint.setColor(progressColor);
        // -90 degrees starts at twelve o'clock and the sweep runs clockwise; for example, progress
        // 25 of 100 gives 90 degrees, a quarter ring.
        canvas.drawArc(rectF, -90, ((float)progress/(float)maxProgress)*360, false, paint);
        paint.setStrokeWidth(1);
        String percent="";
        if(percentageVisible){
             // Shows the raw progress value with a percent sign, which is a true percentage only
             // when maxProgress is 100; when hidden, the empty string draws nothing.
             percent=progress+"%";
        }

        int txtSize = height/4;
        paint.setTextSize(txtSize);
        int strWidth=(int)paint.measureText(percent, 0, percent.length());

        paint.setStyle(Paint.Style.FILL);

        int left=width/2-strWidth/2;
        // This is the text baseline, half a text height below the centre; for example, a side of
        // 200 gives text size 50 and a baseline at 125.
        int top=height/2+txtSize/2;
        canvas.drawText(percent, left, top, paint);
    }

    public void setColor(int color){
        progressColor=color;
    }
    public void setbackgroundColor(int color){
    	backgroundColor=color;
    }

    public void setPercentageVisibled(boolean percentageVisible){
        this.percentageVisible = percentageVisible;
    }
    public int getMaxProgress() {
		return maxProgress;
	}
	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
        invalidate();
	}
	public void setProgressNotInUiThread(int progress){
		this.progress = progress;
        // postInvalidate queues the redraw, so this can be called from a thread other than the UI
        // thread, unlike setProgress.
        this.postInvalidate();
	}

}
