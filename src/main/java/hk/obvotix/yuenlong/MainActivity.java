/*
 * Builds the main screen in onCreate: the layout, a CoustomViewPager that creates its two page
 * fragments on demand, and the bottom buttons, two of which switch pages while four open other
 * screens.
 */
package hk.obvotix.yuenlong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The main screen: the home page and the branch list as pages that the bottom buttons switch
 * between, and buttons that open the other screens.
 */
public class MainActivity extends ABActivity {
	CoustomViewPager viewPager;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ABActivity.onCreate has already run onChangeLocale, which this class does not override,
		// so the layout is set here, before the findViewById calls that need it.
		setContentView(R.layout.main);

		viewPager = (CoustomViewPager) findViewById(R.id.pager);
		// Pages change only through the buttons.
		viewPager.disableScroll(true);
		// With this behaviour only the page on screen is resumed; the other is held at started.
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@Override
			public Fragment getItem(int position) {
				// Position 0 is MainPage and, with getCount at 2, position 1 is BranchList.
				return (position == 0) ? new MainPage() : new BranchList();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});

		findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
			}
		});
		findViewById(R.id.btnBranch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
			}
		});
		setButtonActivity(R.id.btnSearch, PropSearcherActivity.class);
		setButtonActivity(R.id.btnMap, MapSearchActivity.class);
		setButtonActivity(R.id.btnMort, MortActivity.class);
		setButtonActivity(R.id.btnRecords, PropHis.class);
	}

	/**
	 * Each click starts a new instance of cls with no extras.
	 */
	private void setButtonActivity(int id, final Class<?> cls) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, cls));
			}
		});
	}
}
