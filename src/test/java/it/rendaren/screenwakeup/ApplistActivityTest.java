/*
 * Checks the app picker. It shows a progress view until its background load has run, lists
 * installed apps with label and package name, and toggles a checkbox on each tap. It saves the
 * checked packages only when the activity is destroyed. Background loads are caught in a list
 * instead of running, so the test decides when loading happens. loaded() drains that list and
 * idles the main looper so the result reaches the screen.
 */
package it.rendaren.screenwakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ApplistActivityTest extends Device {
	/**
	 * Tasks handed to the AsyncTask executor wait here until loaded() runs them.
	 */
	private final List<Runnable> loads = new ArrayList<>();

	/**
	 * Registers a package whose label is plain text, so the list can show it without any
	 * resources.
	 */
	private void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Runs the background loads held back so far and returns the list once its adapter is set. */
	private ListView loaded(ApplistActivity activity) {
		for (Runnable load : loads)
			load.run();
		loads.clear();
		// Idling runs what the finished loads posted back to the main thread, which is what hides
		// the progress view.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getListView();
	}

	@Test
	public void listsAppsByNameAndSavesTheCheckedOnes() {
		// From here on, background loads queue in loads instead of running.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		install("org.zeta", "Zeta");
		install("com.alpha", "alpha");
		ScreenWakeUpService.prefs = null;
		ScreenWakeUpActivity settings = Robolectric.buildActivity(ScreenWakeUpActivity.class).setup().get();
		// The picker is started through the settings entry "applist", and the intent it sends is
		// reused below.
		settings.findPreference("applist").performClick(settings.getPreferenceScreen());
		Intent opened = shadowOf(settings).getNextStartedActivity();

		ActivityController<ApplistActivity> controller = Robolectric.buildActivity(ApplistActivity.class, opened).setup();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.progress).getVisibility());
		ListView list = loaded(controller.get());
		assertEquals(View.GONE, controller.get().findViewById(R.id.progress).getVisibility());
		// Expected order puts alpha first and Zeta last, which a case-sensitive sort of the labels
		// would reverse.
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("alpha", ((TextView) first.findViewById(R.id.app_name)).getText().toString());
		assertEquals("com.alpha", ((TextView) first.findViewById(R.id.package_name)).getText().toString());
		assertEquals("Zeta", ((TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.app_name)).getText().toString());
		assertFalse(((CheckBox) first.findViewById(R.id.checkBox)).isChecked());

		// A tap on position 0 checks alpha. Two taps on position 1 check and then uncheck the next
		// app, so only alpha ends up saved.
		list.performItemClick(first, 0, 0);
		list.performItemClick(first, 1, 1);
		list.performItemClick(first, 1, 1);
		controller.pause().stop().destroy();
		// Saved form is each checked package name followed by a semicolon.
		assertEquals("com.alpha;", prefs.getString("checked", ""));

		// A second picker restores the saved choice once its load has run.
		list = loaded(Robolectric.buildActivity(ApplistActivity.class).setup().get());
		assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox)).isChecked());

		// A picker closed before its load runs must leave the saved value as it was.
		Robolectric.buildActivity(ApplistActivity.class).setup().pause().stop().destroy();
		assertEquals("com.alpha;", prefs.getString("checked", ""));
	}
}
