/*
 * Passes screen on/off broadcasts to ScreenWakeUpService with a "screen_on" extra. Screen-off goes
 * through at once, and screen-on goes through only if no screen-off arrives within 500 ms.
 */
package it.rendaren.screenwakeup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

public class ScreenCheckReceiver extends BroadcastReceiver{
	/**
	 * volatile, because the timer thread reads a value that onReceive writes on another thread.
	 */
	private volatile boolean stillOn = false;
	private Context c;

	@Override
	public void onReceive(Context context, Intent intent) {
		c=context;
		final Intent i = new Intent(context, ScreenWakeUpService.class);
		
		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
			i.putExtra("screen_on", false);
			// Clearing this cancels any screen-on report still waiting in the timer.
			stillOn=false;
			context.startService(i);
		}
		else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
			stillOn=true;
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(stillOn){
						i.putExtra("screen_on", true);
						c.startService(i);
					}
					timer.cancel();
				}
			}, 500);
		}
	}

}
