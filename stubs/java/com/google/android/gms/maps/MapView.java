// A plain stand-in for the Google Maps v2 MapView, which draws no map.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A scrolling column: the camera's centre first, then one tappable label per marker.
 */
public class MapView extends ScrollView {
	private final LinearLayout labels;
	final TextView centre;

	public MapView(Context context) {
		super(context);
		labels = new LinearLayout(context);
		labels.setOrientation(LinearLayout.VERTICAL);
		addView(labels);
		centre = new TextView(context);
		addLabel(centre);
	}

	/**
	 * Hands the map to the callback on the UI thread, after the caller has returned.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		final GoogleMap map = new GoogleMap(this);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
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
