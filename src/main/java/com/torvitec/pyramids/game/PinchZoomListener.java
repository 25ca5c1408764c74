/*
 * Turns raw touch events into drag, zoom-step and tap callbacks on an OnGesturesListener. Each
 * event goes to a scale detector and a tap detector, then into a velocity tracker, then through a
 * switch that decides whether the gesture is a pan. The mode field is shared by these paths: a
 * down event sets it to null (undecided), movement can make it PAN, and a tap, an accepted pinch
 * or a cancel set it to UNDEFINED, reporting a cancelled drag if one was running.
 */
package com.torvitec.pyramids.game;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.zenberel.utils.DIPConvertor;

public class PinchZoomListener implements View.OnTouchListener {
	private final int mScaledMaximumFlingVelocity;
	
	private VelocityTracker mVelocityTracker;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector tapDetector;
	/**
	 * Last touch point for drag deltas, updated only once a move passes the drag threshold.
	 */
	private float mX;
	private float mY;
	private long startTime;
	private OnGesturesListener listener;
	private static enum Mode {
		UNDEFINED,
		PAN
	}
	
	
	private Mode mode = Mode.UNDEFINED;
	
	public OnGesturesListener getListener() {
		return listener;
	}

	public void setListener(OnGesturesListener listener) {
		this.listener = listener;
	}

	public PinchZoomListener (Context context) {
		mScaledMaximumFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
		
		scaleDetector = new ScaleGestureDetector(context,
				 new ScaleGestureDetector.OnScaleGestureListener() {
					private boolean zoomedIn;
					private boolean zoomedOut;

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						// A pinch is accepted only if it begins within a second of the last down
						// event; returning false otherwise makes the detector ignore it.
						zoomedIn = zoomedOut = false;
						if (System.currentTimeMillis() - startTime < 1000) {

							if (mode == Mode.PAN) {
								listener.onDragCancelled();
							}
							mode = Mode.UNDEFINED;

							return true;
						}
						return false;
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						
						// Because onScale returns false, the detector keeps measuring the factor
						// against the span at the start, so 1.5 means the fingers spread 50% since
						// then. The flags allow zoom-in and zoom-out to alternate, one step per
						// crossing.
						if (!zoomedIn && detector.getScaleFactor() > 1.5f) {
							zoomedIn = true;
							zoomedOut = false;
							listener.onZoomIn(detector.getFocusX(), detector.getFocusY());
						}
						if (!zoomedOut && detector.getScaleFactor() < 0.66f) {
							zoomedOut = true;
							zoomedIn = false;
							listener.onZoomOut(detector.getFocusX(), detector.getFocusY());
						}
						
						return false;
					}
					
					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
					}

				});
		tapDetector = new GestureDetector(context,
				 new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// The tap detector runs before the switch in onTouch, so a tap resets mode
						// here and the up case then reports no drag end.
						if (mode == Mode.PAN) {
							listener.onDragCancelled();
						}
						mode = Mode.UNDEFINED;
						listener.onClick(e.getX(), e.getY());
						return super.onSingleTapUp(e);
					}
				});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = (event.getAction() & MotionEvent.ACTION_MASK);
		final float x = event.getX();
		final float y = event.getY();
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
		
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}

			mVelocityTracker.addMovement(event);
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			
			startTime = System.currentTimeMillis();
			mX = x;
			mY = y;
			mode = null;
			return true;
		case MotionEvent.ACTION_MOVE:
			long passed = System.currentTimeMillis() - startTime;
			float dx = x-mX;
			float dy = y-mY;
			// A move becomes a drag after 100 ms or beyond DIPConvertor.dptopx(20) on either axis;
			// until then mX and mY stay at the down point, so the first drag step reports the
			// whole distance moved.
			if (passed > 100 || Math.abs(dx) > DIPConvertor.dptopx(20) || Math.abs(dy) > DIPConvertor.dptopx(20)) {
				if (mode == null) {
					mode = Mode.PAN;
					listener.onDragStarted(x,y);
				}
				if (mode == Mode.PAN) {
					listener.onDragMoved(dx, dy);
				}
			
			mX = x;
			mY = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mode == Mode.PAN) {
				// Velocity is in pixels per second, capped at the system maximum fling velocity,
				// then halved before being passed on.
				mVelocityTracker.computeCurrentVelocity(1000, mScaledMaximumFlingVelocity);
				listener.onDragStoped(x,
						y,  mVelocityTracker.getXVelocity() * 0.5f, mVelocityTracker.getYVelocity() * 0.5f);
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mode == Mode.PAN) {
				listener.onDragCancelled();
			}
			mode = Mode.UNDEFINED;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			return true;
			default:
				return true;
		}
	}	
	
	public interface OnGesturesListener {
		public void onDragStarted(float x, float y);
		public void onDragCancelled();
		public void onDragMoved(float dx, float dy);
		public void onZoomIn(float focusX, float focusY);
		public void onZoomOut(float focusX, float focusY);
		public void onClick(float focusX, float focusY);
		public void onDoubleClick(float focusX, float focusY);
		public void onDragStoped(float x, float y, float vX, float vY);
	}
}
