package com.qualevik.api;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Process-wide singleton that keeps the best fix received so far, judged by isBetterLocation.
 */
public class Locator {

	private static final int FIFTEEN_SECONDS = 15 * 1000;

	private LocationManager locationManager;
	private LocationListener listener;
	private Location location;

	private int timeout;

	private Runnable runnable;

	private static Locator instance = null;

	private Locator(Activity activity, int timeout) {
		location = null;
		listener = null;
		locationManager = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);
		this.timeout = timeout;
	}

	/**
	 * Only the first call with a non-null activity creates the instance. Later activity and
	 * timeout arguments are ignored, and null is returned until one has been given.
	 */
	public static Locator getLocator(Activity activity, int timeout) {
		if (activity != null && instance == null)
			instance = new Locator(activity, timeout);
		return instance;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * Registers one listener with every enabled provider, using minimum time 0 and distance 0 so
	 * that each fix is delivered. Returns false if neither provider is enabled. Each call replaces
	 * the runnable and the listener, and unregisters the earlier listener.
	 */
	public boolean locate(final Runnable runnable) {
		this.runnable = runnable;
		if (locationManager != null) {
			boolean hasNetworkProvider = false;
			boolean hasGPSProvider = false;
			stop();
			listener = new LocationChangedListener();
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
				hasNetworkProvider = true;
			}
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
				hasGPSProvider = true;
			}
			return (hasNetworkProvider || hasGPSProvider);
		} else {
			return false;
		}
	}

	/**
	 * Unregisters only the listener from the latest locate() call.
	 */
	public void stop() {
		if (listener != null) {
			locationManager.removeUpdates(listener);
		}
	}

	public boolean hasNetworkProvider() {
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean hasGPSProvider() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private class LocationChangedListener implements LocationListener {

		/**
		 * The callback runs only when a fix replaces the stored one, and it reads the new fix
		 * through getLocation().
		 */
		public void onLocationChanged(Location location) {
			if (isBetterLocation(location)) {
				Locator.this.location = location;
				runnable.run();
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}

	/**
	 * Example: the stored fix has 10 m accuracy. A fix 5 s newer with 150 m accuracy gives a delta
	 * of 140, which is not over 200, so it is accepted from the same provider and rejected from a
	 * different one. Any fix more than 15 s newer is accepted whatever its accuracy.
	 */
	protected boolean isBetterLocation(Location location) {

		if (this.location == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = (location.getTime() - this.location.getTime());
		boolean isSignificantlyNewer = timeDelta > FIFTEEN_SECONDS;
		boolean isSignificantlyOlder = timeDelta < -FIFTEEN_SECONDS;
		boolean isNewer = timeDelta > 0;

		// If it's been more than fifteen seconds since the current location,
		// use the new location
		if (isSignificantlyNewer) {
			return true;

		} else if (isSignificantlyOlder) {
			// If the new location is more than fifteen seconds older, it must be
			// worse
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - this.location.getAccuracy());
		// Accuracy is a radius in metres, so a larger value is worse. The int cast truncates
		// fractions, so a difference under 1 m counts as equal.
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				this.location.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		return isMoreAccurate
				|| isNewer && !isLessAccurate
				|| isNewer && !isSignificantlyLessAccurate && isFromSameProvider;

	}

	private boolean isSameProvider(String provider1, String provider2) {
		return provider1 == null ? provider2 == null : provider1.equals(provider2);
	}
}
