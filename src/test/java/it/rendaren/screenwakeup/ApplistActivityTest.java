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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ApplistActivityTest extends Device {
	private void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Waits for the background load and returns the list once its adapter is set. */
	private ListView loaded(ApplistActivity activity) throws InterruptedException {
		ListView list = activity.getListView();
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return list;
	}

	@Test
	public void listsAppsByNameAndSavesTheCheckedOnes() throws Exception {
		install("org.zeta", "Zeta");
		install("com.alpha", "alpha");
		ScreenWakeUpService.prefs = null;
		ScreenWakeUpActivity settings = Robolectric.buildActivity(ScreenWakeUpActivity.class).setup().get();
		settings.findPreference("applist").performClick(settings.getPreferenceScreen());
		Intent opened = shadowOf(settings).getNextStartedActivity();

		ActivityController<ApplistActivity> controller = Robolectric.buildActivity(ApplistActivity.class, opened).setup();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.progress).getVisibility());
		ListView list = loaded(controller.get());
		assertEquals(View.GONE, controller.get().findViewById(R.id.progress).getVisibility());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("alpha", ((TextView) first.findViewById(R.id.app_name)).getText().toString());
		assertEquals("com.alpha", ((TextView) first.findViewById(R.id.package_name)).getText().toString());
		assertEquals("Zeta", ((TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.app_name)).getText().toString());
		assertFalse(((CheckBox) first.findViewById(R.id.checkBox)).isChecked());

		list.performItemClick(first, 0, 0);
		list.performItemClick(first, 1, 1);
		list.performItemClick(first, 1, 1);
		controller.pause().stop().destroy();
		assertEquals("com.alpha;", prefs.getString("checked", ""));

		list = loaded(Robolectric.buildActivity(ApplistActivity.class).setup().get());
		assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox)).isChecked());
	}
}
