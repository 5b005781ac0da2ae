/*
 * Holds one fix as coordinates, accuracy and provider; with no fix the doubles stay 0 and the
 * provider stays Unknown.
 */
package com.alvonia.insight.data;

import com.alvonia.insight.enums.LocationProviders;

/**
 * A location fix; 0/0 with provider Unknown when there is none.
 */
public class LocationInfo {

	public double LocationLatitude;
	public double LocationLongitude;

	// Accuracy in m
	public float LocationAccuracy;

	public LocationProviders LocationProvider = LocationProviders.Unknown;
}
