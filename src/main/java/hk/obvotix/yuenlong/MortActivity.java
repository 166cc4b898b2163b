/*
 * Sets its layout and the calculator in onChangeLocale, which ABActivity.onCreate calls, so
 * onCreate adds nothing of its own.
 */
package hk.obvotix.yuenlong;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Hosts the mortgage calculator. MortCalEx reads the "price" extra of this activity's intent.
 */
public class MortActivity extends ABActivity {
	Fragment fragment = null;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onChangeLocale () {
		super.onChangeLocale();
		setContentView(R.layout.mortactivity);
		// Each call builds a new MortCalEx and replaces whatever flContent holds, so repeated
		// calls never stack fragments.
		fragment = new MortCalEx();
		setFragment();
	}

	public void setFragment (){
		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.flContent, fragment);
			fragmentTransaction.commit();
		}
	}
}
