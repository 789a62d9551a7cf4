/*
 * Sets up a settings screen for a proximity-sensor service and manages the device-admin grant that
 * the service relies on. onCreate first fills static fields on ScreenWakeUpService: the admin
 * component, the DevicePolicyManager and the default shared preferences. It then loads the
 * preference XML, adds sensor power figures to two summaries and attaches a listener to each
 * entry. Most listeners send ScreenWakeUpService a new start request while "enable" is checked, so
 * the running service is told of the change. The enable checkbox starts or stops the service and
 * requests admin rights when they are missing.
 */
package it.rendaren.screenwakeup;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class ScreenWakeUpActivity extends PreferenceActivity {
	/**
	 * Holds the live instance. It is set in onCreate once the sensor check is done and set back to
	 * null in onDestroy.
	 */
	public static PreferenceActivity preferenceActivity = null;
	
	private CheckBoxPreference cbpEnable, cbpLowBat, cbpAutoLock, cbpLockBelow, cbpShowIcon;
	private ListPreference lpMinBat, lpNotify;
	private Preference pAdmin, pApplist, pAbout, pTranslations, pLicense;
	private SensorManager sensorManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		// These static fields are set before any listener or service start below, because every
		// admin check in this class reads them, and the app list reads prefs.
		ScreenWakeUpService.mLockAdmin = new ComponentName(this, AdminReceiver.class);
		ScreenWakeUpService.mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		ScreenWakeUpService.prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    addPreferencesFromResource(R.xml.prefs);
	    
	    sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
	    
	    // finish() only schedules the activity to close, so the rest of onCreate still runs and
	    // wires its listeners even when no proximity sensor is found.
	    if (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) {
	    	Toast.makeText(this, getString(R.string.no_sensor), Toast.LENGTH_LONG).show();
	    	finish();
	    } else {
	    	Preference prefItem = getPreferenceScreen().findPreference("enable");
			String enable_summary = getResources().getString(R.string.enable_summary);
	    	// Sensor.getPower() reports current draw in mA. That float is formatted into the
	    	// proximitypower string and appended to the base summary.
	    	prefItem.setSummary(enable_summary + String.format(getResources().getString(R.string.proximitypower), sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY).getPower()));
	    }
			
		preferenceActivity = this;
		
	    cbpEnable = (CheckBoxPreference)getPreferenceScreen().findPreference("enable");
	    
	    // The checked state comes from saved preferences, so a service that was enabled earlier is
	    // started again whenever this screen opens. startService does not wait for the admin
	    // dialog's result.
	    if (cbpEnable.isChecked()) {
	    	if (!ScreenWakeUpService.mDPM.isAdminActive(ScreenWakeUpService.mLockAdmin)) {
	            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
	            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ScreenWakeUpService.mLockAdmin);
	            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.warning));
	            // REQUEST_CODE_ENABLE_ADMIN identifies the admin request; the same code is used by the
	            // click listener below.
	            startActivityForResult(intent, ScreenWakeUpService.REQUEST_CODE_ENABLE_ADMIN);
	    	}
	    	
	    	startService(new Intent(this, ScreenWakeUpService.class));
	    }
	    
	    cbpEnable.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// For a CheckBoxPreference the click listener runs after the box has toggled, so
				// isChecked() here is the new state. A check means the user just turned the
				// feature on.
				if (cbpEnable.isChecked()) {
					if (!ScreenWakeUpService.mDPM.isAdminActive(ScreenWakeUpService.mLockAdmin)) {
			            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ScreenWakeUpService.mLockAdmin);
			            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.warning));
			            startActivityForResult(intent, ScreenWakeUpService.REQUEST_CODE_ENABLE_ADMIN);
			    	}
			    	
			    	startService(new Intent(ScreenWakeUpActivity.this, ScreenWakeUpService.class));
				} else
					stopService(new Intent(ScreenWakeUpActivity.this, ScreenWakeUpService.class));
				
				return true;
			}
		});
	    
	    pAdmin = getPreferenceScreen().findPreference("admin");
	    pAdmin.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Admin rights are removed only if they are active, but the service is always
				// stopped and enable is unchecked. This keeps the stored enable flag in line with
				// the stopped service.
				if (ScreenWakeUpService.mDPM.isAdminActive(ScreenWakeUpService.mLockAdmin))
					ScreenWakeUpService.mDPM.removeActiveAdmin(ScreenWakeUpService.mLockAdmin);
				
				stopService(new Intent(ScreenWakeUpActivity.this, ScreenWakeUpService.class));
				cbpEnable.setChecked(false);
				
				return true;
			}
		});
	    
	    cbpLowBat = (CheckBoxPreference)getPreferenceScreen().findPreference("lowbat");
	    cbpLowBat.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Turning the low-battery option off sets the shared battery level to the largest
				// int, which is above any real battery reading. The service is then sent a start
				// request only if enable is checked.
				if (!cbpLowBat.isChecked())
					ScreenWakeUpService.batteryLevel = Integer.MAX_VALUE;
				
				if (cbpEnable.isChecked())
					startService(new Intent(ScreenWakeUpActivity.this, ScreenWakeUpService.class));
				
				return true;
			}
		});
	    
	    lpMinBat = (ListPreference)getPreferenceScreen().findPreference("minbat");
	    // A change listener runs before the new value is saved, and returning true lets the list
	    // store it.
	    lpMinBat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				if (cbpEnable.isChecked())
					startService(new Intent(ScreenWakeUpActivity.this, ScreenWakeUpService.class));
					
				return true;
			}
		});
	    
	    cbpAutoLock = (CheckBoxPreference)getPreferenceScreen().findPreference("autolock");
	    cbpAutoLock.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (cbpEnable.isChecked())
					startService(new Intent(ScreenWakeUpActivity.this, ScreenWakeUpService.class));
				
				// The shared timeOut flag is cleared on every autolock toggle, whether or not the
				// service is enabled.
				ScreenWakeUpService.timeOut = false;
				
				return true;
			}
		});
	    
	    cbpLockBelow = (CheckBoxPreference)getPreferenceScreen().findPreference("lockbelow");
	    
	    // Lock-below needs both an accelerometer and a magnetic field sensor. If either is
	    // missing, the entry is disabled and unchecked, which also stores false for "lockbelow".
	    if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null ||
	    	sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
	    	cbpLockBelow.setEnabled(false);
			cbpLockBelow.setChecked(false);
	    } else {
	    	Preference prefItem = getPreferenceScreen().findPreference("lockbelow");
			String lockbelow_summary = getResources().getString(R.string.lockbelow_summary);
			// The two sensors' power draws are added, for example 0.5 mA + 0.6 mA = 1.1 mA, and
			// shown in the summary through the motionpower format string.
			float motionpower = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD).getPower()+sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER).getPower();
	    	prefItem.setSummary(lockbelow_summary + String.format(getResources().getString(R.string.motionpower), motionpower));
	    }
	    
	    cbpLockBelow.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (cbpEnable.isChecked())
					startService(new Intent(ScreenWakeUpActivity.this, ScreenWakeUpService.class));
				
				return true;
			}
		});
		
		// This entry and the about, translations and license entries only open another activity.
		// They never touch the service.
		pApplist = getPreferenceScreen().findPreference("applist");
		pApplist.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(ScreenWakeUpActivity.this, ApplistActivity.class));
				
				return true;
			}
		});
		
		// Like the other option toggles, the icon setting takes effect only through a new start
		// request, which is sent when enable is checked.
		cbpShowIcon = (CheckBoxPreference)getPreferenceScreen().findPreference("showicon");
	    cbpShowIcon.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (cbpEnable.isChecked())
					startService(new Intent(ScreenWakeUpActivity.this, ScreenWakeUpService.class));
				
				return true;
			}
		});
	    
	    // The notify list follows the same pattern as minbat: it accepts the value and sends a
	    // start request while enable is checked.
	    lpNotify = (ListPreference)getPreferenceScreen().findPreference("notify");
	    lpNotify.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				if (cbpEnable.isChecked())
					startService(new Intent(ScreenWakeUpActivity.this, ScreenWakeUpService.class));
					
				return true;
			}
		});
	    
	    pAbout = getPreferenceScreen().findPreference("about");
		pAbout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(ScreenWakeUpActivity.this, AboutActivity.class));
				return true;
			}
		});
		
		pTranslations = getPreferenceScreen().findPreference("translations");
		pTranslations.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(ScreenWakeUpActivity.this, TranslationsActivity.class));
				return true;
			}
		});
	    
	    pLicense = getPreferenceScreen().findPreference("license");
		pLicense.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(ScreenWakeUpActivity.this, LicenseActivity.class));
				return true;
			}
		});
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    
	    // Clearing the static field drops the reference to the destroyed activity, so anything
	    // reading it finds null instead of a dead screen.
	    preferenceActivity = null;
	}
}
