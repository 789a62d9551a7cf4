/*
 * Drives the service with proximity, accelerometer and magnetometer readings and checks when it
 * starts the lock screen and how it holds wake locks. Each test starts a service and sends
 * readings to its listeners. It then either waits in real time with lockStartsWithin or advances
 * the main looper. Setup puts a home app in front and sets lockdelay and snoozedelay to "1". A
 * proximity reading of 0 covers the sensor and 5 uncovers it.
 */
package it.rendaren.screenwakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceSensorsTest extends Device {
	private Sensor proximity, accel, magnet;
	private SensorManager sensorManager;
	private AudioManager audio;

	@Before
	public void phone() {
		Sensor[] added = sensors(Sensor.TYPE_PROXIMITY, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
		proximity = added[0];
		accel = added[1];
		magnet = added[2];
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// autoLockRules matches the checked list against the package of this top task.
		foreground("com.example.home");
		prefs.edit().putString("lockdelay", "1").putString("snoozedelay", "1").commit();
	}

	private void foreground(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private void read(Sensor sensor, float... values) {
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build());
	}

	/**
	 * Sleeps in real time, then reports whether the next started activity is the lock screen.
	 * Reading it takes it off the queue.
	 */
	private boolean lockStartsWithin(long millis) throws InterruptedException {
		Thread.sleep(millis);
		Intent started = shadowOf(app).getNextStartedActivity();
		return started != null && started.getComponent().getClassName().equals(ScreenLockActivity.class.getName());
	}

	/**
	 * WakeLock exposes no getter for its flags, so they are read by reflection from the newest
	 * lock.
	 */
	private int wakeFlags() {
		return ReflectionHelpers.getField(ShadowPowerManager.getLatestWakeLock(), "mFlags");
	}

	/**
	 * With lockdelay "1", the lock comes between 700 and 1300 ms after the cover. A reading of 3.5
	 * after 0 does not cancel it.
	 */
	@Test
	public void coveredScreenLocksAfterLockDelay() throws Exception {
		startService(new Intent().putExtra("screen_on", true));
		read(proximity, 5);
		read(proximity, 0);
		read(proximity, 3.5f);

		assertFalse(lockStartsWithin(700));
		assertTrue(lockStartsWithin(600));
	}

	/**
	 * Each case covers the sensor where no lock may follow: a quick cover and uncover, while
	 * paused, in landscape, or with a checked app in front. A call blocks it too, both with incall
	 * "0" and a headset and with incall "1" without one. Only incall "1" with a headset on lets
	 * the lock through.
	 */
	@Test
	public void autoLockRules() throws Exception {
		startService(new Intent());
		read(proximity, 5);
		read(proximity, 0);
		read(proximity, 5);

		ScreenWakeUpService.timeOut = true;
		read(proximity, 0);
		ScreenWakeUpService.timeOut = false;

		RuntimeEnvironment.setQualifiers("land");
		read(proximity, 0);
		RuntimeEnvironment.setQualifiers("port");

		// Checked packages are each ended by a semicolon, and the home app is the second entry.
		prefs.edit().putString("checked", "com.other;com.example.home;").commit();
		read(proximity, 0);
		prefs.edit().putString("checked", "").commit();

		audio.setMode(AudioManager.MODE_IN_CALL);
		prefs.edit().putString("incall", "0").commit();
		audio.setWiredHeadsetOn(true);
		read(proximity, 0);
		prefs.edit().putString("incall", "1").commit();
		audio.setWiredHeadsetOn(false);
		read(proximity, 0);
		// One check covers every case above, since none of them may have started a lock.
		assertFalse(lockStartsWithin(1300));

		audio.setWiredHeadsetOn(true);
		read(proximity, 0);
		assertTrue(lockStartsWithin(1300));
	}

	/**
	 * Lying flat, with gravity 9.8 on z, no lock follows. Tilted, with -4.9 on y and 8.5 on z,
	 * about 30 degrees, the lock follows.
	 */
	@Test
	public void lockBelowNeedsTheAngle() throws Exception {
		prefs.edit().putBoolean("lockbelow", true).commit();
		startService(new Intent());
		read(proximity, 5);
		read(magnet, 0, 20, -40);
		read(accel, 0, 0, 9.8f);
		read(proximity, 0);
		assertFalse(lockStartsWithin(1300));

		read(accel, 0, -4.9f, 8.5f);
		read(proximity, 0);
		assertTrue(lockStartsWithin(1300));
	}

	/**
	 * Screen off holds a partial wake lock, and 3.5 after a cover still counts as covered.
	 * Uncovering to 5 takes a dim wake lock that turns the screen on. That lock is released after
	 * 6.9 s and before 7.1 s of looper time.
	 */
	@Test
	public void uncoveringWakesTheScreen() throws Exception {
		// Threads alive before the service starts are recorded, so the Timer thread it creates can
		// be told apart afterwards.
		Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
		ScreenWakeUpService service = startService(new Intent().putExtra("screen_on", false));
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK, wakeFlags());
		assertTrue(shadowOf(sensorManager).hasListener(service, proximity));
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		service.onStartCommand(new Intent().putExtra("timeout", false), 0, 2);

		read(proximity, 5);
		read(proximity, 0);
		read(proximity, 3.5f);
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK, wakeFlags());
		read(proximity, 5);

		assertEquals(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, wakeFlags());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		ShadowLooper.idleMainLooper(6900, TimeUnit.MILLISECONDS);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The Timer thread the service started must end within a second of onDestroy.
		Thread wakeChain = null;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!threads.contains(thread) && thread.getName().startsWith("Timer"))
				wakeChain = thread;
		service.onDestroy();
		wakeChain.join(1000);
		assertFalse(wakeChain.isAlive());
	}

	/**
	 * With snooze on, a cover then uncover keeps only the partial wake lock. With snooze off and
	 * wakelock on, uncovering takes a full wake lock that turns the screen on. With autowakeup off
	 * and proxoff on, screen off leaves no listener. With batteryLevel at 5, autowakeup on still
	 * leaves none after screen on then off.
	 */
	@Test
	public void wakeUpRules() {
		prefs.edit().putBoolean("snooze", true).commit();
		ScreenWakeUpService service = startService(new Intent().putExtra("screen_on", false));
		read(proximity, 5);
		read(proximity, 0);
		read(proximity, 5);
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK, wakeFlags());

		prefs.edit().putBoolean("snooze", false).putBoolean("wakelock", true).commit();
		read(proximity, 0);
		read(proximity, 5);
		assertEquals(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, wakeFlags());

		prefs.edit().putBoolean("autowakeup", false).putBoolean("proxoff", true).commit();
		service.onStartCommand(new Intent().putExtra("screen_on", false), 0, 2);
		assertFalse(shadowOf(sensorManager).hasListener(service));

		prefs.edit().putBoolean("autowakeup", true).commit();
		ScreenWakeUpService.batteryLevel = 5;
		service.onStartCommand(new Intent().putExtra("screen_on", true), 0, 3);
		service.onStartCommand(new Intent().putExtra("screen_on", false), 0, 4);
		assertFalse(shadowOf(sensorManager).hasListener(service));
	}

	/**
	 * Gravity of 4.9 on y and 8.5 on z gives atan(4.9/8.5), just under 30 degrees, and the
	 * lockangle summary shows it as 29°.
	 */
	@Test
	public void tiltAngleShowsInTheSettings() {
		prefs.edit().putBoolean("lockbelow", true).commit();
		ScreenWakeUpActivity settings = Robolectric.buildActivity(ScreenWakeUpActivity.class).setup().get();
		startService(new Intent());
		read(magnet, 0, 20, -40);
		read(accel, 0, 4.9f, 8.5f);

		assertTrue(settings.findPreference("lockangle").getSummary().toString().endsWith("(current angle: 29°)"));
	}
}
