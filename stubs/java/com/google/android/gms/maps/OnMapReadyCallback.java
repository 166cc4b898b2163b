// A plain stand-in for the Google Maps v2 OnMapReadyCallback, which draws no map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
