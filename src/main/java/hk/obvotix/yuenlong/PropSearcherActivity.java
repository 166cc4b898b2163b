/*
 * An activity that shows PropSearcher inside its layout. Its content is built in onChangeLocale
 * rather than in onCreate. Each call to onChangeLocale sets the layout again and swaps a newly
 * created PropSearcher into flContent.
 */
package hk.obvotix.yuenlong;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class PropSearcherActivity extends ABActivity {
	Fragment fragment = null;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onChangeLocale () {
		super.onChangeLocale();
		setContentView(R.layout.mortactivity);
		// A new instance each time means the form starts again from its layout defaults.
		fragment = new PropSearcher();
		setFragment();
    }
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void setFragment (){
  	// Guards against fragment still being null, which it is until onChangeLocale has run.
  	if (fragment != null) {
	    FragmentManager fragmentManager = getSupportFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    fragmentTransaction.replace(R.id.flContent, fragment);
	    fragmentTransaction.commit();
    }
  }
}
