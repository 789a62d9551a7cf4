/*
 * Checks the broadcasts that reach the service: battery changes crossing the minbat threshold,
 * boot, and the screen turning off or on. nextStart() idles the main looper so queued broadcasts
 * are handled before the next started service is read.
 */
package it.rendaren.screenwakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends Device {
	private Intent nextStart() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	private void battery(int level, int scale) {
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
	}

	/**
	 * With minbat 20, a scale of 0 is ignored. A reading of 9/50 = 18% crosses below the threshold
	 * and starts the service. Then 8/50 = 16% stays below and starts nothing. Finally 45/50 = 90%
	 * crosses back up and starts the service again.
	 */
	@Test
	public void crossingMinbatStartsTheServiceEachWay() {
		sensors(Sensor.TYPE_PROXIMITY);
		prefs.edit().putBoolean("lowbat", true).putString("minbat", "20").commit();
		ScreenWakeUpActivity settings = Robolectric.buildActivity(ScreenWakeUpActivity.class).setup().get();
		ScreenWakeUpService service = startService(new Intent());
		// Starts made during setup are cleared, so only those caused by broadcasts are seen.
		shadowOf(app).clearStartedServices();

		battery(90, 0);
		assertNull(nextStart());
		assertEquals(Integer.MAX_VALUE, ScreenWakeUpService.batteryLevel);
		battery(9, 50);
		assertEquals(ScreenWakeUpService.class.getName(), nextStart().getComponent().getClassName());
		assertEquals(18, ScreenWakeUpService.batteryLevel);
		battery(8, 50);
		assertNull(nextStart());

		// After another start command, the lowbat summary shows 16%, the level from the last
		// broadcast, even though that broadcast started nothing.
		service.onStartCommand(new Intent(), 0, 2);
		assertTrue(settings.findPreference("lowbat").getSummary().toString().endsWith("16%)"));

		battery(45, 50);
		assertEquals(ScreenWakeUpService.class.getName(), nextStart().getComponent().getClassName());
		assertEquals(90, ScreenWakeUpService.batteryLevel);
	}

	/**
	 * A start caused by boot is refused once the startup setting is false.
	 */
	@Test
	public void bootStartsTheServiceUnlessStartupIsOff() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent boot = nextStart();
		assertTrue(boot.hasExtra("startup"));

		assertFalse(shadowOf(startService(boot)).isStoppedBySelf());
		prefs.edit().putBoolean("startup", false).commit();
		assertTrue(shadowOf(startService(boot)).isStoppedBySelf());
	}

	/**
	 * Screen off is passed on at once and cancels a screen-on sent just before it. A lone
	 * screen-on reaches the service only after it has lasted, here somewhere between 300 and 800
	 * ms.
	 */
	@Test
	public void screenOffArrivesAtOnceScreenOnOnlyIfItLasts() throws Exception {
		startService(new Intent());
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(nextStart().getBooleanExtra("screen_on", true));
		// Waiting past the screen-on delay shows that the earlier screen-on was dropped.
		Thread.sleep(700);
		assertNull(nextStart());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertNull(nextStart());
		Thread.sleep(300);
		assertNull(nextStart());
		Thread.sleep(500);
		assertTrue(nextStart().getBooleanExtra("screen_on", false));
	}
}
