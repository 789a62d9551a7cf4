/*
 * Shows the translations text from res/raw through the shared info screen.
 */
package it.rendaren.screenwakeup;

public class TranslationsActivity extends InfoActivity {
	public TranslationsActivity() {
		super(R.raw.translations);
	}
}
