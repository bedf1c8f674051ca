/*
 * Records one gesture on a GestureOverlayView and saves it as "GUESTURE" in the library from
 * U.getGestureLibraries(), replacing any earlier entry. GesturesProcessor keeps the latest
 * accepted stroke in mGesture and drops strokes shorter than LENGTH_THRESHOLD. The stroke survives
 * activity recreation through the instance-state bundle. cancelGesture, closeGuesture and
 * addGesture take a View, the signature used by click handlers named in a layout.
 */
package com.jallenex.appslock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public class create_g extends Activity {
	/**
	 * A finished stroke with a total length below this is cleared from the overlay and not kept.
	 */
	private static final float LENGTH_THRESHOLD = 120.0f;
    private Gesture mGesture;
    private View mDoneButton;
    
    GestureOverlayView overlay = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_gesture);
		mDoneButton = findViewById(R.id.done);
		
		overlay = findViewById(R.id.ges_overlay_C);
		overlay.addOnGestureListener(new GesturesProcessor());
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mGesture = savedInstanceState.getParcelable("gesture");
        if (mGesture != null) {
            final GestureOverlayView overlayView = findViewById(R.id.ges_overlay_C);
            
            // Posted so the gesture is set on the UI thread after the restore step has finished.
            overlayView.post(new Runnable() {
                public void run() {
                    overlayView.setGesture(mGesture);
                }
            });

            mDoneButton.setEnabled(true);
        }
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mGesture != null) {
            outState.putParcelable("gesture", mGesture);
        }
    }
	
	 /**
	  * Fades the drawing out and drops mGesture, so a later addGesture saves nothing; the done
	  * button stays as it was.
	  */
	 public void cancelGesture(View view) {
	        overlay.clear(true);
	        mGesture = null;
	        
	    }

	    public void closeGuesture(View view) {
	    	setResult(RESULT_CANCELED);
	        finish();
	    }
	    
	    /**
	     * The old entry is removed first so the name maps only to the new stroke. "gesture_ex" = 1
	     * then lets PrefAct accept lock mode "2". With no gesture, the activity just finishes.
	     */
	    public void addGesture(View view) {
	        if (mGesture != null) {
	        	GestureLibrary store = U.getGestureLibraries();
	            store.removeEntry("GUESTURE");
	            store.addGesture("GUESTURE", mGesture);
	            store.save();
	            Toast.makeText(this, "Gesture Saved",
	                    Toast.LENGTH_LONG).show();
	            SharedPreferences p = PreferenceManager
	        			.getDefaultSharedPreferences(this);
	            p.edit().putInt("gesture_ex", 1).commit();
	        } 
	        finish();
	    }
	    
	    private class GesturesProcessor implements GestureOverlayView.OnGestureListener {
	        public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
	            mDoneButton.setEnabled(false);
	            mGesture = null;
	        }

	        public void onGesture(GestureOverlayView overlay, MotionEvent event) {
	        }

	        public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
	            mGesture = overlay.getGesture();
	            // A stroke 80 pixels long is below 120, so it is wiped and mGesture is null; the
	            // done button is still enabled, and addGesture would then only finish.
	            if (mGesture.getLength() < LENGTH_THRESHOLD) {
	                overlay.clear(false);
	                mGesture = null;
	            }
	            mDoneButton.setEnabled(true);
	        }

	        public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
	        }
	    }
	}
