// A plain stand-in for the Google Maps v2 Marker, which draws no map.
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	private final String title, snippet;
	private Object tag;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
}
