/*
 * Computes great-circle distances in miles with the haversine formula. The Location and LatLng
 * overloads only pull out latitude and longitude in degrees and call haversineMiles.
 */
package app.storage;

import android.location.Location;

public class GeoUtils {

	/**
	 * NOTE: lat and lng are in degrees. Result in miles.
	 * @param lat1
	 * @param lng1
	 * @param lat2
	 * @param lng2
	 * @return
	 */
	public static double haversineMiles(double lat1,double lng1,double lat2,double lng2) {
		double dLat = Math.toRadians(lat2-lat1);
		double dLng = Math.toRadians(lng2-lng1);
		double hav1 = Math.sin(dLat/2.0);
		hav1 = Math.pow(hav1, 2.0);
		double hav2 = Math.sin(dLng/2.0);
		hav2 = Math.pow(hav2,2.0);
		hav2 = hav2*Math.cos(Math.toRadians(lat1))*Math.cos(Math.toRadians(lat2));
		double hav = hav1+hav2;
		// The atan2 of sqrt(h) and sqrt(1-h) gives the central angle in radians. For two points
		// one degree of latitude apart, h is about 7.615e-5, the angle is about 0.017453, and
		// times 3959 that is about 69.1 miles.
		hav = 2.0*Math.atan2(Math.sqrt(hav),Math.sqrt(1.0-hav));
		return 3959.0*hav;
	}

	public static double distanceMiles(Location startLoc,Location endLoc) {
		return haversineMiles(startLoc.getLatitude(),startLoc.getLongitude(),
				endLoc.getLatitude(),endLoc.getLongitude());
	}
	
	public static double distanceToLatLng(Location location,com.google.android.gms.maps.model.LatLng otherLoc) {
		return GeoUtils.haversineMiles(location.getLatitude(),location.getLongitude(),otherLoc.latitude,otherLoc.longitude);
	}
	
	public static double distanceBetween(com.google.android.gms.maps.model.LatLng l1,com.google.android.gms.maps.model.LatLng l2) {
		return haversineMiles(l1.latitude,l1.longitude,l2.latitude,l2.longitude);
	}
	
}
