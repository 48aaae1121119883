package com.prinovex.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Passes location updates from the device's providers to one listener.
 */
public class GPSHandler {
	public interface OnLocationUpdateListener {
		void onCancel();

		Location gotLocation(Location location);
	}

	/**
	 * Asks for updates at least minTime ms and minDistance metres apart, from GPS and, when
	 * bUseNetwork is set, from the network provider too. With no provider enabled the listener is
	 * told onCancel.
	 */
	public void getLocation(Context context, final OnLocationUpdateListener listener, long minTime,
			float minDistance, boolean bUseNetwork) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		LocationListener locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.gotLocation(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		boolean bRequested = false;
		try {
			// Only providers that are enabled are listed.
			for (String provider : manager.getProviders(true)) {
				// GPS is used whenever it is enabled. The network provider is used only when
				// bUseNetwork is set.
				if (provider.equals(LocationManager.GPS_PROVIDER)
						|| (bUseNetwork && provider.equals(LocationManager.NETWORK_PROVIDER))) {
					// Both providers share one listener, so gotLocation can receive fixes from
					// either. Its return value is ignored.
					manager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
					bRequested = true;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// onCancel is called synchronously, before getLocation returns.
		if (!bRequested)
			listener.onCancel();
	}
}
