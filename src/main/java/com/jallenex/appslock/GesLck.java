package com.jallenex.appslock;

import android.app.Activity;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

public class GesLck extends Activity implements
		GestureOverlayView.OnGesturePerformedListener {
	/**
	 * Reloaded from U on every onCreate.
	 */
	static GestureLibrary mStore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture);
		 mStore = U.getGestureLibraries();
		mStore.load();
		((GestureOverlayView)findViewById(R.id.gestures_overlay)).addOnGesturePerformedListener(this);
	}


	public void onBackPressed() {
		Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_MAIN)
	      .addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
		GV.setPw(false);
    	super.onBackPressed();
    }

	/**
	 * An empty prediction list leaves the screen open with the flag unchanged.
	 */
	public void onGesturePerformed(GestureOverlayView gestureOverlayView,
			Gesture gesture) {
				 ArrayList<Prediction> predictions =
				 mStore.recognize(gesture);
				 for (Prediction prediction:predictions) {
				 ArrayList<Gesture> matches =
				 mStore.getGestures(prediction.name);
				 // A prediction passes only if a stored gesture exists under its name and the
				 // score is at least 7.2. The drawn stroke count must then equal that of the first
				 // stored gesture, so a one-stroke drawing never matches a two-stroke saved
				 // gesture. A match unlocks and ends the loop.
				 if (matches.size() > 0 && !(prediction.score < 7.2D)) {
				 if (gesture.getStrokesCount()==matches.get(0).getStrokesCount()){
				 GV.setPw(true);
			     finish();
			     return;
				 }else{
					// A failed match clears the flag and sends the user to the home screen rather
					// than allowing a retry.
					GV.setPw(false); 
			    	Intent intent = new Intent();
			  	    intent.setAction(Intent.ACTION_MAIN)
			  	      .addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  	    startActivity(intent);
			  	    finish();
				 }
				 } else {
				 GV.setPw(false); 
			    	Intent intent = new Intent();
			  	    intent.setAction(Intent.ACTION_MAIN)
			  	      .addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  	    startActivity(intent);
			  	    finish();
				 }
				 }
	}

	/**
	 * Falls back to PIN entry and closes the gesture screen.
	 */
	public void cmdGestureSwitch(View view) {
		finish();
		Intent intent = new Intent(this, G.class);
		startActivity(intent);
	}
}
