package it.rendaren.screenwakeup;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Scanner;

/**
 * Shows one text from res/raw in the infoview layout; the About, Translations and License screens
 * each name theirs.
 */
public abstract class InfoActivity extends Activity {
	private final int rawText;

	protected InfoActivity(int rawText) {
		this.rawText = rawText;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infoview);

		// "\A" matches only at input start, so next() returns the whole resource; an empty file
		// has no token, hence "".
		Scanner scanner = new Scanner(getResources().openRawResource(rawText), "UTF-8").useDelimiter("\\A");
		((TextView) findViewById(R.id.textview)).setText(scanner.hasNext() ? scanner.next() : "");
		scanner.close();
	}
}
