/*
 * Runs in the background and reacts to the proximity sensor. When the screen is lit and the sensor
 * stays covered, it starts ScreenLockActivity. When the screen is off and the sensor is uncovered,
 * it takes a wake lock that turns the screen on. Each onStartCommand call re-reads the
 * preferences, picks which sensors to listen to, arms the wake-lock chain and rebuilds the
 * foreground notification. onSensorChanged then acts on readings through shared fields, several of
 * them public and static. Accelerometer and magnetometer readings are combined into a tilt angle
 * that can gate locking.
 */
package it.rendaren.screenwakeup;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("Wakelock")
public class ScreenWakeUpService extends Service implements SensorEventListener {
	/**
	 * Assigned in onCreate before any start command arrives; timer tasks and other classes read it
	 * through this static field.
	 */
	public static SharedPreferences prefs;
	private static BroadcastReceiver mScreenCheckReceiver;
	/**
	 * Non-null only if the "lowbat" preference was on when onCreate ran; onDestroy unregisters it
	 * and resets it to null.
	 */
	private static BatteryReceiver mBatteryReceiver = null;
	private SensorManager mSensorManager;
	private Sensor mProximity, mAccel, mMagnet;
	/**
	 * Created lazily when the "unlock" preference is set; kept static so reenableKeyguard can
	 * restore the lock screen without an instance.
	 */
	private static KeyguardLock keyguardLock = null;
	public static DevicePolicyManager mDPM;
	public static ComponentName mLockAdmin;
	/**
	 * True while auto-lock is paused; near readings on a lit screen then return before arming the
	 * lock timer.
	 */
	public static boolean timeOut = false;
	/**
	 * Integer.MAX_VALUE means no level is known yet; lowBat stays false and the summary shows no
	 * level.
	 */
	public static int batteryLevel = Integer.MAX_VALUE;
	/**
	 * Stays at Integer.MAX_VALUE until an orientation is computed; with "lockbelow" on, that value
	 * is never below the lockangle threshold, so locking is blocked until then.
	 */
	public static int phoneAngle = Integer.MAX_VALUE;
	public static final int REQUEST_CODE_ENABLE_ADMIN = 1;

	private boolean screenOn;
	/**
	 * stopDelay is the length of one wake-lock period in ms, and stopRepeat is the number of
	 * periods still to run.
	 */
	private int stopDelay, stopRepeat;
	/**
	 * Running extremes of every proximity reading seen; they adapt the near/far test to the value
	 * range of the sensor in use.
	 */
	private float min = Float.MAX_VALUE, max = Float.MIN_VALUE;
	/**
	 * lockTimerOn is true from a near reading until the lock timer fires; a far reading clears it.
	 * snoozeTimerOn makes the next far reading be ignored instead of waking the screen.
	 */
	private boolean lockTimerOn = false, snoozeTimerOn = false;
	/**
	 * justOff makes the proximity listener register only once per screen-off; a screen-on command
	 * sets it back to true.
	 */
	private boolean prorateTimerOn = false, justOff = true, lowBat = false;
	/**
	 * Copies of the latest accelerometer and magnetometer values; both must be present before a
	 * rotation matrix is computed.
	 */
	private float[] lastMagFields = null;
	private float[] lastAccels = null;
	private float[] rotationMatrix = new float[9];
	private float[] orientation = new float[3];
	private static Timer pauseTimer;
	/**
	 * Volatile because the timer thread reassigns it inside prorateWake while onDestroy reads it.
	 */
	private volatile Timer prorateTimer;
	private Timer lockTimer;

	@Override
	public void onCreate() {
		// Configurazioni e registrazione dei receiver
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnet = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mLockAdmin = new ComponentName(this, AdminReceiver.class);
		mDPM = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);

		// Screen on/off broadcasts are delivered only to receivers registered at runtime, so this
		// is registered here, not in the manifest.
		IntentFilter mScreenCheckFilter = new IntentFilter(
				Intent.ACTION_SCREEN_ON);
		mScreenCheckFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mScreenCheckReceiver = new ScreenCheckReceiver();
		registerReceiver(mScreenCheckReceiver, mScreenCheckFilter);

