/*
 * Robolectric tests for PrefAct's preferences and for what they control: the setupKey chooser and
 * PIN dialog, lock-mode guards, the lck service switch, device-admin protection, the startup box
 * with BR, and lck raising a lock. JUnit builds a new instance per test, so every test gets its
 * own PrefAct, already resumed, with empty preferences. click taps a preference by its list
 * position, chooseLockMode drives the list dialog, and next reads started activities as
 * "shortName:mode". For the lck test, front fakes the top task through the shadow ActivityManager
 * and lock writes rows straight into D's table.
 */
package com.jallenex.appslock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	final PrefAct settings = Robolectric.buildActivity(PrefAct.class).setup().get();

	/** Taps the preference with this key in the settings list. */
	void click(String key) {
		ListView list = settings.getListView();
		// Positions are matched by identity against findPreference, so an unknown key clicks
		// nothing.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == settings.findPreference(key))
				list.performItemClick(null, i, 0);
	}

	/** Picks an entry of the lock mode list and tells whether it was taken. */
	boolean chooseLockMode(int entry) {
		click("pref_lock_mode");
		// Looper time lets the list dialog show before its item is clicked, and then lets the
		// choice be handled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Entry 2 counts as taken only if "2" was stored; a refused pick leaves the earlier value
		// or null.
		return String.valueOf(entry).equals(prefs.getString("pref_lock_mode", null));
	}

	String next() {
		Intent i = shadowOf(settings).getNextStartedActivity();
		// -1 stands for a missing mode extra, as in ".create_g:-1".
		return i.getComponent().getShortClassName() + ":" + i.getIntExtra("mode", -1);
	}

	@Test
	public void setupKeyOffersPinPatternAndGesture() {
		// A new chooser is opened for each button and closes after the tap. PIN opens a dialog,
		// while Pattern and Gesture start activities.
		for (int button : new int[] { R.id.btnPin, R.id.btnPattern, R.id.btnGesture }) {
			click("setupKey");
			Dialog popup = ShadowDialog.getLatestDialog();
			popup.findViewById(button).performClick();
			assertFalse(popup.isShowing());
		}
		// Started intents come back newest first: Gesture was tapped last, so create_g is read
		// before LockP.
		assertEquals(".create_g:-1", next());
		assertEquals(".LockP:0", next());

		// Shown dialogs in order: the first chooser (0), then the PIN dialog it opened (1).
		Dialog pin = ShadowDialog.getShownDialogs().get(1);
		EditText number = pin.findViewById(R.id.pinNumber);
		// Both 3 and 5 digits get the pin_length error and leave the dialog open; only the 4
		// digits below are saved.
		for (String typed : new String[] { "123", "12345" }) {
			number.setText(typed);
			pin.findViewById(R.id.pin_apply_button).performClick();
			assertEquals(settings.getString(R.string.pin_length), number.getError().toString());
			assertTrue(pin.isShowing());
		}
		number.setText("4321");
		pin.findViewById(R.id.pin_apply_button).performClick();
		assertFalse(pin.isShowing());
		assertEquals("4321", prefs.getString("pin_lck", null));

		click("setupKey");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPin).performClick();
		Dialog cancelled = ShadowDialog.getLatestDialog();
		cancelled.findViewById(R.id.pin_cancel_button).performClick();
		assertFalse(cancelled.isShowing());
	}

	@Test
	public void lockModeNeedsAStoredPatternOrGesture() {
		// Entry 1 is the pattern and entry 2 the gesture. Each is refused with a toast until
		// pattern_sha1 or gesture_ex exists.
		assertFalse(chooseLockMode(1));
		assertEquals("Please create lock pattern", ShadowToast.getTextOfLatestToast());
		assertFalse(chooseLockMode(2));
		assertEquals("Please create Gesture", ShadowToast.getTextOfLatestToast());
		// Any stored value is accepted; the hash is not checked against a pattern.
		prefs.edit().putString("pattern_sha1", "ab12").putInt("gesture_ex", 1).commit();
		assertTrue(chooseLockMode(1));
		assertTrue(chooseLockMode(2));
		assertTrue(chooseLockMode(0));
	}

	@Test
	public void serviceSwitchStartsAndStopsLck() throws Exception {
		// Each tap flips the switch: the first starts lck and the second stops it.
		click("pref_service");
		assertEquals(lck.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		click("pref_service");
		assertEquals(lck.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		prefs.edit().putBoolean("pref_service", true).commit();
		// With the switch already on, launching M is expected to start lck and toast.
		MTest.launch();
		assertEquals("Service Started...", ShadowToast.getTextOfLatestToast());
		assertEquals(lck.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Exactly one start: M started lck once and nothing else did.
		assertNull(shadowOf(app).getNextStartedService());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, lck.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		// Once ActivityManager lists lck as running, a second launch starts nothing.
		MTest.launch();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void protectAsksForDeviceAdminAndRemovesIt() throws Exception {
		ComponentName admin = new ComponentName(app, AR.class);
		// With AR not active, the tap asks the system to add AR as a device admin.
		click("pref_app_protect");
		Intent asked = shadowOf(settings).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
		assertEquals(admin, asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// With AR active, the tap is expected to remove it.
		shadowOf(dpm).setActiveAdmin(admin);
		click("pref_app_protect");
		assertFalse(dpm.isAdminActive(admin));

		// AR is inactive again after the removal, so a launch with the preference on asks for
		// admin once more.
		prefs.edit().putBoolean("pref_app_protect", true).commit();
		M m = MTest.launch();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(m).getNextStartedActivity().getAction());
	}

	@Test
	public void startupBoxTogglesAndBootStartsLckWhenServiceIsOn() {
		click("pref_app_start");
		assertEquals("Enabled App Startup", ShadowToast.getTextOfLatestToast());
		click("pref_app_start");
		assertEquals("Disabled App Startup", ShadowToast.getTextOfLatestToast());

		// Only the last pair, with both switches on, should start lck. The assertions below expect
		// exactly one start over all three broadcasts.
		for (boolean[] startAndService : new boolean[][] { { true, false }, { false, true }, { true, true } }) {
			prefs.edit().putBoolean("pref_app_start", startAndService[0]).putBoolean("pref_service", startAndService[1]).commit();
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			// Idling the looper delivers the broadcast to BR.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(lck.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
	}

	void front(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Makes pkg's activity the top of the only running task.
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// 500 ms of looper time lets lck's pending work see the new top task.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Writes the row straight into D's table, bypassing M.
	 */
	void lock(String pkg) {
		ContentValues row = new ContentValues();
		row.put("lst", pkg);
		SQLiteDatabase db = new D(app).getWritableDatabase();
		db.insert(D.tableName, null, row);
		db.close();
	}

	@Test
	public void lckRaisesTheChosenLockWhenALockedAppComesToTheFront() {
		MTest.install("org.example.bank", "Bank", false, true);
		MTest.install("org.example.mail", "Mail", false, true);
		lock("org.example.bank");
		// Mode "2" selects the gesture lock, so GesLck is expected.
		prefs.edit().putString("pref_lock_mode", "2").commit();
		// An unlocked app is put in front before lck starts, so its first check raises nothing.
		front("org.example.home");
		// Flags 0 and start id 1.
		Robolectric.buildService(lck.class).create().startCommand(0, 1);
		front("org.example.bank");
		assertEquals(".GesLck", LockTest.next(app));
		// The app's own package comes to the front between the two visits; the return to bank is
		// expected to raise no second lock.
		front(app.getPackageName());
		front("org.example.bank");
		assertNull(LockTest.next(app));

		lock("org.example.mail");
		// lstUpdt tells lck that the locked list changed. The test expects lck to reset it to
		// false on its next check and then to lock mail.
		prefs.edit().putBoolean("lstUpdt", true).commit();
		front("org.example.home");
		assertFalse(prefs.getBoolean("lstUpdt", true));
		front("org.example.mail");
		assertEquals(".GesLck", LockTest.next(app));
	}
}
