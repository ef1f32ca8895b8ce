// Stand-in for Google Maps' BitmapDescriptor: a default marker icon, known by its hue.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	private final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}

	public float getHue() {
		return hue;
	}
}
