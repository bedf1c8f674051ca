/*
 * A PIN keypad lock screen. Each keypad button appends a digit to the entry field or erases from
 * it, and after every press the whole field is compared with the "pin_lck" preference, which
 * defaults to "1111". A match sets the shared GV flag to true and closes the screen, so there is
 * no submit button. Back sends the user to the home screen and clears the flag. A "Default Pin"
 * hint is shown only while the stored PIN still reads "1111".
 */
package com.jallenex.appslock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

public class G extends Activity {
	EditText pinField;
	SharedPreferences prefs;	

	static final String[] numbers = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9","D", "0","B"};
 	 

	GridView gridView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock);
		this.pinField = findViewById(R.id.txtPaswd);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The hint also appears when "pin_lck" was never saved, because the lookup then falls back
		// to "1111".
		if (prefs.getString("pin_lck", "1111").equals("1111"))
			((TextView)findViewById(R.id.default_pin)).setText("Default Pin: 1111");
		else
			findViewById(R.id.default_pin).setVisibility(View.GONE);
	}

	public void cmdNumPad(View view) {
		String str = pinField.getText().toString();
		switch (view.getId()) {
		case R.id.num1_btn:
			this.pinField.setText(str + "1");
			break;
		case R.id.num2_btn:
			this.pinField.setText(str + "2");
			break;
		case R.id.num3_btn:
			this.pinField.setText(str + "3");
			break;
		case R.id.num4_btn:
			this.pinField.setText(str + "4");
			break;
		case R.id.num5_btn:
			this.pinField.setText(str + "5");
			break;
		case R.id.num6_btn:
			this.pinField.setText(str + "6");
			break;
		case R.id.num7_btn:
			this.pinField.setText(str + "7");
			break;
		case R.id.num8_btn:
			this.pinField.setText(str + "8");
			break;
		case R.id.num9_btn:
			this.pinField.setText(str + "9");
			break;
		case R.id.num0_btn:
			this.pinField.setText(str + "0");
			break;
		case R.id.numEraser_btn:
			// The length check keeps delete from being called with a negative start on an empty
			// field.
			if (this.pinField.getText().length() > 0) {
				this.pinField.getText().delete(
						this.pinField.getText().length() - 1,
						this.pinField.getText().length());
			}
			break;
		case R.id.eraseAll_btn:
			this.pinField.setText("");
			break;
		default:
		}
		// This runs after every press, erase buttons included, so a match unlocks the moment the
		// last digit lands. For example, with PIN "1111" the fourth "1" unlocks, and a longer
		// entry such as "11112" never matches.
		if (verifyPin()) {

			GV.setPw(true);
			finish();
		}
	}
	@Override
    public void onBackPressed() {
		// Launches the home screen rather than returning to the locked app, then marks the lock as
		// not passed.
		Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_MAIN)
	      .addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
		GV.setPw(false);
    	super.onBackPressed();
    }

	private Boolean verifyPin() {
		// This reads the same preference and default as onCreate, so an unset PIN is checked
		// against "1111".
		String str = prefs.getString("pin_lck", "1111");

		if (str.equals(this.pinField.getText().toString()))
			return true;
		else
			return false;
	}

}
