/*
 * Groups a GPS listener and a network listener for one named consumer of GeoBroker. It relays
 * their fixes to GeoBroker.success and answers point queries from the providers' last known
 * locations.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LegacyLocator {
	LocationManager locationManager;
	Context context;
	String name;
	int intervalMs;
	GeoBroker geoBroker;
	GpsListener gpsListener;
	NetworkListener networkListener;
	
	LegacyLocator(String listenerName, Context ctx, int interval, GeoBroker broker)
	{
		geoBroker = broker;
		name = listenerName;
		intervalMs = interval;
		context = ctx;
		gpsListener = null;
		networkListener = null;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		// A listener is created only for a provider the device has, so either field may stay null.
		if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
			gpsListener = new GpsListener(context, intervalMs, this);
		if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
			networkListener = new NetworkListener(context, intervalMs, this);
	}
	
	public void reportFailure()
	{
		geoBroker.fail();
	}
	
	/**
	 * Prefers GPS, then network; with neither, it returns a new empty Location at 0,0 with time 0,
	 * so the result is never null.
	 */
	public Location getLocation() {
		Location result = null;
		if (gpsListener != null)
			result = gpsListener.refreshLastLocation();
		if (result == null) {
			if (networkListener != null)
				result = networkListener.refreshLastLocation();
		}
		if (result == null)
			result = new Location(LocationManager.NETWORK_PROVIDER);
		return result;
	}

	void stopUpdates() {
		if (gpsListener != null) {
			gpsListener.stopUpdates();
			// Nulling the fields makes a second stopUpdates call a no-op.
			gpsListener = null;
		}
		if (networkListener != null) {
			networkListener.stopUpdates();
			networkListener = null;
		}
	}

	public void onLocation(Location location) {
		geoBroker.success(location);
	}

}
