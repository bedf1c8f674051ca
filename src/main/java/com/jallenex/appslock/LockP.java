/*
 * A pattern lock screen with two modes, picked by the "mode" intent extra. In create mode (0, the
 * default), a first drawing of at least four cells is hashed to SHA-1 and kept in lastPattern. The
 * confirm button then asks for a redraw, and if it matches, the hash is saved under
 * "pattern_sha1". The button's own text, "continue" or "confirm", is what marks which step is
 * active, and the pattern listener and click handler both read it. In compare mode (1), each
 * drawing is hashed and checked against the saved hash. A match sets the GV flag and closes the
 * screen, and a third miss sends the user home.
 */
package com.jallenex.appslock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import group.pals.android.lib.ui.lockpattern.widget.LockPatternUtils;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

import java.util.List;

public class LockP extends Activity {
	/**
	 * The save in the confirm handler writes this same key as a literal string, so the two must
	 * stay equal.
	 */
	private static final String KEY_PATTERN_SHA1 = "pattern_sha1";
	private static final String KEY_MODE = "mode";
	private static final int MODE_CREATE_PATTERN = 0;
	private static final int MODE_COMPARE_PATTERN = 1;
	private SharedPreferences fPrefs;
	private Button fBtnCancel;
	private Button fBtnConfirm;
	private Button fBtnSwitchLck;
	private TextView fTxtInfo;
	private String lastPattern;
	private int fMode;
	/**
	 * Counts failed compare attempts for the life of this activity. It is never reset, because a
	 * success or the third failure finishes the screen.
	 */
	private int retryCount=0;
	/**
	 * Only the confirm click reads this flag. It is true and is not changed here, so the confirm
	 * step always writes the hash.
	 */
	private boolean fAutoSave=true;
	private LockPatternView fLockPatternView;
	private final View.OnClickListener fBtnCancelOnClickListener=new View.OnClickListener(){
		public void onClick(View view){
		finish();
		}
	};
	private final LockPatternView.OnPatternListener fPatternViewListener=new LockPatternView.OnPatternListener(){
		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern){}
		@Override
		public void onPatternCleared(){
			fLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
			switch(fMode){
			case MODE_CREATE_PATTERN:
				LockP.this.fBtnConfirm.setEnabled(false);
				 // While the button still reads "continue", the user is on the first drawing, so
				 // clearing the grid also drops any recorded hash. In the confirm step,
				 // lastPattern is kept for the redraw comparison.
				 if ("continue".equals(fBtnConfirm.getText())){
					lastPattern=null;
					fTxtInfo.setText("Draw Unlock Pattern");
				 }else 
					 fTxtInfo.setText("Redraw Pattern to Confirm");
				break;
				case MODE_COMPARE_PATTERN:
					fTxtInfo.setText("Draw Pattern to Unlock");
					break;
			 default: 
			}
		}
		@Override
		public void onPatternDetected(List<LockPatternView.Cell> list){
			switch(fMode){
			case MODE_CREATE_PATTERN:
				doCreatePattern(list);
				break;
			case MODE_COMPARE_PATTERN:
				doComparePattern(LockPatternUtils.patternToSha1(list));
				break;
			default:
			}
		}

		@Override
		public void onPatternStart(){
			fLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
			// Touching the grid again in create mode disables confirm until a new drawing is
			// judged. At the first step it also forgets the earlier hash, so only the final
			// drawing is recorded.
			if (fMode==MODE_CREATE_PATTERN){
				fTxtInfo.setText("Release finger when done");
				LockP.this.fBtnConfirm.setEnabled(false);
				if ("continue".equals(LockP.this.fBtnConfirm.getText())){
				lastPattern=null;
				}
			}
			
		}

		
	};
	private final View.OnClickListener fBtnConfirmOnClickListener=new View.OnClickListener(){
		public void onClick(View view){
			// The first click keeps lastPattern, clears the grid and relabels the button
			// "confirm". Later clicks take the else branch, and the button is only enabled there
			// after a matching redraw.
			if ("continue".equals(fBtnConfirm.getText())){
				fLockPatternView.clearPattern();
				fTxtInfo.setText("Redraw pattern to confirm");
				fBtnConfirm.setText("confirm");
				fBtnConfirm.setEnabled(false);
			}else{
			if (fAutoSave) 
				fPrefs.edit().putString("pattern_sha1", lastPattern).commit();
            Toast.makeText(LockP.this, "Pattern Saved", Toast.LENGTH_LONG).show();
            finish();
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_pattern);
		fPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing extra means create mode. M starts compare mode by passing 1.
		fMode = getIntent().getIntExtra(KEY_MODE, MODE_CREATE_PATTERN);
		fLockPatternView = findViewById( R.id.app_lockPattern);
		fTxtInfo = findViewById(R.id.lpa_text_info);
		fBtnCancel = findViewById(R.id.lckp_button_cancel);
		fBtnConfirm = findViewById(R.id.lckp_button_confirm);
		fBtnSwitchLck = findViewById(R.id.lckpat_use_pin);
		// Compare mode hides cancel and confirm, and create mode hides the switch-to-PIN button.
		if (this.fMode == LockP.MODE_COMPARE_PATTERN) {
			fBtnConfirm.setVisibility(View.GONE);
			fBtnCancel.setVisibility(View.GONE);
		}
		if (this.fMode == LockP.MODE_CREATE_PATTERN) {
			fBtnSwitchLck.setVisibility(View.GONE);
		}
		init();

	}
	@Override
    public void onBackPressed() {
		Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_MAIN)
	      .addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
		GV.setPw(false);
    	super.onBackPressed();
    }
	public void cmdLckPPin(View v){
		finish();
		Intent intent = new Intent(this, G.class);
		startActivity(intent);
	}
	private void init(){
		fLockPatternView.setOnPatternListener(fPatternViewListener);
		fBtnCancel.setOnClickListener(fBtnCancelOnClickListener);
		fBtnConfirm.setOnClickListener(fBtnConfirmOnClickListener);
	}

private void doCreatePattern(List<LockPatternView.Cell> list){
// Drawings under four cells are rejected in both steps. A three-dot drawing shows Wrong and leaves
// lastPattern as it was.
if (list.size()<4){
fLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
fTxtInfo.setText("Connect 4 dots");
}else if (lastPattern==null){
lastPattern=LockPatternUtils.patternToSha1(list);
fTxtInfo.setText("pattern recorded ");
fBtnConfirm.setEnabled(true);
}else if (lastPattern.equals(LockPatternUtils.patternToSha1(list))){
fTxtInfo.setText("Your new unlock pattern ");
fBtnConfirm.setEnabled(true);
}else{
fTxtInfo.setText("Redraw pattern to confirm");
fBtnConfirm.setEnabled(false);
fLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
}
}


	
	private void doComparePattern(String sha1) {

		 // A null hash from the utility is skipped without counting as a failed try.
		 if (sha1 != null){
		 String s=fPrefs.getString(KEY_PATTERN_SHA1, null);
		
		 if (sha1.equals(s)){
			GV.setPw(true);
		    finish();
		 }else{
			 retryCount++;
	    	 // The first and second misses show "Try Again". The third, with retryCount reaching
	    	 // 3, clears the flag, sends the user home and closes the screen.
	    	 if (retryCount>=3){
	    		GV.setPw(false); 
		    	Intent intent = new Intent();
		  	    intent.setAction(Intent.ACTION_MAIN)
		  	      .addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		  	    startActivity(intent);
		  	    finish();
	    	 }else{
	    	 fLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			 fTxtInfo.setText("Try Again");
	    	 }
			 
		 }
		 
		 }
	}
}
