package it.rendaren.screenwakeup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part for the app under Robolectric. It gives the stand-in device its
 * sensors, opens the settings screen, runs the service start that the screen asks for, prints the
 * preferences and the notification, and saves a picture of the screen to target/screen.png.
 * Run with: mvn -B test -Dtest=ScreenWakeUpStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenWakeUpStart extends Device {
	@Test
	public void start() throws Exception {
		sensors(Sensor.TYPE_PROXIMITY, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);

		ScreenWakeUpActivity activity = Robolectric.buildActivity(ScreenWakeUpActivity.class).setup().get();
		// Runs the start the settings screen asked for, as Android would.
		ScreenWakeUpService service = startService(shadowOf(activity).getNextStartedService());

		print(activity.getPreferenceScreen(), "");
		Notification notification = shadowOf(service).getLastForegroundNotification();
		System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

		View screen = activity.getWindow().getDecorView();
		// The decor view already has its size from setup(); NATIVE graphics mode makes draw()
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist, or the stream cannot be opened.
		try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/screen.png");
	}

	private static void print(Preference preference, String indent) {
		// Untitled entries print nothing, but their children are still printed.
		if (preference.getTitle() != null)
			System.out.println(indent + preference.getTitle() + (preference.getSummary() != null ? ": " + preference.getSummary() : ""));
		// Groups recurse, indenting two more spaces per level.
		if (preference instanceof PreferenceGroup)
			for (int i = 0; i < ((PreferenceGroup) preference).getPreferenceCount(); i++)
				print(((PreferenceGroup) preference).getPreference(i), indent + "  ");
	}
}
