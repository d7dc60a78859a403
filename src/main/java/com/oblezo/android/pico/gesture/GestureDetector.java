/*
 * Classifies a finished stroke on a GestureOverlayView as a left or right swipe. onGestureStarted
 * stores the start time and point in fields, and onGestureEnded compares them with the end point.
 * A stroke that stays close to horizontal and moves far and fast enough is cancelled on the
 * overlay and passed to the GestureListener. setGestureListener must be called before a swipe
 * completes, because the listener is called without a null check.
 */
package com.oblezo.android.pico.gesture;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class GestureDetector implements GestureOverlayView.OnGestureListener {
	private static final String TAG = "BaseGestureActivity";

	private final float MIN_DISTANCE;
	private final int VELOCITY;
	private final float MAX_OFF_PATH; 

    private long timeDown;
	private float downX;
	private float downY;
	
	private GestureListener gestureListener;
	

   
    public GestureDetector(Context context, GestureOverlayView gestureOverlayView){


        ViewConfiguration vc = ViewConfiguration.get(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The minimum horizontal distance in pixels is the scaled paging touch slop multiplied by
        // the display density.
        MIN_DISTANCE = dm.density*vc.getScaledPagingTouchSlop();
        VELOCITY = vc.getScaledMinimumFlingVelocity();
        // Vertical drift of up to twice the minimum distance is still accepted as a horizontal
        // swipe.
        MAX_OFF_PATH = 2*MIN_DISTANCE;
        
        gestureOverlayView.addOnGestureListener(this);
    }
    
    
    public void onRightToLeftSwipe() {
        Log.i(TAG, "RightToLeftSwipe!");
        gestureListener.onRightToLeftSwipe();
    }

    public void onLeftToRightSwipe() {
        Log.i(TAG, "LeftToRightSwipe!");
        gestureListener.onLeftToRightSwipe();
    }
    
    
    public void setGestureListener(GestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }


    @Override
    public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
		Log.v(TAG, "onGestureCancelled");        
    }

    @Override
    public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
           Log.v(TAG, "onGestureEnded");
           long timeUp = System.currentTimeMillis();
        float upX = event.getX();
        float upY = event.getY();

        // deltaX is positive when the finger ended to the left of where it started, which is a
        // right-to-left swipe.
        float deltaX = downX - upX;
        float absDeltaX = Math.abs(deltaX);
        float deltaY = downY - upY;
        float absDeltaY = Math.abs(deltaY);
        
    	
    	// Elapsed stroke time in milliseconds, so VELOCITY*time/1000 is the distance the minimum
    	// fling velocity would cover in that time.
    	long time = timeUp-timeDown;
    	       
                // swipe horizontal?
    	if ((!(absDeltaY > MAX_OFF_PATH) &&
    			absDeltaX > MIN_DISTANCE &&
    			absDeltaX > VELOCITY*time/1000))
        {
            // left or right
            if (deltaX < 0) { clearGesture(overlay, event); this.onLeftToRightSwipe();  }
            // A deltaX of exactly 0 matches neither branch, so no swipe is reported.
            if (deltaX > 0) { clearGesture(overlay, event); this.onRightToLeftSwipe(); }
            return;
        }
    }


    private void clearGesture(GestureOverlayView overlay, MotionEvent event) {
        // The end event itself is changed to ACTION_CANCEL and dispatched back to the overlay, so
        // the overlay handles the stroke as a cancelled gesture.
        event.setAction(MotionEvent.ACTION_CANCEL);
        overlay.dispatchTouchEvent(event);      
    }

    @Override
    public void onGestureStarted(GestureOverlayView gestureOverlayView, MotionEvent event) {
   	 Log.v(TAG, "onGestureStarted");
   		 timeDown = System.currentTimeMillis();
		downX = event.getX();
		downY = event.getY();    
	}
        

	@Override
	public void onGesture(GestureOverlayView overlay, MotionEvent event) {
	}
	


    
    
}
