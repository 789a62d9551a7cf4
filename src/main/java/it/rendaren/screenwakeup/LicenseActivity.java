/*
 * Shows the license text from res/raw through the shared info screen.
 */
package it.rendaren.screenwakeup;

public class LicenseActivity extends InfoActivity {
	public LicenseActivity() {
		super(R.raw.license);
	}
}
