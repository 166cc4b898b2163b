// A plain stand-in for the Google Maps v2 MapView, which draws no map.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A scrolling column: the camera's centre first, then one tappable label per marker. Like the
 * real view, it hands over its map only once its owner's onCreate is passed on, and never after
 * onDestroy.
 */
public class MapView extends ScrollView {
	private final LinearLayout labels;
	final TextView centre;
	private boolean created, destroyed;
	private OnMapReadyCallback waiting;

	public MapView(Context context) {
		super(context);
		labels = new LinearLayout(context);
		labels.setOrientation(LinearLayout.VERTICAL);
		addView(labels);
		centre = new TextView(context);
		addLabel(centre);
	}

	public void onCreate(Bundle savedInstanceState) {
		created = true;
		if (waiting != null) {
			getMapAsync(waiting);
		}
	}

	/**
	 * Hands the map to the callback on the UI thread, after the caller has returned; before
	 * onCreate, it waits for it.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		if (!created) {
			// Only the last callback asked before onCreate is kept, unlike the real view, which
			// answers each one.
			waiting = callback;
			return;
		}
		final GoogleMap map = new GoogleMap(this);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					callback.onMapReady(map);
				}
			}
		});
	}

	public void onDestroy() {
		destroyed = true;
	}

	// Nothing to resume, pause, free or save: the stand-in draws no map and keeps no state.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	void addLabel(String text, View.OnClickListener listener) {
		TextView label = new TextView(getContext());
		label.setText(text);
		label.setOnClickListener(listener);
		addLabel(label);
	}

	private void addLabel(TextView label) {
		label.setPadding(24, 16, 24, 16);
		labels.addView(label);
	}
}
