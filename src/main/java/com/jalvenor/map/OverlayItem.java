/*
 * Immutable holder that ties a marker drawable and a title to a map point, plus an opaque payload
 * handed back on a tap.
 */
package com.jalvenor.map;

import android.graphics.drawable.Drawable;

/** A marker drawn at a point of the map; the payload is handed back to the tap listener. */
public class OverlayItem {
	final Drawable marker;
	final GeoPoint point;
	final String title;
	final Object payload;

	public OverlayItem(Drawable marker, GeoPoint point, String title, Object payload) {
		this.marker = marker;
		this.point = point;
		this.title = title;
		this.payload = payload;
	}
}
