/*
 * Robolectric tests of M, the launcher activity that lists apps. They cover sorting, the system
 * and user filter, title search, refresh, locking through the row checkboxes, the settings item
 * and the ad timer. install registers fake packages with the shadow package manager, and launch
 * starts M from the manifest's launcher intent. Because M loads its list off the main thread,
 * waitForList and awaitRows alternate a short real sleep with advancing the main looper until pd
 * closes or the rows match. rows renders the list as "title/description;" items for exact
 * comparison. LockTest and SettingsTest reuse these static helpers.
 */
package com.jallenex.appslock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MTest {

	/**
	 * A package is marked system only through FLAG_SYSTEM. A MAIN/LAUNCHER activity named pkg.Main
	 * is added only when launchable, which decides whether M lists the package.
	 */
	static void install(String pkg, String label, boolean system, boolean launchable) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).installPackage(info);
		if (launchable) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			shadowOf(pm).addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(pm).addIntentFilterForActivity(main, filter);
		}
	}

	/** Starts the manifest's launcher activity, as the host does, and waits for its list. */
	static M launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The intent comes from the manifest, so the test checks which activity is really declared
		// as the launcher.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		// asSubclass throws ClassCastException if the launcher is not M or a subclass of it.
		M m = (M) Robolectric.buildActivity(Class.forName(name).asSubclass(M.class), intent).setup().get();
		// The dialog is still showing right after setup, so the list must be loaded after onCreate
		// returns.
		assertTrue(m.pd.isShowing());
		waitForList(m);
		return m;
	}

	static void waitForList(M m) throws InterruptedException {
		// At most 100 rounds of 20 ms real sleep plus 50 ms of looper time, about 2 s of wall
		// time, before the assertion below fails.
		for (int i = 0; i < 100 && m.pd.isShowing(); i++)
			idle(50);
		assertFalse(m.pd.isShowing());
	}

	static String rows(M m) {
		ListView lv = (ListView) m.findViewById(R.id.list_app);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// getView with a null convert view inflates a new row each time, e.g. "alpha/System
			// App;Beta/User Installed App;".
			View row = lv.getAdapter().getView(i, null, lv);
			s.append(((TextView) row.findViewById(R.id.txtApTitle)).getText()).append('/')
					.append(((TextView) row.findViewById(R.id.txtApDscp)).getText()).append(';');
		}
		return s.toString();
	}

	/** The search filters on a worker thread: waits for its rows. */
	static void awaitRows(M m, String expected) throws InterruptedException {
		// At most 100 tries of about 20 ms each, then a failing assertion shows the rows actually
		// present.
		for (int i = 0; i < 100 && !expected.equals(rows(m)); i++)
			idle(20);
		assertEquals(expected, rows(m));
	}

	static <T extends View> T find(View root, Class<T> type) {
		// Depth first: the root itself wins, then the first match in child order; null when no
		// view is of that type.
		if (type.isInstance(root))
			return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	static void idle(int millis) throws InterruptedException {
		// The real sleep gives M's worker threads time to run, since idleFor only moves the main
		// looper's clock.
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static int lockedRows(String pkg) {
		SQLiteDatabase db = new D(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// Counts the rows for the package, so a package stored twice reads as 2. Each call opens
		// and closes its own helper.
		int rows = (int) DatabaseUtils.queryNumEntries(db, D.tableName, "lst=?", new String[] { pkg });
		db.close();
		return rows;
	}

	@Test
	public void launcherStartsMWithLaunchableAppsSorted() throws Exception {
		install("org.example.beta", "Beta", false, true);
		// "alpha" is lowercase and a system app. Sorting ignores case, so it comes before "Beta"
		// even though 'B' sorts before 'a' in plain string order.
		install("org.example.alpha", "alpha", true, true);
		// Installed but not launchable, so it is expected to be missing from the list.
		install("org.example.hidden", "Hidden", false, false);
		M m = launch();
		assertEquals("alpha/System App;Beta/User Installed App;", rows(m));
		ListView lv = (ListView) m.findViewById(R.id.list_app);
		View row = lv.getAdapter().getView(0, null, lv);
		// The row's icon is expected to be set even for a fake package with no icon of its own.
		assertNotNull(((ImageView) row.findViewById(R.id.imageIco)).getDrawable());
	}

	@Test
	public void filterPopupOnRefreshItemKeepsSystemOrUserApps() throws Exception {
		install("org.example.sys", "Sys", true, true);
		install("org.example.usr", "Usr", false, true);
		M m = launch();
		String[] expected = { "Sys/System App;", "Usr/User Installed App;" };
		// The previous pick is shown as checked. Round 1: item 0 is checked, clicking position 1
		// stores p_filter 2 and keeps only Sys. Round 2: item 1 is checked, clicking position 2
		// stores 3 and keeps only Usr.
		for (int pick = 1; pick <= 2; pick++) {
			shadowOf(m).clickMenuItem(R.id.action_filter);
			List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(m.getWindowManager())).getViews();
			// The popup is the window added last to the window manager; its list holds the three
			// filter items.
			ListView items = find(windows.get(windows.size() - 1), ListView.class);
			assertEquals(3, items.getAdapter().getCount());
			assertTrue(((MenuItem) items.getAdapter().getItem(pick - 1)).isChecked());
			items.performItemClick(null, pick, 0);
			assertEquals(pick + 1, PreferenceManager.getDefaultSharedPreferences(m).getInt("p_filter", 0));
			waitForList(m);
			assertEquals(expected[pick - 1], rows(m));
		}
	}

	@Test
	public void searchItemOpensSearchViewThatFiltersByTitleIgnoringCase() throws Exception {
		install("org.example.cam", "Camera", false, true);
		install("org.example.cal", "Calculator", false, true);
		M m = launch();
		ListView lv = (ListView) m.findViewById(R.id.list_app);
		((CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.chk)).performClick();
		// The SearchView is found before the item is clicked; the click is expected to expand it.
		SearchView search = find(m.getWindow().getDecorView(), SearchView.class);
		shadowOf(m).clickMenuItem(R.id.action_search);
		assertFalse(search.isIconified());
		search.setQuery("cAM", false);
		awaitRows(m, "Camera/User Installed App;");
		// Row 0 was Calculator when it was checked. After filtering, row 0 is Camera and shows
		// unchecked, so the check follows the app, not the position.
		assertFalse(((CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.chk)).isChecked());
		search.setQuery("", false);
		awaitRows(m, "Calculator/User Installed App;Camera/User Installed App;");
		// Submitting the query is expected to toast the query text.
		search.setQuery("cal", true);
		assertEquals("cal", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshItemLoadsNewlyInstalledApps() throws Exception {
		install("org.example.one", "One", false, true);
		M m = launch();
		// The package is installed after the first load, so only a refresh can show it.
		install("org.example.two", "Two", false, true);
		m.findViewById(R.id.action_refresh).performClick();
		waitForList(m);
		assertEquals("One/User Installed App;Two/User Installed App;", rows(m));
	}

	@Test
	public void checkingARowLocksItsPackageOnceAndUncheckingUnlocks() throws Exception {
		install("org.example.bank", "Bank", false, true);
		M m = launch();
		ListView lv = (ListView) m.findViewById(R.id.list_app);
		CheckBox box = lv.getAdapter().getView(0, null, lv).findViewById(R.id.chk);
		// Two views inflated for the same row. Clicking the second box, whose state was built
		// before the first click, must not add a second row.
		CheckBox sameRow = lv.getAdapter().getView(0, null, lv).findViewById(R.id.chk);
		box.performClick();
		assertEquals("Locked: org.example.bank", ShadowToast.getTextOfLatestToast());
		sameRow.performClick();
		assertEquals(1, lockedRows("org.example.bank"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(m).getBoolean("lstUpdt", false));

		// After a refresh the row is rebuilt from the database and shows as checked.
		m.findViewById(R.id.action_refresh).performClick();
		waitForList(m);
		box = lv.getAdapter().getView(0, null, lv).findViewById(R.id.chk);
		assertTrue(box.isChecked());
		box.performClick();
		assertEquals("Unlocked: org.example.bank", ShadowToast.getTextOfLatestToast());
		assertEquals(0, lockedRows("org.example.bank"));
	}

	@Test
	public void settingsItemOpensPrefAct() throws Exception {
		M m = launch();
		shadowOf(m).clickMenuItem(R.id.action_settings);
		Intent started;
		// Other activities may be started too, so intents are drained until PrefAct's appears or
		// none remain.
		while ((started = shadowOf(m).getNextStartedActivity()) != null
				&& !PrefAct.class.getName().equals(started.getComponent().getClassName()))
			;
		assertNotNull(started);
	}

	@Test
	public void interstitialAdIsShownThirtySecondsAfterStart() throws Exception {
		M m = launch();
		// Earlier logs are dropped so that only shows after launch are counted.
		ShadowLog.clear();
		// 29 s without a show and one show by 31 s place the timer at about 30 s after start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
	}
}
