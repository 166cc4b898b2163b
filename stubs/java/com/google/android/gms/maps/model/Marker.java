// A plain stand-in for the Google Maps v2 Marker, which draws no map.
package com.google.android.gms.maps.model;

public final class Marker {
	private final MarkerOptions options;
	private Object tag;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
}
