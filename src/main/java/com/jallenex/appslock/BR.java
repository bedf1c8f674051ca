/*
 * Reads both switches from the default shared preferences on every broadcast, whatever its action;
 * a missing key counts as off, so lck starts only when both were saved as true.
 */
package com.jallenex.appslock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Boot receiver: starts lck after boot when pref_app_start and pref_service are both on.
 */
public class BR extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		if (p.getBoolean("pref_app_start", false) && p.getBoolean("pref_service", false))
			context.startService(new Intent(context, lck.class));
	}
}
