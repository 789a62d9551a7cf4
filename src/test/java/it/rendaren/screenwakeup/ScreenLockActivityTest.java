/*
 * Checks the lock screen. Without admin rights it only asks for them and leaves the keyguard
 * unlocked. With rights granted and a call active, it sends the user home, enables the keyguard
 * lock again, locks, vibrates for vibrlen and finishes about two seconds later.
 */
package it.rendaren.screenwakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowKeyguardManager.ShadowKeyguardLock;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockActivityTest extends Device {
	@Test
	public void asksForAdminRightsWithoutThem() {
		ScreenLockActivity activity = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();

		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
	}

	@Test
	public void locksDuringACallVibratesAndCloses() throws Exception {
		grantAdmin();
		prefs.edit().putBoolean("unlock", true).putBoolean("vibrate", true).putString("vibrlen", "50").commit();
		// With unlock on, a start command for screen off leaves the keyguard lock disabled, and
		// the lock screen has to enable it again.
		startService(new Intent().putExtra("screen_on", false));
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		ShadowKeyguardLock lock = shadowOf(keyguard.newKeyguardLock("ScreenWakeUp"));
		assertFalse(lock.isEnabled());
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);

		ScreenLockActivity activity = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();

		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(lock.isEnabled());
		assertTrue(keyguard.isKeyguardLocked());
		// Vibration length comes from the vibrlen string, 50 ms here.
		assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertFalse(activity.isFinishing());
		// Finishing is delayed. It has not happened right after setup, but it has once 2.2 s have
		// passed and the main looper has run.
		Thread.sleep(2200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
