package com.prinovex.listener;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.prinovex.http.AsyncHttpTask;

import org.json.JSONObject;

/**
 * Geocodes an address with the geocoding service's JSON reply. geoCode holds the first result's
 * location, or null when there is none or the request failed; the handler is told either way.
 */
public class GeocodeFromName extends AsyncHttpTask<String> {
	/**
	 * Static, so it is shared by every request. The latest reply overwrites it.
	 */
	public static LatLng geoCode = null;
	private Handler handler;

	public GeocodeFromName(Context context, String url, Class<String> type, boolean bProgress, Handler handler) {
		super(context, url, type, bProgress);
		this.handler = handler;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		// Reset first, so a failed parse never leaves the previous address's location.
		geoCode = null;
		try {
			// An empty "results" array or a missing key throws and leaves geoCode null.
			JSONObject location = new JSONObject((String) values[0]).getJSONArray("results")
					.getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
			geoCode = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Message 0 is sent on success and on failure alike; the handler reads geoCode to tell
		// them apart.
		handler.sendEmptyMessage(0);
	}
}
