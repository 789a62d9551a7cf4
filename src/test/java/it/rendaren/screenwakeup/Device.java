/*
 * Gives each test class a fresh application with its default preferences and resets the service's
 * static fields. It also offers helpers that add sensors with a power draw, grant the device-admin
 * rights, and start the service with one start command.
 */
package it.rendaren.screenwakeup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Sets up Robolectric's stand-in device as a phone would be, and clears the app's static state. */
public abstract class Device {
	protected Application app;
	protected SharedPreferences prefs;

	/**
	 * Static fields of the service keep their values from one test to the next, so each one is set
	 * back here before every test.
	 */
	@Before
	public void resetApp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ScreenWakeUpService.prefs = prefs;
		ScreenWakeUpService.timeOut = false;
		ScreenWakeUpService.batteryLevel = Integer.MAX_VALUE;
		ScreenWakeUpService.phoneAngle = Integer.MAX_VALUE;
		// The private static battery receiver has no setter, so it is cleared by reflection.
		ReflectionHelpers.setStaticField(ScreenWakeUpService.class, "mBatteryReceiver", null);
	}

	/** Adds sensors of these types: 0.5 mA each, 6.8 mA for a magnetometer. */
	protected Sensor[] sensors(int... types) {
		SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor[] added = new Sensor[types.length];
		for (int i = 0; i < types.length; i++) {
			added[i] = ShadowSensor.newInstance(types[i]);
			// Sensor has no public setter for its power, so the field is written by reflection.
			// The settings screen sums these figures, for example 0.5 + 6.8 = 7.3 mA.
			ReflectionHelpers.setField(added[i], "mPower", types[i] == Sensor.TYPE_MAGNETIC_FIELD ? 6.8f : 0.5f);
			shadowOf(manager).addSensor(added[i]);
		}
		// Sensors are returned in the order their types were given.
		return added;
	}

	protected void grantAdmin() {
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(app, AdminReceiver.class));
	}

	/** Creates the service and hands it this start command, as Android would. */
	protected ScreenWakeUpService startService(Intent intent) {
		// The service is created and then given one start command with flags 0 and start id 1.
		return Robolectric.buildService(ScreenWakeUpService.class, intent).create().startCommand(0, 1).get();
	}
}
