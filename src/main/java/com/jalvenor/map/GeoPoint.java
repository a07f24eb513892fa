/*
 * Two final ints, read directly by classes in this package.
 */
package com.jalvenor.map;

/** A point of the map in millionths of a degree, longitude first. */
public class GeoPoint {
	final int lon, lat;

	public GeoPoint(int longitudeE6, int latitudeE6) {
		lon = longitudeE6;
		lat = latitudeE6;
	}
}
