/*
 * Makes sure the app is a device administrator and then locks the screen. It fills the service's
 * static mLockAdmin and mDPM, which reenableKeyguard and other code may use later. If admin is not
 * active it asks the user to grant it. If admin is active it first goes to the home screen during
 * a call, re-enables the keyguard, locks the device, and may vibrate. The activity closes itself
 * two seconds later in every case.
 */
package it.rendaren.screenwakeup;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

public class ScreenLockActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ScreenWakeUpService.mLockAdmin = new ComponentName(this, AdminReceiver.class);
		ScreenWakeUpService.mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		boolean active = ScreenWakeUpService.mDPM.isAdminActive(ScreenWakeUpService.mLockAdmin);

		if (!active) {
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ScreenWakeUpService.mLockAdmin);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, this.getResources()
					.getString(R.string.warning));
			startActivityForResult(intent, ScreenWakeUpService.REQUEST_CODE_ENABLE_ADMIN);
		} else {
			// During a call the home screen is brought forward before locking.
			if(((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL){
				Intent intent = new Intent(Intent.ACTION_MAIN);
			    intent.addCategory(Intent.CATEGORY_HOME);
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    startActivity(intent);
			}
			
			ScreenWakeUpService.reenableKeyguard();
			ScreenWakeUpService.mDPM.lockNow();
			
			if(ScreenWakeUpService.prefs!=null){
				// Vibrates only when the "vibrate" preference is on and the keyguard is not in
				// restricted input mode; "vibrlen" is the length in milliseconds, 200 by default.
				if(ScreenWakeUpService.prefs.getBoolean("vibrate", false) && !((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()){
					((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(Integer.parseInt(ScreenWakeUpService.prefs.getString("vibrlen", "200")));
				}
			}
		}

		// The timer runs on its own thread and calls finish after 2000 ms whether or not the admin
		// request has been answered.
		Timer timer = new Timer();	
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				finish();
				timer.cancel();
			}
		}, 2000);
	}
}