		// Read once at creation; a later change to "lowbat" takes effect only when the service is
		// created again.
		if (prefs.getBoolean("lowbat", false)) {
			mBatteryReceiver = new BatteryReceiver();
			registerReceiver(mBatteryReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
		}
	}

	@Override
	public void onDestroy() {
		// Restores the lock screen so it does not stay disabled after the service is gone.
		reenableKeyguard();
		if (prorateTimer != null)
			prorateTimer.cancel();
		// Removes this listener from every sensor, including accelerometer and magnetometer.
		mSensorManager.unregisterListener(this);
		unregisterReceiver(mScreenCheckReceiver);
		if (mBatteryReceiver != null) {
			unregisterReceiver(mBatteryReceiver);
			mBatteryReceiver = null;
		}
	}

	/**
	 * Static so it can be called without a running instance; clearing the field makes the next
	 * disable create a fresh lock.
	 */
	static void reenableKeyguard() {
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean autolock = prefs.getBoolean("autolock", true);

		if (!prefs.getBoolean("enable", true))
			this.endService();

		// Example: level 8 with minbat "10" gives true; with batteryLevel still at
		// Integer.MAX_VALUE it is always false.
		lowBat = batteryLevel <= Integer.parseInt(prefs.getString("minbat",
				"10"));

		try {
			// Refreshes the "lowbat" summary only while the settings screen is open; any exception
			// is printed and ignored, so the service keeps going.
			if (ScreenWakeUpActivity.preferenceActivity != null) {
				Preference prefItem = ScreenWakeUpActivity.preferenceActivity
						.findPreference("lowbat");
				String lowbat_summary = getResources().getString(
						R.string.lowbat_summary);

				if (batteryLevel < Integer.MAX_VALUE)
					prefItem.setSummary(new StringBuilder(lowbat_summary)
							.append(String.format(
									getResources().getString(
											R.string.currentlevel),
									batteryLevel)).append("%)").toString());
				else
					prefItem.setSummary(lowbat_summary);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A sticky service can be restarted with a null intent; then only the notification is
		// rebuilt.
		if (intent != null) {
			if (intent.hasExtra("startup") && !prefs.getBoolean("startup", true))
				this.endService();

			// A "timeout" extra toggles the temporary pause of auto-lock. A second request while
			// paused resumes at once. Otherwise the pause is lifted after 300000 ms, five minutes,
			// unless already resumed; a new pause cancels the timer of an earlier one.
			if (intent.hasExtra("timeout")) {
				if (timeOut) {
					timeOut = false;
					// Resuming sends a new start command so the notification is rebuilt. That
					// command finds timeOut false and its extra false, so it does not pause again.
					startService(new Intent(this, ScreenWakeUpService.class)
							.putExtra("timeout", false));
				} else if (intent.getBooleanExtra("timeout", false)) {
					timeOut = true;
					if (pauseTimer != null)
						pauseTimer.cancel();
					pauseTimer = new Timer();
					pauseTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (timeOut) {
								timeOut = false;
								startService(new Intent(ScreenWakeUpService.this,
										ScreenWakeUpService.class).putExtra("timeout", false));
							}
						}
					}, 300000);
				}
			}

			// Without a "screen_on" extra, the current screen state from PowerManager is used.
			screenOn = intent.getBooleanExtra("screen_on",
					((PowerManager) getSystemService(POWER_SERVICE)).isScreenOn());

			if (screenOn) {
				// Setting stopRepeat to 0 makes a running wake-lock chain end at its next tick.
				// sensorOff then does nothing because screenOn is true.
				stopRepeat = 0;
				justOff = true;

				// The proximity sensor drives locking; the tilt sensors are added only when
				// locking depends on the angle.
				if (!lowBat && autolock) {
					mSensorManager.registerListener(this, mProximity,
							SensorManager.SENSOR_DELAY_NORMAL);
					if (prefs.getBoolean("lockbelow", false)) {
						mSensorManager.registerListener(this, mAccel,
								SensorManager.SENSOR_DELAY_NORMAL);
						mSensorManager.registerListener(this, mMagnet,
								SensorManager.SENSOR_DELAY_NORMAL);
					}
				} else
					mSensorManager.unregisterListener(this);
			} else {
				// The tilt is only used for locking, so those sensors are dropped while the screen
				// is off.
				mSensorManager.unregisterListener(this, mAccel);
				mSensorManager.unregisterListener(this, mMagnet);

				if (prefs.getBoolean("autowakeup", true)) {
					if (!lowBat && justOff) {
						mSensorManager.registerListener(this, mProximity,
								SensorManager.SENSOR_DELAY_NORMAL);
						justOff = false;
					}

					// Maps the setting to period and count. For example, 10 gives 75 s × 8 = 600 s
					// and 60 gives 90 s × 40 = 3600 s. 0 repeats without practical end, and any
					// other value keeps the previous figures.
					switch (Integer.parseInt(prefs.getString("stopdelay", "5"))) {
					case 0:
						stopDelay = 90000;
						stopRepeat = Integer.MAX_VALUE;
						break;
					case 1:
						stopDelay = 30000;
						stopRepeat = 2;
						break;
					case 2:
						stopDelay = 30000;
						stopRepeat = 4;
						break;
					case 5:
						stopDelay = 60000;
						stopRepeat = 5;
						break;
					case 10:
						stopDelay = 75000;
						stopRepeat = 8;
						break;
					case 15:
						stopDelay = 90000;
						stopRepeat = 10;
						break;
					case 30:
						stopDelay = 90000;
						stopRepeat = 20;
						break;
					case 60:
						stopDelay = 90000;
						stopRepeat = 40;
						break;
					}

					prorateWake();

					// With "unlock" on, the keyguard is disabled while the screen is off, so a
					// wake-up shows no lock screen until reenableKeyguard runs.
					if (prefs.getBoolean("unlock", false)) {
						if (keyguardLock == null) {
							KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
							keyguardLock = mKeyguardManager
									.newKeyguardLock("ScreenWakeUp");
						}
						keyguardLock.disableKeyguard();
					}
				} else
					sensorOff();
			}
		}

