/*
 * Settings screen built from R.layout.pref that handles clicks on four preferences and checks
 * changes to the lock mode. Mode "1" is refused unless "pattern_sha1" holds at least two
 * characters. Mode "2" is refused unless "gesture_ex" is nonzero, a value create_g sets after
 * saving a gesture. The setup entry opens a dialog offering PIN, pattern (LockP with mode 0) or
 * gesture (create_g), and the PIN is stored as "pin_lck". The remaining entries start or stop the
 * lck service and request or drop device-admin rights for AR.
 */
package com.jallenex.appslock;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class PrefAct extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// lck calls GV.setPw(false) when the foreground app changes; here it is set to true before
		// the screen is built.
		GV.setPw(true);
		addPreferencesFromResource(R.layout.pref);
		
		Preference setup = findPreference("setupKey");
		setup.setOnPreferenceClickListener(this);
		Preference startup = findPreference("pref_app_start");
		startup.setOnPreferenceClickListener(this);
		Preference service = findPreference("pref_service");
		service.setOnPreferenceClickListener(this);
		Preference protc = findPreference("pref_app_protect");
		protc.setOnPreferenceClickListener(this);
		findPreference("pref_lock_mode").setOnPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false keeps the old value; mode "0" and any other key pass without a check.
		if (preference.getKey().equals("pref_lock_mode")) {
			if ((newValue.toString().equals("1")) && preference.getSharedPreferences().getString("pattern_sha1", "").length() < 2){
				Toast.makeText(this, "Please create lock pattern", Toast.LENGTH_SHORT).show();
				return false;
			}else if((newValue.toString().equals("2")) && preference.getSharedPreferences().getInt("gesture_ex", 0) == 0){
				Toast.makeText(this, "Please create Gesture", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean retVal = false;
		// retVal stays false for unmatched keys, so default click handling still applies.
		if (preference.getKey().equals("setupKey")) {
			final Dialog popup = new Dialog(this);
			popup.setContentView(R.layout.popup);
			popup.setCancelable(true);
			popup.setTitle("Setup New Lock");
			Button bPin = popup.findViewById(R.id.btnPin);
			Button bPattern = popup.findViewById(R.id.btnPattern);
			Button bGesture = popup.findViewById(R.id.btnGesture);
			bPin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pinSetup();
					popup.dismiss();
					
				}
			});
			bPattern.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This screen opens LockP with mode 0, while lck opens it with mode 1.
					Intent intent = new Intent(PrefAct.this, LockP.class);
					intent.putExtra("mode", 0);
					startActivity(intent);
					popup.dismiss();
					
				}
			});
			bGesture.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PrefAct.this, create_g.class);
					startActivity(intent);
					popup.dismiss();
					
				}
			});
			
			
			popup.show();
			retVal = true;
		}else if (preference.getKey().equals("pref_app_start")) {
			CheckBoxPreference locChkBx1 = (CheckBoxPreference) findPreference("pref_app_start");
			// The checkbox preference toggles before the listener runs, so isChecked is the new
			// value.
			if (locChkBx1.isChecked()) {
				Toast.makeText(this, "Enabled App Startup", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(this, "Disabled App Startup", Toast.LENGTH_SHORT)
						.show();

			}
			retVal = true;
		}else if (preference.getKey().equals("pref_service")) {
			CheckBoxPreference locChkBx1 = (CheckBoxPreference) findPreference("pref_service");
			if (locChkBx1.isChecked()) {
				// Enable the service
				startLockService();
			} else {
				// Disable the Service
				stopLockService();

			}
			retVal = true;
		}else if (preference.getKey().equals("pref_app_protect")) {
			CheckBoxPreference lCBp = (CheckBoxPreference) findPreference("pref_app_protect");
			if (lCBp.isChecked()) {


				DevicePolicyManager dPM = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
				ComponentName dCM = new ComponentName(this, AR.class);
				// make sure you're not set already, if not start it up
				if (!dPM.isAdminActive(dCM)) {
					Intent intent = new Intent(
							DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, dCM);
					intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
							getString(R.string.app_name));
					startActivityForResult(intent, 47098);
				}
			} else {
				// Unticking removes AR as an active device admin.
				DevicePolicyManager dPM = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
				ComponentName dCM = new ComponentName(this, AR.class);
				// you've been authorized, remove and destroy
				dPM.removeActiveAdmin(dCM);
			}
			retVal = true;
		}
		return retVal;

	}
	
	private void stopLockService() {
		Intent intentToStop = new Intent(getApplicationContext(), lck.class);
		stopService(intentToStop);

	}

	private void startLockService() {
		Intent iService = new Intent(getApplicationContext(), lck.class);
		startService(iService);
	}
	
	/**
	 * Only exactly four characters are accepted. For example, "123" shows the pin_length error and
	 * keeps the dialog open, while "1234" is committed as "pin_lck" and closes it. Cancel
	 * dismisses without saving.
	 */
	protected void pinSetup() {
		
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		final Dialog locDialog = new Dialog(this);
		locDialog.setContentView(R.layout.acty_pin);
		locDialog.setTitle(R.string.pinDialog_title);
		locDialog.setCancelable(true);
		
		final EditText pinField = locDialog
				.findViewById(R.id.pinNumber);
		
		Button button = locDialog.findViewById(R.id.pin_apply_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (pinField.getText().toString().length() != 4) {
					pinField.setError(getString(R.string.pin_length));
				} else {
					pref.edit().putString("pin_lck", pinField.getText().toString()).commit();
					locDialog.dismiss();
				}
			}
		});
		button = locDialog.findViewById(R.id.pin_cancel_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				locDialog.dismiss();
			}
		});
		locDialog.show();
	}
}
