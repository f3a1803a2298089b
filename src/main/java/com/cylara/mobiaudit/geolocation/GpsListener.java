/*
 * Wraps the platform GPS provider for LegacyLocator. It registers for updates on construction,
 * forwards each fix to its owner, and records whether GPS has produced a fix so NetworkListener
 * can defer to it.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

public class GpsListener implements LocationListener {

	private Context context;
	private LocationManager locationManager;
	private Location lastLocation;
	/**
	 * Once true it stays true; it is set by any update or by a non-zero last-known location.
	 */
	private boolean hasFix = false;
	private LegacyLocator owner;

	public GpsListener(Context ctx, int intervalMs, LegacyLocator ownerG) {
		owner = ownerG;
		context = ctx;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Updates come at most every intervalMs and only after 5 m of movement.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 5, this);
		lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public Location refreshLastLocation() {
		lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastLocation != null) {
			if (lastLocation.getLatitude() != 0.0 || lastLocation.getLongitude() != 0.0)
				hasFix = true;
		}
		return lastLocation;
	}

	public boolean hasFixValue()
	{
		return this.hasFix;
	}
	public void stopUpdates() {
		locationManager.removeUpdates(this);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		hasFix = true;
		lastLocation = location;
		owner.onLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// A disabled provider, like an OUT_OF_SERVICE status below, is reported to the owner as a
		// failure.
		owner.reportFailure();
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (status == LocationProvider.OUT_OF_SERVICE)
			owner.reportFailure();
	}

}