		if (prefs.getBoolean("showicon", true)) {
			Intent notifIntent = null;
			String notifTitle = "", notifText = "";
			int notifIcon = 0;
			int notify = Integer.parseInt(prefs.getString("notify", "0"));

			// The notify setting chooses the tap action: 0 opens settings, 1 locks the screen, 2
			// toggles the auto-lock pause.
			switch (notify) {
			case 0:
				notifIntent = new Intent(this, ScreenWakeUpActivity.class);
				notifTitle = getResources().getString(R.string.pref_notif);
				if (lowBat)
					notifIcon = R.drawable.ic_npref_x;
				else
					notifIcon = R.drawable.ic_npref;
				break;
			case 1:
				notifIntent = new Intent(this, ScreenLockActivity.class);
				notifTitle = getResources().getString(R.string.lock_notif);
				if (lowBat)
					notifIcon = R.drawable.ic_nlock_x;
				else
					notifIcon = R.drawable.ic_nlock;
				break;
			// Mode 2 falls back to the lock action when the pause cannot apply: low battery or
			// auto-lock off.
			case 2:
				notifIntent = new Intent(this, ScreenWakeUpService.class);
				if (timeOut) {
					notifTitle = getResources().getString(
							R.string.resume_notif);
					notifIcon = R.drawable.ic_nlock_r;
					break;
				}
				if (lowBat) {
					notifIntent = new Intent(this, ScreenLockActivity.class);
					notifTitle = getResources().getString(R.string.lock_notif);
					notifIcon = R.drawable.ic_nlock_x;
					break;
				}
				if (!autolock) {
					notifIntent = new Intent(this, ScreenLockActivity.class);
					notifTitle = getResources().getString(R.string.lock_notif);
					notifIcon = R.drawable.ic_nlock;
					break;
				}
				notifTitle = getResources().getString(R.string.temp_notif);
				notifIcon = R.drawable.ic_nlock_g;
				break;
			}

			// Low battery takes priority over the pause in the text, and the pause over the normal
			// running text.
			if (lowBat)
				notifText = getResources().getString(R.string.nowakeup_notif);
			else if (timeOut)
				notifText = getResources().getString(R.string.nolock_notif);
			else
				notifText = getResources().getString(R.string.running_notif);

			Notification.Builder notification = new Notification.Builder(this)
					.setSmallIcon(notifIcon).setTicker(notifText)
					.setWhen(System.currentTimeMillis())
					.setContentTitle(notifTitle).setContentText(notifText);
			// Only in mode 2 with auto-lock active does a tap restart this service with
			// timeout=true, which onStartCommand toggles.
			if (notify == 2 && !lowBat && autolock)
				notification.setContentIntent(PendingIntent.getService(this, 0,
								notifIntent.putExtra("timeout", true), 0));
			else
				notification.setContentIntent(PendingIntent.getActivity(this, 0,
								notifIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0));
			// The fixed id makes each call replace the same notification.
			startForeground(5454, notification.build());
		} else
			stopForeground(true);

