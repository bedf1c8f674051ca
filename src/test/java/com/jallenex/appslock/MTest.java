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
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MTest {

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
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		M m = (M) Robolectric.buildActivity(Class.forName(name).asSubclass(M.class), intent).setup().get();
		waitForList(m);
		return m;
	}

	static void waitForList(M m) throws InterruptedException {
		for (int i = 0; i < 100 && m.pd.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertFalse(m.pd.isShowing());
	}

	static String rows(M m) {
		ListView lv = (ListView) m.findViewById(R.id.list_app);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			s.append(((TextView) row.findViewById(R.id.txtApTitle)).getText()).append('/')
					.append(((TextView) row.findViewById(R.id.txtApDscp)).getText()).append(';');
		}
		return s.toString();
	}

	@Test
	public void launcherStartsMWithLaunchableAppsSorted() throws Exception {
		install("org.example.beta", "Beta", false, true);
		install("org.example.alpha", "alpha", true, true);
		install("org.example.hidden", "Hidden", false, false);
		M m = launch();
		assertEquals("alpha/System App;Beta/User Installed App;", rows(m));
	}
}
