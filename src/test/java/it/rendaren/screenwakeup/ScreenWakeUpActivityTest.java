/*
 * Checks the settings screen: which groups and sensor power figures it shows, how it reacts to
 * missing sensors or admin rights, and when option changes restart the service. It also checks
 * that the about, translations and license entries open screens with the matching raw text. Each
 * test adds the sensors and preferences it needs before opening a new activity, then reads started
 * or stopped services from the activity's shadow.
 */
package it.rendaren.screenwakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenWakeUpActivityTest extends Device {
	private ScreenWakeUpActivity open() {
		return Robolectric.buildActivity(ScreenWakeUpActivity.class).setup().get();
	}

	private void click(ScreenWakeUpActivity activity, String key) {
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
	}

	/**
	 * Returns true only if the next started service is ScreenWakeUpService. Reading it takes it
	 * off the queue, so each call looks at one new start.
	 */
	private boolean serviceStarted(Activity activity) {
		Intent started = shadowOf(activity).getNextStartedService();
		return started != null && started.getComponent().getClassName().equals(ScreenWakeUpService.class.getName());
	}

	/**
	 * With proximity, accelerometer and magnetometer present, enable lists the proximity draw of
	 * 0.5 mA. Lockbelow lists the accelerometer plus the magnetometer, 0.5 + 6.8 = 7.3 mA.
	 */
	@Test
	public void showsGroupsAndSensorPower() {
		sensors(Sensor.TYPE_PROXIMITY, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
		ScreenWakeUpActivity activity = open();

		// Five top-level entries; the wake-up group sits at index 2 and holds seven options.
		assertEquals(5, activity.getPreferenceScreen().getPreferenceCount());
		assertEquals(app.getString(R.string.wakeup_group), activity.getPreferenceScreen().getPreference(2).getTitle());
		assertEquals(7, ((PreferenceGroup) activity.getPreferenceScreen().getPreference(2)).getPreferenceCount());
		assertTrue(activity.findPreference("enable").getSummary().toString().endsWith("(0.5 mA)"));
		assertTrue(activity.findPreference("lockbelow").getSummary().toString().endsWith("(7.3 mA)"));
		assertTrue(activity.findPreference("lockbelow").isEnabled());
	}

	/**
	 * Without a magnetometer, lockbelow is greyed out and shown unchecked even though its stored
	 * value is true.
	 */
	@Test
	public void greysLockBelowWithoutMotionSensors() {
		sensors(Sensor.TYPE_PROXIMITY, Sensor.TYPE_ACCELEROMETER);
		prefs.edit().putBoolean("lockbelow", true).commit();
		CheckBoxPreference lockBelow = (CheckBoxPreference) open().findPreference("lockbelow");

		assertFalse(lockBelow.isEnabled());
		assertFalse(lockBelow.isChecked());
	}

	/**
	 * With no sensors at all, the screen shows the no_sensor toast and closes.
	 */
	@Test
	public void closesWithoutProximitySensor() {
		ScreenWakeUpActivity activity = open();

		assertEquals(app.getString(R.string.no_sensor), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Opened without admin rights, the screen asks for them for AdminReceiver with the warning
	 * text, and it still starts the service.
	 */
	@Test
	public void enableAsksForAdminRightsAndStartsTheService() {
		sensors(Sensor.TYPE_PROXIMITY);
		ScreenWakeUpActivity activity = open();

		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(new ComponentName(app, AdminReceiver.class), request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(app.getString(R.string.warning), request.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
		assertTrue(serviceStarted(activity));

		// This click turns enable off, which stops the service.
		click(activity, "enable");
		assertEquals(ScreenWakeUpService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());

		// With rights granted, turning enable back on starts the service without a new request.
		grantAdmin();
		click(activity, "enable");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(serviceStarted(activity));
	}

	/**
	 * Clicking admin removes the rights, stops the service and stores enable as false.
	 */
	@Test
	public void removeAdminStopsTheServiceAndDisables() {
		sensors(Sensor.TYPE_PROXIMITY);
		grantAdmin();
		ScreenWakeUpActivity activity = open();

		click(activity, "admin");

		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		assertFalse(dpm.isAdminActive(new ComponentName(app, AdminReceiver.class)));
		assertEquals(ScreenWakeUpService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertFalse(prefs.getBoolean("enable", true));
	}

	/**
	 * Each option change restarts the service while enable is on. Lowbat also resets the battery
	 * level to MAX_VALUE, and autolock clears the paused flag.
	 */
	@Test
	public void optionsReachTheServiceOnlyWhileEnabled() {
		sensors(Sensor.TYPE_PROXIMITY, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
		grantAdmin();
		ScreenWakeUpActivity activity = open();
		shadowOf(activity).clearStartedServices();

		click(activity, "lowbat");
		assertTrue(serviceStarted(activity));
		ScreenWakeUpService.batteryLevel = 5;
		click(activity, "lowbat");
		assertEquals(Integer.MAX_VALUE, ScreenWakeUpService.batteryLevel);
		assertTrue(serviceStarted(activity));

		ScreenWakeUpService.timeOut = true;
		click(activity, "autolock");
		assertFalse(ScreenWakeUpService.timeOut);
		assertTrue(serviceStarted(activity));

		for (String key : new String[] {"minbat", "notify"}) {
			// These options get their change listener called directly with the value "1" instead
			// of a click.
			activity.findPreference(key).getOnPreferenceChangeListener().onPreferenceChange(activity.findPreference(key), "1");
			assertTrue(key, serviceStarted(activity));
		}
		for (String key : new String[] {"lockbelow", "showicon"}) {
			click(activity, key);
			assertTrue(key, serviceStarted(activity));
		}

		((CheckBoxPreference) activity.findPreference("enable")).setChecked(false);
		// With enable unchecked, the same click starts nothing.
		click(activity, "showicon");
		assertFalse(serviceStarted(activity));
	}

	/**
	 * Expected text is read from src/main/res/raw relative to the working directory, so the path
	 * only resolves from the project root.
	 */
	@Test
	public void infoScreensShowTheirTexts() throws Exception {
		sensors(Sensor.TYPE_PROXIMITY);
		ScreenWakeUpActivity activity = open();
		String[] keys = {"about", "translations", "license"};
		Class<?>[] screens = {AboutActivity.class, TranslationsActivity.class, LicenseActivity.class};

		for (int i = 0; i < keys.length; i++) {
			click(activity, keys[i]);
			Intent opened = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			Activity info = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), opened).setup().get();
			String text = new String(Files.readAllBytes(Paths.get("src/main/res/raw", keys[i] + ".txt")), "UTF-8");
			assertEquals(text, ((TextView) info.findViewById(R.id.textview)).getText().toString());
		}
	}
}
