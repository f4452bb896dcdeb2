/*
 * Displays frames delivered through the snapshot callback and turns touches into pan, pinch-zoom
 * and pan/tilt commands. onSnapshot wraps each bitmap in a Message, and frameHandler copies it
 * into a backing bitmap on the handler's thread, making a new backing bitmap when the frame size
 * changes. onMeasure fits the image into the view and records the centring offsets that fitToView
 * and clampToMinScale reuse. The touch listener feeds both gesture detectors and updates matrix
 * for drags and pinches. On a plain single-finger release it sends one command per axis through
 * sendPtAction, which blocks further commands for 200 ms; attachCamera must run before any command
 * can go out.
 */
package com.velvalia.liveview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.vallenor.security.gcm.ActivityLiveView;
import com.vallenor.security.gcm.ActivityMain;
import com.velvalia.MediaCallback;
import com.velvalia.VelvaLia;

public class TouchedView extends ImageView implements
		GestureDetector.OnGestureListener, MediaCallback {
	private final int scrollSteps = 8;
	private final int maxPtDelay = 1500;	// ms
	private final int dragThreshold = 100;	// pixels
	private final int idleMode = 0;

	/**
	 * Created on the first frame at that frame's size; frameHandler draws every frame into it
	 * through canvas, and isOutOfBounds and the scale helpers read its size.
	 */
	Bitmap bitmap;	// backend pixmap
	Canvas canvas;
	/**
	 * Most recent frame received; while it is null the touch listener ignores every touch.
	 */
	private Bitmap lastFrame = null;
	Context context;

	VelvaLia camera;
	/**
	 * -1 means no camera is attached; attachCamera sets it and detachCamera resets it.
	 */
	private int channel = -1;

	GestureDetector gestureDetector;

	// image size
	float imageWidth, imageHeight;
	float viewWidth, viewHeight;
	float contentWidth, contentHeight;

	/**
	 * matrix is the transform shown on screen; tempMatrix holds a candidate drag position that is
	 * copied into matrix only when isOutOfBounds returns false.
	 */
	public Matrix matrix = new Matrix(), tempMatrix = new Matrix();
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	private int touchMode = NONE;
	private Matrix startMatrix = new Matrix();
	float[] matrixValues;
	/**
	 * offsetX and offsetY are the centring margins computed in onMeasure and reused when snapping
	 * back to the fit scale.
	 */
	float offsetX, offsetY, overflowX, overflowY;
	/**
	 * Scale at which the whole bitmap fits the view; recomputed on each ACTION_DOWN and on pointer
	 * release.
	 */
	float minScale;

	// for translate
	PointF downPoint = new PointF();

	// for zoom
	float minZoom = 1.0f, maxZoom = 3.0f;
	float zoomRatio = 1.0f;

	// for pinch
	PointF pivot = new PointF();
	/**
	 * Finger spacing when the second pointer went down; each pinch move scales by the current
	 * spacing divided by this value.
	 */
	private float initialPinchDistance;
	ScaleGestureDetector scaleDetector;
	public boolean enabled = true;
	/**
	 * True for 200 ms after a command is sent; sendPtAction drops any command issued in that
	 * window.
	 */
	boolean ptLocked = false; 
	/**
	 * Cleared by any pinch, or by a drag that pans a zoomed image, so that the release ending that
	 * gesture is not treated as a pan/tilt swipe.
	 */
	private boolean transformAllowed = true;

	/**
	 * Records the bitmap size so that onMeasure and frameHandler can compare later frames against
	 * it; bm must not be null.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		imageWidth = bm.getWidth();
		imageHeight = bm.getHeight();
	}

	/**
	 * Matrix scale type makes the ImageView draw through matrix, and the view is made clickable
	 * and long-clickable so that it keeps receiving touch sequences.
	 */
	public TouchedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setClickable(true);
		this.context = context;

		// scale gesture detector
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

		matrix.setTranslate(1f, 1f);
		matrixValues = new float[9];
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);

		// gesture detector
		gestureDetector = new GestureDetector(this);
		setLongClickable(true);
		setOnTouchListener(touchListener);
	}

	// for scale gesture
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * Switches to ZOOM as soon as the detector recognises a pinch; the scaling itself is done
		 * in the touch listener from pointer spacing, so onScale only returns true to keep the
		 * gesture going.
		 */
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			touchMode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			return true;
		}
	}

	public void setMaxZoom(float mx) {
		maxZoom = mx;
	}

	/**
	 * Registers this view as a listener, after which frames arrive through onSnapshot.
	 */
	public void attachCamera(VelvaLia cameraView, int channel) {
		cameraView.addAvListener(this);
		this.camera = cameraView;
		this.channel = channel;
	}

	/**
	 * Clearing canvas and bitmap makes the first frame after a later attach take the first-frame
	 * path and allocate a fresh backing bitmap.
	 */
	public void detachCamera() {
		if (camera != null) {
			camera.removeAvListener(this);
			camera = null;
			channel = -1;
			canvas = null;
			bitmap = null;
		}
	}

	/**
	 * Created during construction, so messages are handled on the thread that created the view,
	 * and bitmap and canvas are only touched there.
	 */
	private Handler frameHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			Bitmap frame = (Bitmap) bundle.getParcelable("image");
			lastFrame = frame;
			// First frame: allocate a backing bitmap with the frame's size and config and make it
			// the displayed image.
			if (canvas == null && bitmap == null) {	// first time
				bitmap = Bitmap.createBitmap(frame.getWidth(),
						frame.getHeight(), frame.getConfig());
				canvas = new Canvas(bitmap);

				setImageBitmap(bitmap);
			} else if (imageWidth != frame.getWidth() && imageHeight != frame.getHeight()) {
				// handle resolution change
				bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), frame.getConfig());
				canvas = new Canvas(bitmap);
				try {
					setImageBitmap(bitmap);
				} catch (Exception e) {
					Log.e("TouchedView", "handler, setImageBitmap exception:"+e.toString());
				}
			}
			// Each frame is copied into the backing bitmap rather than shown directly, so the
			// displayed bitmap object stays the same from frame to frame.
			canvas.drawBitmap(frame, 0, 0, new Paint());
			invalidate();
		}
	};

	@Override
	public void onSnapshot(Bitmap bmp, Object user) {
		// The frame travels in a Bundle so that drawing happens on frameHandler's thread and not
		// on the thread delivering snapshots.
		Message msg = new Message();
		Bundle bd = new Bundle();
		bd.putParcelable("image", bmp);
		msg.setData(bd);
		frameHandler.sendMessage(msg);
	}

	// needed to implement MediaCallback
	@Override
	public void onAudioData(int arg0, Object arg1, int arg2, int arg3) {
	}

	@Override
	public void onVideoData(int arg0, Object arg1, int arg2, int arg3) {
	}

	// this function is to get last frame bitmap
	public synchronized Bitmap getLastFrame() {
		// Null until the first frame arrives.
		return lastFrame;
	}

	/**
	 * These gesture callbacks do nothing and return false; all touch handling is done in
	 * touchListener.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@SuppressLint("ShowToast")
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Sends up to two channel controls, one per axis, and skips any axis whose action is -1.
	 * ptLocked is set here and cleared by the timer, so only one call per 200 ms gets through, and
	 * camera.decodeReady is held true for the same window.
	 */
	private void sendPtAction(int xAction, int xStep, int yAction, int yStep) {
		Log.d("TouchedView", "sendIOCtrl_PTAction, cmdX:" + xAction + " step:" + xStep + " cmdY:"
				+ yAction + " step:" + yStep);
		if (ptLocked) {
			Log.e("lock PT", "PT is lock");
			return;
		}
		ptLocked = true;
		if (camera != null) {
			camera.decodeReady = true;
			if (xAction != -1)
				camera.sendChannelControl(xAction, xStep);
			if (yAction != -1)
				camera.sendChannelControl(yAction, yStep);
		}

		// unlock after 200ms
		new CountDownTimer(200, 200) {
			@Override
			public void onTick(long millisUntilFinished) {

			}
			@Override
			public void onFinish() {
				if (camera != null) {
					Log.e("lock PT", "PT is unlock");
					ptLocked = false;
					camera.decodeReady = false;
				}
			}
		}.start();
	}

	/**
	 * Tracks one gesture per touch sequence: ACTION_DOWN starts a drag, a second pointer switches
	 * to pinch, and ACTION_UP decides whether the sequence counts as a pan/tilt swipe.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		// The view is split into 16 columns and 5 rows; the step sent with each command is the
		// number of whole cells the finger travelled on that axis.
		final int gridColumns = 16; // for PT operation
		final int gridRows = 5;
		// Minimum travel in pixels on an axis before a command is sent for that axis.
		final int swipeThreshold = 100;

		float downX, downY;
		float upX, upY;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (lastFrame == null) {
				return false;
			}
			// Both detectors see every event before the switch, so onScaleBegin may already have
			// set ZOOM.
			scaleDetector.onTouchEvent(event);
			gestureDetector.onTouchEvent(event);
			matrix.getValues(matrixValues);

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchMode = DRAG;
				computeMinScale();
				downPoint.set(event.getX(), event.getY());
				// startMatrix is the reference for the whole gesture; each move rebuilds matrix
				// from it instead of adding up deltas.
				startMatrix.set(matrix);
				pivot.set(event.getX(), event.getY());
				downPoint.set(pivot);
				downX = event.getX();
				downY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				touchMode = ZOOM;
				// Once a second finger is down, this sequence can no longer end in a pan/tilt
				// command.
				transformAllowed = false;
				downPoint.set(event.getX(), event.getY());
				startMatrix.set(matrix);
				initialPinchDistance = pointerSpacing(event);
				computeMidpoint(pivot, event);
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchMode == DRAG) {
					// When ActivityMain.showTips is false, dragging never pans the image, and the
					// release can still send a command.
					if (!ActivityMain.showTips) {
						transformAllowed = true;
						break;
					}
					// At the fit scale there is nothing to pan, so the drag is kept as a possible
					// swipe.
					if (isAtMinScale()) {
						transformAllowed = true;		// allow transform after fit-in
						break;
					}
					transformAllowed = false;			// prevent transform immediately
					tempMatrix.set(startMatrix);
					// Translation is measured from the down point: down at (100,200) and a move to
					// (160,180) shifts the start matrix by (60,-20).
					float moveX = event.getX() - downPoint.x;
					float moveY = event.getY() - downPoint.y;
					tempMatrix.postTranslate(moveX, moveY);
					// If isOutOfBounds rejects the candidate, matrix keeps its last accepted
					// position.
					if (!isOutOfBounds()) {
						matrix.set(tempMatrix);
					}
				} else if (touchMode == ZOOM) {
					transformAllowed = false;
					float pinchDistance = pointerSpacing(event);
					// Scales the start matrix about the midpoint pivot by current spacing over
					// starting spacing: fingers 200 px apart that spread to 300 px give 1.5.
					float scaleChange = pinchDistance / initialPinchDistance;
					matrix.set(startMatrix);
					matrix.postScale(scaleChange, scaleChange, pivot.x, pivot.y);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one finger of a pinch snaps a too-small image back to the centred fit
				// and ends the gesture. After that the remaining finger neither pans nor sends a
				// command.
				fitToView();
				clampToMinScale();
				touchMode = NONE;
				break;
			case MotionEvent.ACTION_UP:		// handle PT action
				// Step per axis, measured in grid cells with integer cell sizes: on a 1280-wide
				// view a cell is 80 px, so a 250 px horizontal swipe gives stepX 3.125 and x 3.
				float stepX = (downPoint.x-event.getX())/(getWidth()/gridColumns);
				float stepY = (downPoint.y-event.getY())/(getHeight()/gridRows);
				int x = (int)Math.abs(stepX);
				int y = (int)Math.abs(stepY);
				Log.d("TouchedView", "setp X:"+stepX+" Y:"+stepY+" x:"+x+" y:"+y+" mode:"+touchMode);
				upX = event.getX();
				upY = event.getY();
				// Only a single-finger drag that never panned or pinched, on an enabled view with
				// a PTZ-capable camera, goes on to send a command.
				if (touchMode != DRAG || !transformAllowed) {
					touchMode = NONE;
					break;
				}
				if (!enabled) {
					touchMode = NONE;
					break;	// if not started all control should be ignored
				}
				if (lastFrame == null) {
					touchMode = NONE;
					break;
				}
				if (camera == null || !camera.deviceConfig.isPtzSupported()) {
					touchMode = NONE;
					break;
				}
				float offsetX = downPoint.x - event.getX();
				float offsetY = downPoint.y - event.getY();
				try {
					// -1 means no action on that axis
					int xAction = -1, yAction = -1;
					// A positive offset means the finger moved left or up, and each direction maps
					// to its own action code; an axis with 100 px or less of travel keeps -1 and
					// is skipped.
					if (Math.abs(offsetX) > swipeThreshold) {
						xAction = offsetX < 0 ? 3 : 4;
					}
					if (Math.abs(offsetY) > swipeThreshold) {
						yAction = offsetY < 0 ? 1 : 2;
					}
					sendPtAction(xAction, x, yAction, y);
				} catch (Exception e) {
					e.printStackTrace();
				}
				touchMode = NONE;
				break;
			}

			// Applied after every handled event so that drag and pinch changes show at once.
			setImageMatrix(matrix);
			return true;
		}
	};

	/**
	 * Checks only the x scale, because every scale this class applies is uniform.
	 */
	private boolean isAtMinScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		if (scale <= minScale) {
			return true;
		}
		return false;
	}

	/**
	 * Maps the four bitmap corners through tempMatrix. It reports out of bounds when all four x or
	 * all four y values fall below size times factor over 3, or above two thirds of the onMeasure
	 * centring offset.
	 */
	private boolean isOutOfBounds() {
		if (bitmap == null) {
			return false;
		}
		float[] values = new float[9];
		tempMatrix.getValues(values);
		float corner_x0 = values[Matrix.MSCALE_X] * 0.0f
				+ values[Matrix.MSKEW_X] * 0.0f + values[Matrix.MTRANS_X];
		float corner_y0 = values[Matrix.MSKEW_Y] * 0.0f
				+ values[Matrix.MSCALE_Y] * 0.0f + values[Matrix.MTRANS_Y];
		float corner_x1 = values[Matrix.MSCALE_X] * bitmap.getWidth()
				+ values[Matrix.MSKEW_X] * 0.0f + values[Matrix.MTRANS_X];
		float corner_y1 = values[Matrix.MSKEW_Y] * bitmap.getWidth()
				+ values[Matrix.MSCALE_Y] * 0.0f + values[Matrix.MTRANS_Y];
		float corner_x2 = values[Matrix.MSCALE_X] * 0.0f
				+ values[Matrix.MSKEW_X] * bitmap.getHeight()
				+ values[Matrix.MTRANS_X];
		float corner_y2 = values[Matrix.MSKEW_Y] * 0.0f
				+ values[Matrix.MSCALE_Y] * bitmap.getHeight()
				+ values[Matrix.MTRANS_Y];
		float corner_x3 = values[Matrix.MSCALE_X] * bitmap.getWidth()
				+ values[Matrix.MSKEW_X] * bitmap.getHeight()
				+ values[Matrix.MTRANS_X];
		float corner_y3 = values[Matrix.MSKEW_Y] * bitmap.getWidth()
				+ values[Matrix.MSCALE_Y] * bitmap.getHeight()
				+ values[Matrix.MTRANS_Y];

		 // factor is chosen from the bitmap width and orientation: a 640-wide bitmap in landscape
		 // uses 7, giving an x limit of 640*7/3 ≈ 1493 px.
		 double factor = 5;
		if (bitmap.getWidth() == 1280) {
			if (ActivityLiveView.isLandscape)
				factor = 5;
			else
				factor = 2.5;
		} else if (bitmap.getWidth() == 640) {
			if (ActivityLiveView.isLandscape)
				factor = 7;
			else
				factor = 5;
		} else {
			if (ActivityLiveView.isLandscape)
				factor = 16;
			else
				factor = 10;
		}
		if ((corner_x0 < ((double)bitmap.getWidth() * factor) / 3
				&& corner_x1 < ((double)bitmap.getWidth() * factor) / 3
				&& corner_x2 < ((double)bitmap.getWidth() * factor) / 3 && corner_x3 < ((double)bitmap
						.getWidth() * factor) / 3)) {
			return true;
		}
		// offsetX and offsetY here are the fields set in onMeasure.
		if ((corner_x0 > 2 * offsetX/3 && corner_x1 > 2 * offsetX/3
				&& corner_x2 > 2 * offsetX/3 && corner_x3 > 2 * offsetX/3)) {
			return true;
		}
		if ((corner_y0 < ((double)bitmap.getHeight() * factor) / 3
				&& corner_y1 < ((double)bitmap.getHeight() * factor) / 3
				&& corner_y2 < ((double)bitmap.getHeight() * factor) / 3 && corner_y3 < ((double)bitmap
						.getHeight() * factor) / 3)) {
			return true;
		}
		if ((corner_y0 > 2 * offsetY/3 && corner_y1 > 2 * offsetY/3
				&& corner_y2 > 2 * offsetY/3 && corner_y3 > 2 * offsetY/3)) {
			return true;
		}
		return false;
	}

	/**
	 * Euclidean distance between the first two pointers; the event must carry at least two
	 * pointers.
	 */
	private float pointerSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Writes the midpoint of the first two pointers into the given point.
	 */
	private void computeMidpoint(PointF pivot, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		pivot.set(x / 2, y / 2);
	}

	/**
	 * Uses the view size from the last onMeasure, and falls back to 1 before the first frame. A
	 * 1280x720 bitmap in a 1080x1920 view gives min(0.84375, 2.667) = 0.84375.
	 */
	private void computeMinScale() {
		if (bitmap == null) {
			minScale = 1;
		} else {
			float scaleX = viewWidth / bitmap.getWidth();
			float scaleY = viewHeight / bitmap.getHeight();
			minScale = Math.min(scaleX, scaleY);
		}
	}

	/**
	 * A matrix scaled below the fit scale snaps back to the centred fit; any larger zoom is
	 * kept as it is.
	 */
	private void fitToView() {
		// minScale is recomputed here the same way as in computeMinScale before the comparison.
		if (bitmap == null) {
			minScale = 1;
		} else {
			float scaleX = viewWidth / bitmap.getWidth();
			float scaleY = viewHeight / bitmap.getHeight();
			minScale = Math.min(scaleX, scaleY);	// choose the enough scale
		}
		float[] values = new float[9];
		matrix.getValues(values);
		if (values[Matrix.MSCALE_X] < minScale) {		// zoomed below fit, snap to fit screen
			matrix.setScale(minScale, minScale);
			// Translating by the onMeasure offsets recentres the fitted image to match the layout
			// onMeasure produces.
			matrix.postTranslate(offsetX, offsetY);
		}
	}

	/**
	 * Acts only while touchMode is still ZOOM, so the pointer-up case calls it before resetting
	 * touchMode; after fitToView the scale is already at least minScale.
	 */
	private void clampToMinScale() {
		// if zoomed less than minScale, then snap back to minScale
		float[] values = new float[9];
		matrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		if (touchMode == ZOOM) {
			if (scale < minScale) {
				matrix.setScale(minScale, minScale);
				matrix.postTranslate(offsetX, offsetY);
			}
		}
	}

	/**
	 * Every measure pass resets matrix to the centred fit, discarding any zoom or pan.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		// fit to screen
		float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
		matrix.setScale(scale, scale);
		setImageMatrix(matrix);
		zoomRatio = 1;

		// The margins centre the fitted image: a 1280x720 image in a 1080x1920 view scales to
		// 1080x607.5, so offsetX is 0 and offsetY is (1920-607.5)/2 = 656.25.
		offsetY = viewHeight - imageHeight * scale;
		offsetX = viewWidth - imageWidth * scale;

		offsetY /= 2;
		offsetX /= 2;
		matrix.postTranslate(offsetX, offsetY);

		contentWidth = viewWidth - 2 * offsetX;
		contentHeight = viewHeight - 2 * offsetY;
		// With zoomRatio reset to 1, these come to -2 times each offset: 0 and -1312.5 in the
		// example above.
		overflowX = viewWidth * zoomRatio - viewWidth - 2 * offsetX * zoomRatio;
		overflowY = viewHeight * zoomRatio - viewHeight - 2 * offsetY
				* zoomRatio;

		setImageMatrix(matrix);
	}
}
