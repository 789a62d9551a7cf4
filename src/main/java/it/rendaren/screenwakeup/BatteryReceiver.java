/*
 * Turns each battery broadcast into a percentage stored on ScreenWakeUpService.batteryLevel. It
 * starts the service only when that level crosses the "minbat" threshold, either downward or back
 * upward.
 */
package it.rendaren.screenwakeup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryReceiver extends BroadcastReceiver{
	private boolean lowBattery = false;
	private int minbat = 10;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        
        // Example: level 45 with scale 200 gives 22. A missing or inconsistent scale gives
        // Integer.MAX_VALUE, which is never at or below the threshold.
        if(scale > 0 && scale >= level)
        	ScreenWakeUpService.batteryLevel = (level * 100) / scale;
        else
        	ScreenWakeUpService.batteryLevel = Integer.MAX_VALUE;
        	
        if(ScreenWakeUpService.prefs != null){
        	minbat = Integer.parseInt(ScreenWakeUpService.prefs.getString("minbat", "10"));
        }
        
        // lowBattery records which side of the threshold the last level was on, so repeated
        // broadcasts on the same side start nothing.
        if(!lowBattery && ScreenWakeUpService.batteryLevel <= minbat){
        	lowBattery = true;
        	context.startService(new Intent(context, ScreenWakeUpService.class));
        }
        else if(lowBattery && ScreenWakeUpService.batteryLevel > minbat){
        	lowBattery = false;
        	context.startService(new Intent(context, ScreenWakeUpService.class));
        }
	}

}
