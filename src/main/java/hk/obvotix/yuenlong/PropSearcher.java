/*
 * A retained fragment that holds a property search form with four spinners filled from
 * string-array resources, a building text field, and four seek bars whose progress steps are shown
 * as range labels in matching text views. onCreateView inflates the layout once and reuses it,
 * while onViewCreated binds the widgets and listeners. reset moves every control back to position
 * zero. search packs the spinner positions, the typed text and the raw seek bar progress into a
 * Bundle and starts PropList with it, so it sends indexes rather than label text.
 */
package hk.obvotix.yuenlong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class PropSearcher extends Fragment {
	Activity activity;
	View rootView;
	Spinner spinnerDistrict, spinnerLstype, spinnerLevel, spinnerUsage;
	EditText editTextBuilding;
	SeekBar seekBarGross, seekBarSaleable, seekBarPrice, seekBarRent;
	TextView textViewAreaValue, textViewSaleableValue, textViewPriceValue, textViewRentValue;
	Button buttonReset, buttonSearch;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained fields, rootView among them, survive activity recreation, which lets
		// onCreateView hand back the same view tree.
		setRetainInstance(true);
		activity = this.getActivity();
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On a later call, such as after a rotation, the cached tree is returned, so the widgets
		// keep their current values instead of being inflated blank.
		if (rootView != null) {
		    return rootView;
		}else
			rootView = inflater.inflate(R.layout.propsearcher, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);
		// The retained instance outlives a rotation's old activity, so it takes the current one.
		activity = this.getActivity();
		// Keeps the soft keyboard hidden when the screen opens, even though the form contains an
		// EditText.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Lookups go through rootView, which is the same view passed in here because onCreateView
		// returns it.
		spinnerDistrict = (Spinner)rootView.findViewById(R.id.spinnerDistrict);
		spinnerLstype = (Spinner)rootView.findViewById(R.id.spinnerLstype);
		spinnerLevel = (Spinner)rootView.findViewById(R.id.spinnerLevel);
		spinnerUsage = (Spinner)rootView.findViewById(R.id.spinnerUsage);
		editTextBuilding = (EditText)rootView.findViewById(R.id.editTextBuilding);
		seekBarGross = (SeekBar)rootView.findViewById(R.id.seekBarArea);
		seekBarSaleable = (SeekBar)rootView.findViewById(R.id.seekBarSaleable);
		seekBarPrice = (SeekBar)rootView.findViewById(R.id.seekBarPrice);
		seekBarRent = (SeekBar)rootView.findViewById(R.id.seekBarRent);
		textViewAreaValue = (TextView)rootView.findViewById(R.id.textViewAreaValue);
		textViewSaleableValue = (TextView)rootView.findViewById(R.id.textViewSaleableValue);
		textViewPriceValue = (TextView)rootView.findViewById(R.id.textViewPriceValue);
		textViewRentValue = (TextView)rootView.findViewById(R.id.textViewRentValue);
		buttonReset = (Button)rootView.findViewById(R.id.buttonReset);
		buttonSearch = (Button)rootView.findViewById(R.id.buttonSearch);
		
		// The buttons only delegate, so reset and search can also be called directly once these
		// fields are bound.
		buttonReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset();
			}
		});
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		
		// A spinner's selected position is the index into its array, and search sends that index,
		// so reordering an array changes what each sent number means.
		String[] items = getResources().getStringArray(R.array.prop_district_list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(R.layout.drop_down_item);
		spinnerDistrict.setAdapter(adapter);
		
		items = getResources().getStringArray(R.array.prop_lstype_list);
		adapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(R.layout.drop_down_item);
		spinnerLstype.setAdapter(adapter);
		
		items = getResources().getStringArray(R.array.prop_level_list);
		adapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(R.layout.drop_down_item);
		spinnerLevel.setAdapter(adapter);
		
		items = getResources().getStringArray(R.array.prop_usage_list);
		adapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(R.layout.drop_down_item);
		spinnerUsage.setAdapter(adapter);
		
		// The label changes only when progress changes, so until then the text view shows whatever
		// the layout sets. Any progress above 4, for example from a larger max in the layout,
		// gives an empty label.
		seekBarGross.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String v;
				switch (progress) {
					case 0:
						v = "任何面積";
						break;
					case 1:
						v = "1呎-300呎";
						break;
					case 2:
						v = "300呎至600呎";
						break;
					case 3:
						v = "600呎至1000呎";
						break;
					case 4:
						v = "1000呎或以上";
						break;
					default:
						v = "";
				}
				textViewAreaValue.setText(v);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		// Uses the same five area steps as the gross bar, but writes to the saleable label.
		seekBarSaleable.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String v;
				switch (progress) {
					case 0:
						v = "任何面積";
						break;
					case 1:
						v = "1呎-300呎";
						break;
					case 2:
						v = "300呎至600呎";
						break;
					case 3:
						v = "600呎至1000呎";
						break;
					case 4:
						v = "1000呎或以上";
						break;
					default:
						v = "";
				}
				textViewSaleableValue.setText(v);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		// Price has twelve steps, 0 to 11. Step 0 means no limit and step 11 is the open-ended top
		// band.
		seekBarPrice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String v;
				switch (progress) {
					case 0:
						v = "任何售價";
						break;
					case 1:
						v = "200萬以下";
						break;
					case 2:
						v = "200萬-300萬";
						break;
					case 3:
						v = "300萬-400萬";
						break;
					case 4:
						v = "400萬-500萬";
						break;
					case 5:
						v = "500萬-600萬";
						break;
					case 6:
						v = "600萬-700萬";
						break;
					case 7:
						v = "700萬-800萬";
						break;
					case 8:
						v = "800萬-1000萬";
						break;
					case 9:
						v = "1000萬-1300萬";
						break;
					case 10:
						v = "1300萬-1500萬";
						break;
					case 11:
						v = "1500萬或以上";
						break;
					default:
						v = "";
				}
				textViewPriceValue.setText(v);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		// Rent has six steps, 0 to 5, with the same pattern: step 0 means no limit and the last
		// step is open-ended.
		seekBarRent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String v;
				switch (progress) {
					case 0:
						v = "任何租金";
						break;
					case 1:
						v = "7000元或以下";
						break;
					case 2:
						v = "7000元-10000元";
						break;
					case 3:
						v = "10000元-15000元";
						break;
					case 4:
						v = "15000元-20000元";
						break;
					case 5:
						v = "20000元或以上";
						break;
					default:
						v = "";
				}
				textViewRentValue.setText(v);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Calling this before onViewCreated has bound the fields would throw, because the widgets are
	 * still null.
	 */
	public void reset () {
		spinnerLstype.setSelection(0);
		spinnerDistrict.setSelection(0);
		spinnerLevel.setSelection(0);
		spinnerUsage.setSelection(0);
		editTextBuilding.setText("");
		// setProgress(0) fires onProgressChanged only when progress was not already 0, and that
		// call is what switches the label back to its "any" text. For example, price going from 3
		// to 0 updates the label, while a bar already at 0 is left untouched.
		seekBarGross.setProgress(0);
		seekBarSaleable.setProgress(0);
		seekBarPrice.setProgress(0);
		seekBarRent.setProgress(0);
	}
	
	public void search () {
		// Uses the activity field that onViewCreated refreshed, so the intent is built on the
		// current host.
		Intent i = new Intent(activity,PropList.class);
		Bundle b = new Bundle();
		// Each spinner sends its selected position, with 0 being the first array entry that reset
		// restores.
		b.putInt("district", spinnerDistrict.getSelectedItemPosition());
		b.putInt("lstype", spinnerLstype.getSelectedItemPosition());
		b.putInt("level", spinnerLevel.getSelectedItemPosition());
		b.putInt("usage", spinnerUsage.getSelectedItemPosition());
		// Sends the text exactly as typed, which can be an empty string after reset.
		b.putString("building", editTextBuilding.getText().toString());
		// Sends the raw step, not the label. For example, price step 3 sends 3 under "price".
		b.putInt("area", seekBarGross.getProgress() );
		b.putInt("saleable", seekBarSaleable.getProgress() );
    b.putInt("price", seekBarPrice.getProgress() );
    b.putInt("rent", seekBarRent.getProgress() );
		i.putExtras(b);
		startActivity(i);
	}

}
