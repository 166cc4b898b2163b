// A plain stand-in for the Google Maps v2 GoogleMap, which draws no map.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
	private final MapView view;
	private OnInfoWindowClickListener listener;

	GoogleMap(MapView view) {
		this.view = view;
	}

	/**
	 * Shows the camera's centre and zoom as the first line of the view.
	 */
	public void moveCamera(CameraUpdate update) {
		view.centre.setText(update.target.latitude + ", " + update.target.longitude + " (zoom " + update.zoom + ")");
	}

	/**
	 * Adds the marker as a label of its title, snippet and position; a tap on it is a tap on its
	 * info window.
	 */
	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options);
		String s = marker.getSnippet();
		LatLng p = options.getPosition();
		String label = (s == null ? marker.getTitle() : marker.getTitle() + "\n" + s) + "\n" + p.latitude + ", " + p.longitude;
		view.addLabel(label, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onInfoWindowClick(marker);
				}
			}
		});
		return marker;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		this.listener = listener;
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}
}
