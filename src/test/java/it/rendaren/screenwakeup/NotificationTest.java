/*
 * Checks the service's foreground notification for each "notify" mode, under low battery, while
 * paused and with auto lock off. It also checks that taps on the pause notification switch the
 * paused state back and forth. Each check writes the mode, starts a new service, and reads the
 * icon, title, text and the component the tap opens.
 */
package it.rendaren.screenwakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends Device {
	/** Starts the service with this "notify" mode and checks its notification's icon, title, text and target. */
	private void check(String notify, int icon, int title, int text, Class<?> target) {
		prefs.edit().putString("notify", notify).commit();
		// A fresh service is started on each call, so the notification reflects the mode just
		// written.
		Notification notification = shadowOf(startService(new Intent())).getLastForegroundNotification();

		assertEquals(icon, notification.getSmallIcon().getResId());
		assertEquals(app.getString(title), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(text), notification.extras.getString(Notification.EXTRA_TEXT));
		ShadowPendingIntent tap = shadowOf(notification.contentIntent);
		assertEquals(target.getName(), tap.getSavedIntent().getComponent().getClassName());
		// The tap intent carries timeout=true exactly when it targets the service, and false for
		// either activity.
		assertEquals(target == ScreenWakeUpService.class, tap.getSavedIntent().getBooleanExtra("timeout", false));
	}

	/**
	 * Mode 0 opens the settings, mode 1 opens the lock screen, and mode 2 sends the tap back to
	 * the service.
	 */
	@Test
	public void eachModeOpensItsTarget() {
		check("0", R.drawable.ic_npref, R.string.pref_notif, R.string.running_notif, ScreenWakeUpActivity.class);
		check("1", R.drawable.ic_nlock, R.string.lock_notif, R.string.running_notif, ScreenLockActivity.class);
		check("2", R.drawable.ic_nlock_g, R.string.temp_notif, R.string.running_notif, ScreenWakeUpService.class);
	}

	/**
	 * With batteryLevel at 5, every mode shows a crossed icon and the no-wakeup text, and mode 2
	 * falls back to locking.
	 */
	@Test
	public void lowBatteryMarksTheIconAndLocksInsteadOfPausing() {
		ScreenWakeUpService.batteryLevel = 5;
		check("0", R.drawable.ic_npref_x, R.string.pref_notif, R.string.nowakeup_notif, ScreenWakeUpActivity.class);
		check("1", R.drawable.ic_nlock_x, R.string.lock_notif, R.string.nowakeup_notif, ScreenLockActivity.class);
		check("2", R.drawable.ic_nlock_x, R.string.lock_notif, R.string.nowakeup_notif, ScreenLockActivity.class);
	}

	/**
	 * While paused, mode 2 offers to resume. With autolock off it locks as mode 1 does instead of
	 * pausing.
	 */
	@Test
	public void pausedOffersResumeAndAutoLockOffLocks() {
		ScreenWakeUpService.timeOut = true;
		check("2", R.drawable.ic_nlock_r, R.string.resume_notif, R.string.nolock_notif, ScreenWakeUpService.class);
		ScreenWakeUpService.timeOut = false;
		prefs.edit().putBoolean("autolock", false).commit();
		check("2", R.drawable.ic_nlock, R.string.lock_notif, R.string.running_notif, ScreenLockActivity.class);
	}

	/**
	 * With showicon off, the service leaves the foreground and posts no notification.
	 */
	@Test
	public void noNotificationWithoutShowIcon() {
		prefs.edit().putBoolean("showicon", false).commit();
		ScreenWakeUpService service = startService(new Intent());

		assertNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void notificationTapPausesAndASecondResumes() {
		prefs.edit().putString("notify", "2").commit();
		// One controller keeps one service alive, so the later start commands, with ids 2 and 3,
		// reach the same instance.
		ServiceController<ScreenWakeUpService> controller = Robolectric.buildService(ScreenWakeUpService.class).create().startCommand(0, 1);
		Intent tap = shadowOf(shadowOf(controller.get()).getLastForegroundNotification().contentIntent).getSavedIntent();

		// First tap pauses the service.
		controller.withIntent(tap).startCommand(0, 2);
		assertTrue(ScreenWakeUpService.timeOut);

		// Second tap resumes it and makes the service start itself again with timeout false.
		controller.withIntent(tap).startCommand(0, 3);
		assertFalse(ScreenWakeUpService.timeOut);
		Intent again = shadowOf(controller.get()).getNextStartedService();
		assertEquals(ScreenWakeUpService.class.getName(), again.getComponent().getClassName());
		assertFalse(again.getBooleanExtra("timeout", true));
	}
}
