/*
 * Registers this object as a LocationListener on one or two Android providers, and in RailNet mode
 * also polls DbRailNetLocationProvider on a timer; every fix goes through update into
 * mLastLocationInfo and the optional listener. startListening always stops a previous run first,
 * so calling it again switches modes, and stopListening removes both the provider updates and the
 * pending poll. Fixes from both sources arrive on the chosen Looper's thread, while
 * getLastLocationInfo may be called from any thread.
 */
package com.alvonia.insight.controller;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.enums.LocationProviders;
import com.alvonia.insight.location.DbRailNetLocationProvider;

/**
 * Follows the device's location from the providers of a ProviderMode and keeps the latest fix.
 */
public class LocationController implements LocationListener {

	public enum ProviderMode {
		Passive, Gps, Network, GpsAndNetwork, RailNet
	}

	public interface LocationInfoListener {
		void onLocationUpdate(LocationInfo locationInfo);
	}

	/**
	 * Minimum milliseconds between provider updates; the distance is passed as 0, so there is no
	 * minimum movement.
	 */
	private static final long MIN_TIME = 1000;

	/**
	 * Milliseconds between two polls of DbRailNetLocationProvider.
	 */
	private static final long RAILNET_INTERVAL = 10000;

	private LocationManager mLocationManager;
	private LocationInfoListener mLocationInfoListener;
	/**
	 * Volatile because it is written on the Looper's thread and read by getLastLocationInfo from
	 * others.
	 */
	private volatile LocationInfo mLastLocationInfo;
	/**
	 * Non-null only while RailNet polling runs; it is also the token that lets results from a
	 * stopped run be ignored.
	 */
	private Handler mRailNetHandler;

	public LocationController(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setOnLocationUpdate(LocationInfoListener listener) {
		mLocationInfoListener = listener;
	}

	/**
	 * Starts the providers of the mode, stopping those of an earlier start. RailNet follows the
	 * train's portal as well as the GPS and network providers. Updates arrive on the calling
	 * thread's Looper, or on the main thread when it has none.
	 */
	public void startListening(ProviderMode providerMode) {
		stopListening();
		// requestLocationUpdates and the Handler both need a Looper; a plain background thread has
		// none, so the main one is used.
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		switch (providerMode) {
			case Passive:
				request(LocationManager.PASSIVE_PROVIDER, looper);
				break;
			case Gps:
				request(LocationManager.GPS_PROVIDER, looper);
				break;
			case Network:
				request(LocationManager.NETWORK_PROVIDER, looper);
				break;
			case RailNet:
				mRailNetHandler = new Handler(looper);
				// The first poll is posted at once; each run then reschedules itself.
				mRailNetHandler.post(mRailNetUpdate);
				// fall through: the train's own position is refined by the device's providers
			case GpsAndNetwork:
				request(LocationManager.GPS_PROVIDER, looper);
				request(LocationManager.NETWORK_PROVIDER, looper);
				break;
		}
	}

	/**
	 * A last known fix seeds mLastLocationInfo only when nothing is stored yet, so
	 * getLastLocationInfo has a value before the first update; a later provider never replaces
	 * that seed.
	 */
	private void request(String provider, Looper looper) {
		try {
			Location lastKnown = mLocationManager.getLastKnownLocation(provider);
			if (lastKnown != null && mLastLocationInfo == null) {
				mLastLocationInfo = toLocationInfo(lastKnown);
			}
			mLocationManager.requestLocationUpdates(provider, MIN_TIME, 0, this, looper);
		} catch (SecurityException | IllegalArgumentException e) {
			// no permission or no such provider: this provider gives no fixes
		}
	}

	public void stopListening() {
		// removeUpdates covers every provider registered with this listener, and nulling
		// mRailNetHandler makes any poll thread still running drop its result.
		mLocationManager.removeUpdates(this);
		if (mRailNetHandler != null) {
			mRailNetHandler.removeCallbacks(mRailNetUpdate);
			mRailNetHandler = null;
		}
	}

	/**
	 * The latest fix, or a LocationInfo at 0/0 when there is none yet; never null.
	 */
	public LocationInfo getLastLocationInfo() {
		// Reads the volatile field once, so all four values come from the same fix; the copy keeps
		// callers from changing the stored object.
		LocationInfo last = mLastLocationInfo;
		LocationInfo locationInfo = new LocationInfo();
		if (last != null) {
			locationInfo.LocationLatitude = last.LocationLatitude;
			locationInfo.LocationLongitude = last.LocationLongitude;
			locationInfo.LocationAccuracy = last.LocationAccuracy;
			locationInfo.LocationProvider = last.LocationProvider;
		}
		return locationInfo;
	}

	private static LocationInfo toLocationInfo(Location location) {
		LocationInfo locationInfo = new LocationInfo();
		locationInfo.LocationLatitude = location.getLatitude();
		locationInfo.LocationLongitude = location.getLongitude();
		locationInfo.LocationAccuracy = location.getAccuracy();
		// Providers other than gps and network leave LocationProvider at LocationInfo's default.
		if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			locationInfo.LocationProvider = LocationProviders.Gps;
		} else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
			locationInfo.LocationProvider = LocationProviders.Network;
		}
		return locationInfo;
	}

	private void update(LocationInfo locationInfo) {
		mLastLocationInfo = locationInfo;
		if (mLocationInfoListener != null) {
			// The listener gets a copy from getLastLocationInfo rather than the stored object.
			mLocationInfoListener.onLocationUpdate(getLastLocationInfo());
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		update(toLocationInfo(location));
	}

	/**
	 * These callbacks are required by LocationListener but unused; a disabled provider simply
	 * stops sending fixes.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Reads the train portal's position off the Looper's thread every RAILNET_INTERVAL.
	 */
	private final Runnable mRailNetUpdate = new Runnable() {
		@Override
		public void run() {
			// The handler this run belongs to; null means stopListening has already run.
			final Handler handler = mRailNetHandler;
			if (handler == null) {
				return;
			}
			// The portal is read on a new thread each time so the Looper's thread is not blocked,
			// and the result is posted back to that thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final LocationInfo locationInfo = DbRailNetLocationProvider.getDbRailNetLocationInfo();
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The identity check drops a result from a run that was stopped or
							// replaced by a later startListening, so it cannot overwrite a newer
							// fix; a null result is dropped too.
							if (locationInfo != null && handler == mRailNetHandler) {
								update(locationInfo);
							}
						}
					});
				}
			}).start();
			// Reschedules at once rather than after the read, so polls start every
			// RAILNET_INTERVAL even when a read is slow, and reads can overlap.
			handler.postDelayed(this, RAILNET_INTERVAL);
		}
	};
}
