/*
 * Wraps the platform network provider for LegacyLocator. It registers on construction and serves
 * as a fallback source both for point queries and for pushed fixes.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class NetworkListener implements LocationListener {

	private Context context;
	private LocationManager locationManager;
	private Location lastLocation;
	LegacyLocator owner;

	public NetworkListener(Context ctx, int intervalMs, LegacyLocator ownerG) {
		owner = ownerG;
		context = ctx;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A minimum distance of 0 means updates are limited only by intervalMs, not by movement.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalMs, 0, this);
		lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public Location refreshLastLocation() {
		// Read fresh on each query, overwriting any fix stored by onLocationChanged.
		lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return lastLocation;
	}

	public void stopUpdates() {
		// Releases the provider registration; LegacyLocator.stopUpdates calls it.
		locationManager.removeUpdates(this);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// network fixes are forwarded only while GPS has no fix of its own
		if(owner.gpsListener == null || owner.gpsListener.hasFixValue() == false)
			owner.onLocation(location);
		// The fix is stored even when it is not forwarded.
		lastLocation = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}


}
