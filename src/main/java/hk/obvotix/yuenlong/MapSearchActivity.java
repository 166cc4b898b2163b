/*
 * Hosts the MapSearchV2 fragment in the flContent container of the mortactivity layout. The layout
 * and a fresh fragment are set up in onChangeLocale rather than onCreate, once on each call.
 */
package hk.obvotix.yuenlong;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class MapSearchActivity extends ABActivity {

	Fragment fragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onChangeLocale() {
		super.onChangeLocale();
		
		setContentView(R.layout.mortactivity);
		fragment = new MapSearchV2();
		setFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void setFragment() {
		// Skips the transaction until onChangeLocale has created a fragment.
		if (fragment != null) {
	    	FragmentTransaction ftTrans = getSupportFragmentManager().beginTransaction();
	    	ftTrans.replace(R.id.flContent, fragment);
	        ftTrans.commit();
		}
	}
	
}
