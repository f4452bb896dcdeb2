/*
 * Paints a full-surface splash image with a version string near its bottom-right corner each time
 * the surface gets a size. The constructor registers the view as its own holder callback.
 * surfaceChanged loads the splash resource through loadBitmap, stretches it over the surface and
 * draws the text, so setVersion has to be called before the surface is first sized.
 */
package com.velvalia.liveview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.vallenor.security.gcm.R;

import java.io.IOException;
import java.io.InputStream;

public class ViewSplash extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder holder = null;
	private Context context;
	private int width = 1, height = 1;
	private String version;

	public ViewSplash(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.holder = getHolder();
        this.holder.addCallback(this);
    }
	
	@Override
    public void surfaceCreated(SurfaceHolder holder) {
    }
	 
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	this.width = width;
    	this.height = height;
        // Text is white at alpha 100 of 255 and size 20, drawn 80 px in from the right edge and 20
        // px up from the bottom.
        TextPaint textPaint = new TextPaint();
        Typeface tf = Typeface.defaultFromStyle(android.graphics.Typeface.NORMAL);
        textPaint.setTypeface(tf);
        textPaint.setTextSize(20);
        textPaint.setAntiAlias(true);
        textPaint.setARGB(100, 255, 255, 255);
        Bitmap background = loadBitmap(this.context, R.drawable.screen);
        Rect bmpSize = new Rect(0, 0, this.width, this.height);
        Canvas canvas = this.holder.lockCanvas(null);
        // lockCanvas returns null when the surface cannot be drawn; then nothing is drawn or
        // posted.
        if ( canvas != null ){
			canvas.drawBitmap(background, null, bmpSize, new Paint());
			canvas.drawText(version, this.width-80, this.height-20, textPaint);
			this.holder.unlockCanvasAndPost(canvas);
	    }
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
 
    /**
     * Decodes a raw resource stream and closes it even if decoding throws; the result is null when
     * the data cannot be decoded.
     */
    public static Bitmap loadBitmap(Context context, int resId) {
        Bitmap bitmap = null;
        InputStream is = context.getResources().openRawResource(resId);
        try {
            bitmap = BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        return bitmap;
    }
 
    public void setVersion(String ver) {
    	version = ver;
    }
}
