package hk.obvotix.yuenlong;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's screens. Screens that build their layout for the current locale do it in
 * onChangeLocale, which runs once the activity is created.
 */
public class ABActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so overrides can already call setContentView and set their
		// text.
		onChangeLocale();
	}

	/**
	 * Overrides set the content view and text here, and call super first.
	 */
	public void onChangeLocale() {
	}
}
