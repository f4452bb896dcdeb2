/*
 * Shows a live camera picture in a TextureView and turns touch gestures into either pan/tilt
 * commands for the bound device or a local pinch-zoom of the picture. One OnTouchListener passes
 * every event to a ScaleGestureDetector and a GestureDetector, then runs a small state machine on
 * touchMode. A one-finger drag is measured only on release and sent through sendPtzCommand. A
 * two-finger gesture sets center and targetScale, which applyTransform turns into the view's
 * Matrix, and moveCenter and applyTransform both clamp so the zoomed window stays inside the view.
 * bind must be called before drags can reach a device, and SurfaceListener hands the texture's
 * Surface to that same device.
 */
package com.velvalia.liveview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.velvalia.VelvaLia;

/**
 * A TextureView whose own touch listener drives both device control and zoom; it registers itself
 * as the GestureDetector listener, but every callback of that interface below returns false or
 * does nothing.
 */
public class TouchedTextureView extends TextureView implements GestureDetector.OnGestureListener {
    private boolean zoomEnabled = false;
    Bitmap bitmap;
    Canvas canvas;
    VelvaLia device;
    Context context;
    GestureDetector gestureDetector;
    private float lastPinchDistance;
    private final float minScale = 1.0f;
    /**
     * Reused for every zoom update; applyTransform rebuilds it with setTranslate and resetView
     * with setScale, and both of those replace the old matrix contents, so no earlier state
     * carries over.
     */
    public Matrix transform = new Matrix();
    ScaleGestureDetector scaleDetector;
    private int activePointer = -1;
    /**
     * True for the 200 ms after a pan/tilt command; while it is set, sendPtzCommand drops new
     * commands.
     */
    boolean lockTouch = false;
    // 0: idle, 1: drag (pan/tilt), 2: zoom, 3: move inside the zoomed view
    private int touchMode = 0;
    /**
     * When false, a drag still returns to touchMode 0 on release but sends nothing.
     */
    public boolean touchEnabled = true;
    /**
     * Origin for drag deltas; in zoom-move it is advanced after each applied step, so deltas there
     * are measured from the last step, not from the first touch.
     */
    PointF lastTouch = new PointF();
    /**
     * scale is the zoom committed when the last pinch ended, and targetScale follows the fingers
     * during a pinch; updateScale always multiplies from scale, so a new pinch is relative to the
     * zoom it starts at.
     */
    float scale = 1.0f;
    float targetScale = 1.0f;
    /**
     * Center of the visible window in unzoomed view pixels; it is (0,0) after resetView and is set
     * to the finger midpoint by the first pinch from 1x.
     */
    PointF center = new PointF(0.0f, 0.0f);
    /**
     * Handles every touch on the view; returning true consumes the event, so the view's own
     * onTouchEvent click handling does not run.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        final int columns = 16;
        final int rows = 5;
        final int threshold = 100;

        public boolean onTouch(View v, MotionEvent event) {
            int tendency_PT_x;
            int tendency_PT_y;

            // Both detectors run before the switch, so PinchListener.onScaleBegin may already have
            // set touchMode to 2 when the case below reads it.
            TouchedTextureView.this.scaleDetector.onTouchEvent(event);
            TouchedTextureView.this.gestureDetector.onTouchEvent(event);

            float deltaX, deltaY, deltaSetp_x, deltaSetp_y;

            // Masking with 255 keeps only the action code (MotionEvent.ACTION_MASK): 0 down, 1 up,
            // 2 move, 5 extra pointer down, 6 non-last pointer up.
            switch (event.getAction() & 255) {
                case 0:
                    // A first finger starts a device drag at 1x, but after a pinch that left the
                    // view zoomed (mode 2) it starts moving the zoomed window instead.
                    if (TouchedTextureView.this.touchMode == 0) {
                        Log.d("jsw-touchtexture", "Drag mode");
                        TouchedTextureView.this.touchMode = 1;
                    } else if (2 == TouchedTextureView.this.touchMode) {
                        Log.d("jsw-touchtexture", "Zoom move mode");
                        TouchedTextureView.this.touchMode = 3;
                    }
                    Log.d("jsw-touchtexture", "Start X=" + event.getX() + " Y=" + event.getY());
                    TouchedTextureView.this.lastTouch.set(event.getX(), event.getY());
                    break;
                case 1:
                    // Drag length in grid cells of one sixteenth of the width and one fifth of the
                    // height, with the cell size integer-divided first. Example: width 1080 and
                    // height 600 give cells of 67 and 120, so a drag from x 500 to x 300 is 200/67
                    // = 2.98 cells and _Step_x becomes 2.
                    deltaSetp_x = (TouchedTextureView.this.lastTouch.x - event
                            .getX()) / (float) (TouchedTextureView.this.getWidth() / 16);
                    deltaSetp_y = (TouchedTextureView.this.lastTouch.y - event
                            .getY()) / (float) (TouchedTextureView.this.getHeight()
                            / 5);
                    int _Step_x = (int) Math.abs(deltaSetp_x);
                    int _Step_y = (int) Math.abs(deltaSetp_y);
                    Log.d("jsw-touchtexture", "setp X:" + deltaSetp_x + " Y:" + deltaSetp_y + " x:" + _Step_x + " y:"
                            + _Step_y);
                    if (TouchedTextureView.this.touchMode == 1) {
                        if (TouchedTextureView.this.touchEnabled) {
                            // With no bound device this path still runs, so the lock and its timer
                            // start even though nothing is sent.
                            if (TouchedTextureView.this.device == null
                                    || TouchedTextureView.this.device.deviceConfig.isPtzSupported()) {
                                deltaX = TouchedTextureView.this.lastTouch.x - event.getX();
                                deltaY = TouchedTextureView.this.lastTouch.y - event
                                        .getY();

                                try {
                                    // Each axis needs more than 100 px of travel; anything shorter
                                    // gives -1, which sendPtzCommand skips. In the example, deltaX
                                    // 200 is positive (the finger moved toward smaller x) and
                                    // picks code 4, while a move toward larger x picks 3; the Y
                                    // axis works the same way with 1 and 2.
                                    if (Math.abs(deltaX) > 100.0f) {
                                        if (deltaX < 0.0f) {
                                            tendency_PT_x = 3;
                                        } else {
                                            tendency_PT_x = 4;
                                        }
                                    } else {
                                        tendency_PT_x = -1;
                                    }
                                    if (Math.abs(deltaY) > 100.0f) {
                                        if (deltaY < 0.0f) {
                                            tendency_PT_y = 1;
                                        } else {
                                            tendency_PT_y = 2;
                                        }
                                    } else {
                                        tendency_PT_y = -1;
                                    }

                                    sendPtzCommand(tendency_PT_x, _Step_x, tendency_PT_y, _Step_y);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                TouchedTextureView.this.touchMode = 0;
                                break;
                            } else {
                                Log.d("jsw-touchtexture", "Wrong device Type");
                                TouchedTextureView.this.touchMode = 0;
                                break;
                            }
                        }
                        // Reached only when touchEnabled is false.
                        TouchedTextureView.this.touchMode = 0;
                        break;
                    } else if (3 == TouchedTextureView.this.touchMode) {
                        // Lifting the finger in zoom-move applies the offset left since the last
                        // applied step and returns to mode 2, so the next single touch moves the
                        // zoomed window again.
                        deltaX = TouchedTextureView.this.lastTouch.x - event.getX();
                        deltaY = TouchedTextureView.this.lastTouch.y - event.getY();
                        TouchedTextureView.this.moveCenter(deltaX, deltaY);
                        Log.d("jsw-touchtexture", "Zoom Move New Center x=" + TouchedTextureView.this.center.x +
                                " y= " + TouchedTextureView.this.center.y);
                        TouchedTextureView.this.applyTransform();
                        TouchedTextureView.this.touchMode = 2;
                        Log.d("jsw-touchtexture", "Finish zoom move");
                        break;
                    }
                    break;
                case 2:
                    // A device drag does nothing while moving; only the release sends a command.
                    if (TouchedTextureView.this.touchMode == 1) {
                        break;
                    } else if (2 == TouchedTextureView.this.touchMode) {
                        // Live pinch: targetScale follows the fingers and the matrix is rebuilt on
                        // each move.
                        TouchedTextureView.this.updateScale(event, TouchedTextureView.this.lastPinchDistance);
                        TouchedTextureView.this.applyTransform();
                        break;
                    } else {
                        if (3 == TouchedTextureView.this.touchMode) {
                            // Zoom-move reacts only once the finger has travelled more than a
                            // thirtieth of the width or height, e.g. 36 px on a 1080 px wide view;
                            // smaller movements leave the window where it is.
                            deltaSetp_x = TouchedTextureView.this.getWidth() / 30.0f;
                            deltaSetp_y = TouchedTextureView.this.getHeight() / 30.0f;
                            deltaX = TouchedTextureView.this.lastTouch.x - event.getX();
                            deltaY = TouchedTextureView.this.lastTouch.y - event.getY();
                            if (Math.abs(deltaX) > deltaSetp_x || Math.abs(deltaY) > deltaSetp_y) {
                                TouchedTextureView.this.moveCenter(deltaX, deltaY);
                                // Resetting the origin after each applied step makes the next
                                // delta relative to this point.
                                TouchedTextureView.this.lastTouch.set(event.getX(), event.getY());
                                Log.d("jsw-touchtexture", "Zoom Move New Center x=" + TouchedTextureView.this.center
                                        .x + " y= " + TouchedTextureView.this.center.y);
                                TouchedTextureView.this.applyTransform();
                                break;
                            }
                        }
                    }
                    break;
                case 5:
                    Log.d("jsw-touchtexture", "Motion Pointer downP");
                    // A second finger always switches to zoom mode, even from a drag, so that drag
                    // sends no command on release.
                    TouchedTextureView.this.touchMode = 2;
                    TouchedTextureView.this.lastTouch.set(event.getX(), event.getY());
                    PointF mid = new PointF(0.0f, 0.0f);
                    TouchedTextureView.this.midpoint(mid, event);
                    // From 1x the zoom centers on the finger midpoint; when already zoomed, the
                    // midpoint's offset from the view center is passed to moveCenter, which
                    // divides it by scale and clamps the result.
                    if (TouchedTextureView.this.scale == 1.0f) {
                        TouchedTextureView.this.center.set(mid.x, mid.y);
                    } else {
                        Log.d("jsw-touchtexture", "Old Center x=" + TouchedTextureView.this.center.x + " y= " +
                                TouchedTextureView.this.center.y);
                        Log.d("jsw-touchtexture", "MidPoint x=" + mid.x + " y= " + mid.y);
                        Log.d("jsw-touchtexture", "Width=" + TouchedTextureView.this.getWidth() + " Height= " + TouchedTextureView
                                .this.getHeight());
                        TouchedTextureView.this.moveCenter(mid.x - ((float) (TouchedTextureView.this.getWidth() / 2)),
                                mid.y - ((float) (TouchedTextureView.this.getHeight() / 2)));
                    }
                    Log.d("jsw-touchtexture", "New Center x=" + TouchedTextureView.this.center.x + " y= " +
                            TouchedTextureView.this.center.y);
                    // Baseline distance that updateScale compares against for the rest of this
                    // pinch.
                    TouchedTextureView.this.lastPinchDistance = TouchedTextureView.this.pinchDistance(event);
                    TouchedTextureView.this.applyTransform();
                    break;
                case 6:
                    Log.d("jsw-touchtexture", "Mointion Pointer up");
                    // Releasing one of two fingers commits the pinch: above 1x the zoom is kept
                    // and the mode stays 2, otherwise the view goes back to 1x and mode 0.
                    if (2 == TouchedTextureView.this.touchMode) {
                        TouchedTextureView.this.updateScale(event, TouchedTextureView.this.lastPinchDistance);
                        if (TouchedTextureView.this.targetScale > 1.0f) {
                            TouchedTextureView.this.scale = TouchedTextureView.this.targetScale;
                        } else {
                            TouchedTextureView.this.touchMode = 0;
                            TouchedTextureView.this.resetView();
                        }
                        TouchedTextureView.this.applyTransform();
                        break;
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Creates both detectors before installing the listener, since the listener calls both on
     * every event.
     */
    public TouchedTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        this.context = context;
        this.scaleDetector = new ScaleGestureDetector(context, new PinchListener());
        this.gestureDetector = new GestureDetector(this);
        setLongClickable(true);
        setOnTouchListener(this.touchListener);
    }

    // Sends the pan/tilt steps and ignores further commands for 200 ms.
    private void sendPtzCommand(final int cmdX, final int stepX, final int cmdY, final int stepY) {
        if (this.lockTouch) {
            Log.e("lock PT", "PT is lock");
            return;
        }
        this.lockTouch = true;
        if (this.device != null) {
            // decodeReady is held true for the lock window and cleared again by the timer.
            this.device.decodeReady = true;
            // -1 marks an axis with no movement, so a diagonal drag can send two channel commands
            // and a short one sends none.
            if (cmdX != -1) {
                this.device.sendChannelControl(cmdX, stepX);
            }
            if (cmdY != -1) {
                this.device.sendChannelControl(cmdY, stepY);
            }
        }
        // With the interval equal to the total time, onTick has no work; onFinish clears the lock
        // and decodeReady. The lock is cleared whether or not a device is still bound.
        new CountDownTimer(200, 200) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                TouchedTextureView.this.lockTouch = false;
                if (TouchedTextureView.this.device != null) {
                    Log.e("lock PT", "PT is unlock");
                    TouchedTextureView.this.device.decodeReady = false;
                }
            }
        }.start();
    }

    /**
     * Re-installs the touch listener that unbind removes and sets the device used by drags and by
     * SurfaceListener.
     */
    public void bind(VelvaLia device, int pointer) {
        setOnTouchListener(this.touchListener);
        this.device = device;
        this.activePointer = pointer;
    }

    /**
     * Detaches touch handling at once; the device and drawing fields are cleared only when a
     * device was bound.
     */
    public void unbind() {
        setOnTouchListener(null);
        if (this.device != null) {
            this.activePointer = -1;
            this.device = null;
            this.canvas = null;
            this.bitmap = null;
        }
    }

    /**
     * Moves the center by a screen-pixel offset divided by scale, so a finger movement matches the
     * picture under it, then clamps so the visible window of width/scale by height/scale stays
     * inside the view. Example: width 1000 at scale 2 shows 500 px, so center.x is kept within
     * 250..750.
     */
    private void moveCenter(float moveX, float moveY) {
        float newCenterX = this.center.x + (moveX / this.scale);
        float newCenterY = this.center.y + (moveY / this.scale);
        float virtualWidth = (((float) getWidth()) / this.scale) / 2.0f;
        float virtualHeight = (((float) getHeight()) / this.scale) / 2.0f;
        if (newCenterX - virtualWidth < 0.0f) {
            newCenterX = virtualWidth;
        }
        if (((float) getWidth()) < newCenterX + virtualWidth) {
            newCenterX = ((float) getWidth()) - virtualWidth;
        }
        if (newCenterY - virtualHeight < 0.0f) {
            newCenterY = virtualHeight;
        }
        if (((float) getHeight()) < newCenterY + virtualHeight) {
            newCenterY = ((float) getHeight()) - virtualHeight;
        }
        this.center.set(newCenterX, newCenterY);
    }

    /**
     * Translates the window's top-left corner to the origin and then scales by targetScale, so
     * that window fills the view. Example: width 1000, targetScale 2 and center.x 600 give a
     * half-window of 250 and beginX 350, showing 350..850. The corner is clamped again here
     * because targetScale can differ from the scale that moveCenter clamped with.
     */
    private void applyTransform() {
        // At or below 1x nothing is applied; resetView is what restores the identity matrix.
        if (this.targetScale <= 1.0f) {
            return;
        }
        float virtualWidth = ((((float) getWidth()) / this.targetScale) / 2.0f);
        float virtualHeight = (((float) getHeight()) / this.targetScale) / 2.0f;
        float beginX = this.center.x - virtualWidth;
        float beginY = this.center.y - virtualHeight;
        if (beginX < 0.0f) {
            beginX = 0.0f;
        } else if (((virtualWidth * 2.0f) + beginX) > ((float) getWidth())) {
            beginX = ((float) getWidth()) - (virtualWidth * 2.0f);
        }
        if (beginY < 0.0f) {
            beginY = 0.0f;
        } else if (beginY + (2.0f * virtualHeight) > ((float) getHeight())) {
            beginY = ((float) getHeight()) - (2.0f * virtualHeight);
        }
        Log.d("jsw-touchtexture", "Begin Point x = " + beginX + " y=" + beginY);
        this.transform.setTranslate(beginX * -1.0f, beginY * -1.0f);
        this.transform.postScale(this.targetScale, this.targetScale);
        setTransform(this.transform);
    }

    /**
     * Sets targetScale from the ratio of the current finger distance to the pinch's starting
     * distance, ignores any result within 10% of the previous targetScale and never goes below 1.
     * Example: scale 1, start 200 px, now 300 px gives 1.5; a later 310 px gives 1.55, only 3%
     * above 1.5, so 1.5 stays. With fewer than two pointers nothing changes.
     */
    private void updateScale(MotionEvent event, float lastXPinchDistance) {
        if (event.getPointerCount() >= 2) {
            float newPinchDistance = pinchDistance(event);
            float oldScale = this.targetScale;
            this.targetScale = this.scale * (newPinchDistance / lastXPinchDistance);
            if (this.targetScale / oldScale < 1.1d && this.targetScale / oldScale > 0.9d) {
                this.targetScale = oldScale;
            }
            if (this.targetScale < 1.0f) {
                this.targetScale = 1.0f;
            }
            Log.d("jsw-touchtexture", "newScale =" + this.targetScale);
        }
    }

    /**
     * Returns to 1x and clears center; after this, applyTransform does nothing until a pinch
     * raises targetScale above 1.
     */
    public void resetView() {
        Log.d("jsw-touchtexture", "Reset View");
        this.scale = 1.0f;
        this.targetScale = this.scale;
        this.center.set(0.0f, 0.0f);
        this.transform.setScale(1.0f, 1.0f);
        this.transform.postTranslate(0.0f, 0.0f);
        setTransform(this.transform);
    }

    /**
     * Euclidean distance between pointers 0 and 1; it is only reached with at least two pointers
     * down.
     */
    private float pinchDistance(MotionEvent event) {
        return (float) Math.sqrt((double) (((event
                .getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1))) + ((event
                .getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1)))));
    }

    private void midpoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2.0f, (event.getY(0) + event.getY(1)) / 2.0f);
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
                           float arg3) {
        return false;
    }

    @Override
    @SuppressLint("ShowToast")
    public void onLongPress(MotionEvent arg0) {
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
                            float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Passes the texture's Surface to whichever device is bound to the owner when each callback
     * fires; if the texture becomes available with no device bound, that is only logged and no
     * Surface is handed over.
     */
    public static class SurfaceListener implements SurfaceTextureListener {
        /**
         * Logging of each callback stays off unless this is set after construction.
         */
        public boolean debug = false;
        public String tag = SurfaceListener.class.getSimpleName();
        private TouchedTextureView owner;

        public SurfaceListener(TouchedTextureView owner) {
            if (this.debug) {
                Log.d(this.tag, "TouchedSurfaceTextureListener(): " + owner);
            }
            this.owner = owner;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (this.debug) {
                Log.d(this.tag, "onSurfaceTextureAvailable(): " + width + "x" + height + " @ " + surface);
            }
            if (this.owner.device == null) {
                Log.w(this.tag, "Lost P2PDev target!");
                return;
            }
            this.owner.device.setSurface(new Surface(surface));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            if (this.debug) {
                Log.d(this.tag, "onSurfaceTextureSizeChanged(): " + width + "x" + height + " @ " + surface);
            }
            if (this.owner.device == null) {
                Log.w(this.tag, "Lost P2PDev target!");
                return;
            }
            // The old Surface is cleared before a new one wrapping the same texture is set, and
            // the zoom is reset because center and scale are in the old size's pixels.
            this.owner.device.setSurface((Surface) null);
            this.owner.device.setSurface(new Surface(surface));
            this.owner.resetView();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (this.debug) {
                Log.d(this.tag, "onSurfaceTextureDestroyed(): " + surface);
            }
            // Returning false leaves releasing the SurfaceTexture to the app instead of the
            // TextureView.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            if (this.debug) {
                Log.d(this.tag, "onSurfaceTextureUpdated(): " + surface);
            }
        }
    }

    /**
     * Only the begin callback changes state: it forces zoom mode as soon as the detector
     * recognizes a pinch, while the zoom amount itself comes from pinchDistance in the touch
     * listener.
     */
    private class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private PinchListener() {
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            TouchedTextureView.this.touchMode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }
    }
}
