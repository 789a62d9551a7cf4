/*
 * Shows the about text from res/raw through the shared info screen.
 */
package it.rendaren.screenwakeup;

public class AboutActivity extends InfoActivity {
	public AboutActivity() {
		super(R.raw.about);
	}
}