		return START_STICKY;
	}

	private int endService() {
		stopSelf();
		return START_NOT_STICKY;
	}

	/**
	 * Holds a partial wake lock for stopDelay and re-arms itself one second before it expires, so
	 * the CPU stays awake across stopRepeat periods. Example: setting 5 gives 5 periods of 60 s,
	 * about five minutes, before sensorOff runs. The prorateTimerOn guard stops a second chain
	 * from starting while one is active, and onDestroy cancels the chain.
	 */
	private void prorateWake() {
		// Acquiring with a timeout makes each lock release itself after stopDelay, so no release
		// call is needed.
		if (!prorateTimerOn) {
			((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "ScreenWakeUp").acquire(
					stopDelay);
			stopRepeat--;
			prorateTimerOn = true;

			prorateTimer = new Timer();
			prorateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					prorateTimerOn = false;
					// With stopRepeat at Integer.MAX_VALUE the chain in practice keeps running
					// until the screen turns on.
					if (stopRepeat > 0)
						prorateWake();
					else
						sensorOff();
				}
			}, (stopDelay - 1000));
		}
	}

	private void sensorOff() {
		// The proximity sensor keeps listening after the chain ends unless the screen is off and
		// "proxoff" is set.
		if (!screenOn && prefs.getBoolean("proxoff", false))
			mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float dist, margin;

		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			lastAccels = event.values.clone();
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			lastMagFields = event.values.clone();
			break;
		case Sensor.TYPE_PROXIMITY:
			dist = event.values[0];
			min = Math.min(min, dist);
			max = Math.max(max, dist);
			// Near/far is a fifth of the observed range. With readings 0 and 5, margin is 1: 5
			// counts as far and 0 as near. With a single distinct value, margin is 0 and neither
			// branch fires.
			margin = (max - min) / 5;
			if (dist > max - margin) {
				// A far reading on a lit screen cancels a pending lock.
				if (screenOn)
					lockTimerOn = false;
				else if (prefs.getBoolean("autowakeup", true)) {
					// A far reading that ends a snooze cover is swallowed, so no wake-up happens.
					if (snoozeTimerOn)
						snoozeTimerOn = false;
					else {
						// ACQUIRE_CAUSES_WAKEUP turns the screen on; the lock lasts wakedelay
						// seconds. For example, "7" gives 7000 ms.
						int wakeFlags = PowerManager.ACQUIRE_CAUSES_WAKEUP;
						if (prefs.getBoolean("wakelock", false))
							wakeFlags |= PowerManager.FULL_WAKE_LOCK;
						else
							wakeFlags |= PowerManager.SCREEN_DIM_WAKE_LOCK;

						int wakeDelay = Integer.parseInt(prefs.getString(
								"wakedelay", "7")) * 1000;

						((PowerManager) getSystemService(POWER_SERVICE))
								.newWakeLock(wakeFlags, "ScreenWakeUp")
								.acquire(wakeDelay);
					}
				}
			} else if (dist < min + margin) {
				if (screenOn) {
					if (!timeOut) {
						// During a call, incall 0 never locks and 1 locks only with a Bluetooth or
						// wired headset; any other value locks as usual.
						if (((AudioManager) getSystemService(AUDIO_SERVICE))
								.getMode() == AudioManager.MODE_IN_CALL) {
							int incall = Integer.parseInt(prefs.getString(
									"incall", "1"));

							if (incall == 0)
								return;
							else if (incall == 1) {
								AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
								if (!audio.isBluetoothA2dpOn()
										&& !audio.isBluetoothScoOn()
										&& !audio.isWiredHeadsetOn())
									return;
							}
						}

						// In landscape the screen locks only when "landscape" is on.
						if (!prefs.getBoolean("landscape", false)
								&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							return;

						// "checked" holds package names separated by semicolons; the foreground
						// app is skipped if listed. Prefixing ";" lets the first entry match. For
						// example, "a;b;" becomes ";a;b;", which contains ";a;".
						ActivityManager.RunningTaskInfo foregroundTaskInfo = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
								.getRunningTasks(1).get(0);
						String checkedPackages = prefs.getString("checked", "");
						if (!(";" + checkedPackages).contains(new StringBuilder(";").append(
								foregroundTaskInfo.topActivity.getPackageName())
								.append(";").toString())) {

							// The lock only fires if the phone stays covered for lockdelay
							// seconds. A far reading on a lit screen clears lockTimerOn, and the
							// next near reading cancels the earlier timer.
							lockTimerOn = true;
							if (lockTimer != null)
								lockTimer.cancel();
							lockTimer = new Timer();
							lockTimer.schedule(
									new TimerTask() {
										@Override
										public void run() {
											// With "lockbelow" on, the angle must also be under
											// lockangle. For example, -20 < -5 locks, while 10
											// does not.
											if (lockTimerOn
													&& (!prefs
															.getBoolean(
																	"lockbelow",
																	false) || phoneAngle < Integer
															.parseInt(prefs
																	.getString(
																			"lockangle",
																			"-5")))) {
												final Intent lockIntent = new Intent(
														ScreenWakeUpService.this,
														ScreenLockActivity.class);
												lockIntent
														.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(lockIntent);
											}
											// Cleared whether or not the lock fired, so the next
											// near reading starts fresh.
											lockTimerOn = false;
										}
									},
									Integer.parseInt(prefs.getString(
											"lockdelay", "2")) * 1000);
						} else
							return;
					} else
						return;
				} else if (prefs.getBoolean("snooze", false)) {
					// Covering the sensor with the screen off suppresses the next wake-up, unless
					// the cover ends after snoozedelay seconds (default 2).
					snoozeTimerOn = true;
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							snoozeTimerOn = false;
						}
					}, Integer.parseInt(prefs.getString("snoozedelay", "2")) * 1000);
				}
			} else
				break;
		}
		// Runs after every event that reaches the end of the switch, including proximity ones.
		// Returns taken inside the near branch skip it.
		if (lastAccels != null
				&& lastMagFields != null
				&& SensorManager.getRotationMatrix(rotationMatrix, null,
						lastAccels, lastMagFields)) {
			SensorManager.getOrientation(rotationMatrix, orientation);
			// Landscape uses roll and portrait uses pitch, negated and in degrees. For example, a
			// pitch of -0.5 rad gives about 28.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				phoneAngle = (int) -Math.toDegrees(orientation[2]);
			else
				phoneAngle = (int) -Math.toDegrees(orientation[1]);

			try {
				// Shows the live angle in the "lockangle" summary while settings are open and
				// "lockbelow" is on.
				if (ScreenWakeUpActivity.preferenceActivity != null) {
					Preference prefItem = ScreenWakeUpActivity.preferenceActivity
							.findPreference("lockangle");
					String lockangle_summary = getResources().getString(
							R.string.lockangle_summary);

					if (prefs.getBoolean("lockbelow", false))
						prefItem.setSummary(new StringBuilder(lockangle_summary)
								.append(String.format(
										getResources().getString(
												R.string.currentangle),
										phoneAngle)).toString());
					else
						prefItem.setSummary(lockangle_summary);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Required by SensorEventListener; accuracy changes need no handling.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound, so no binder is offered.
		return null;
	}
}
