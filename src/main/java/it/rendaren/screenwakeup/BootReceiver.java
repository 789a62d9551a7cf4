package it.rendaren.screenwakeup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the service after boot with the "startup" extra; the service stops itself when the
 * "startup" or "enable" setting is off.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored, so only a finished boot starts the service with "startup".
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			context.startService(new Intent(context, ScreenWakeUpService.class).putExtra("startup", true));
	}
}
