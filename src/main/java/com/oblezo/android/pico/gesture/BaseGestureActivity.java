/*
 * Activity base that turns horizontal swipes into tab changes when it is hosted inside a
 * PicoStartTab parent and tab gestures are enabled. Passing a view to setContentView runs init,
 * which looks in that view for the gesture overlay and attaches a GestureDetector whose listener
 * is this activity. The detector calls onRightToLeftSwipe or onLeftToRightSwipe, and these move
 * the parent's current tab one step forward or back.
 */
package com.oblezo.android.pico.gesture;

import android.gesture.GestureOverlayView;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.oblezo.android.pico.BaseActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.mvutil.Log;

public class BaseGestureActivity extends BaseActivity implements GestureListener {
	
	private static final String TAG = "BaseGestureActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		init(view);
	}
	
	private void init(View view){
		
		// No detector is attached unless all three checks pass, and a view without the overlay id
		// is skipped quietly.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) && (getParent() instanceof PicoStartTab) && PicoUtils.getStringBoolean(R.string.enable_tab_gesture_action)){
	    	GestureOverlayView gestureOverlayView = (GestureOverlayView)view.findViewById(R.id.gesture_overlay_view);
	    	if (gestureOverlayView != null){
	    		Log.d(TAG,"init gestureOverlayView");
	    		// The detector registers itself on the overlay in its constructor, so no reference
	    		// to it is kept here.
	    		GestureDetector gestureDetector = new GestureDetector(this, gestureOverlayView);
	    		gestureDetector.setGestureListener(this);
	    	}
		}
	}



	@Override
	public void onRightToLeftSwipe() {
		Log.d(TAG,"onRightToLeftSwipe");
		changeTabDirection(1);
	}


	@Override
	public void onLeftToRightSwipe() {
		Log.d(TAG,"onLeftToRightSwipe");
		changeTabDirection(-1);
	}
	
	
	private void changeTabDirection(int changeTabDirection){
		if (getParent() instanceof PicoStartTab){
			// With three tabs, a right-to-left swipe on tab 2 gives 3 and a left-to-right swipe on
			// tab 0 gives -1; both are ignored, so swipes never wrap around.
			int newTab = ((PicoStartTab)getParent()).tabHost.getCurrentTab() + changeTabDirection;
			if (newTab >= 0 && newTab < ((PicoStartTab)getParent()).listTabObject.size()){
				((PicoStartTab)getParent()).tabHost.setCurrentTab(newTab);
			}
		}
	}
	

	
}
