/*
 * Finds the device's position and, on request, streams location updates. The constructor builds a
 * Google Play services client and starts connecting it at once; the connection completes later
 * through onConnected. getLocation first asks that client for its last fix. If the client is not
 * connected, has no permission or has no fix, it falls back to the platform LocationManager and
 * tries the GPS, network and passive providers in that order. startPeriodicUpdates and
 * stopPeriodicUpdates share one lazily created listener, so a stop removes what a start
 * registered.
 */
package com.beldario.appid0.map_module;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.beldario.appid0.R;

/**
 * Serves as the connection callback and the failure listener of its own GoogleApiClient, and
 * registers itself as both in the constructor.
 */
public class MyLocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private Context context;
	/**
	 * Taken from the location system service. getLocation and startPeriodicUpdates check it for
	 * null before they use it.
	 */
	LocationManager locationManager;
	/**
	 * Created only on the first startPeriodicUpdates call and reused afterwards, so removeUpdates
	 * in stopPeriodicUpdates gets the same instance that was registered.
	 */
	private LocationListener locationListener;
	protected GoogleApiClient googleApiClient;
	/**
	 * Read only in onConnected. When it is true, periodic updates begin as soon as the client
	 * connects.
	 */
	boolean mUpdatesRequested = false;
	final String LOG_TAG = "MyLocationManager";

	/**
	 * connect() is asynchronous, so the client is usually not connected when the constructor
	 * returns. A getLocation call made right away therefore goes down the LocationManager path.
	 * The tag argument is not stored.
	 */
	public MyLocationManager(Context context, String tag) {
		this.context = context;
		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		googleApiClient.connect();
	}

	/**
	 * Returns true only when both fine and coarse location are granted. Every last-location read
	 * and every update registration in this class is gated on this check.
	 */
	private boolean hasLocationPermission() {
		return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
								ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Verify that Google Play services is available before making a request.
	 *
	 * @return true if Google Play services is available, otherwise false
	 */
	private boolean isPlayServicesAvailable() {
		boolean connected;
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			connected = true;
			Log.d("LocationSample", context.getString(R.string.play_services_available));
		} else {
			connected = false;
			Log.d("LocationSample", context.getString(R.string.play_services_unavailable));
		}

		return connected;
	}

	public void disconnectClient() {
		if (googleApiClient != null) {
			googleApiClient.disconnect();
		}
	}

	/**
	 * Returns the fused last location when it can. Otherwise it returns the first non-null
	 * last-known location from GPS, then network, then passive.
	 */
	public Location getLocation() {

		Location location = null;

		// isConnected is checked because the client connects asynchronously. Before onConnected
		// fires, the fused API cannot be queried.
		if (isPlayServicesAvailable() && googleApiClient.isConnected()) {
			Log.d(LOG_TAG, "servicesConnected()");
			if (hasLocationPermission()) {
				location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
				// A null fused fix is not returned. Control falls through to the provider checks
				// below.
				if (location != null) return location;
			}
		}

		if (locationManager != null) {
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean isPassiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

			// The method returns null early only when all three providers are disabled. If any one
			// is enabled, that provider is tried.
			if (!isGPSEnabled && !isNetworkEnabled && !isPassiveEnabled) {
				Log.d(LOG_TAG, "!isGPSEnabled && !isNetworkEnabled");
				return null;
			} else {
				if (isGPSEnabled) {
					Log.d(LOG_TAG, "GPS Enabled");
					if (locationManager != null && hasLocationPermission()) {
						location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
				}

				if (isNetworkEnabled) {
					Log.d(LOG_TAG, "Network Enabled");
					// This guard gives GPS priority. If GPS already produced a fix, the network
					// provider is never queried, and the passive provider is reached only when
					// both earlier reads gave null.
					if (location == null) {
						if (locationManager != null && hasLocationPermission()) {
							location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						}
					}
				}

				if (isPassiveEnabled) {
					if (location == null) {
						Log.d(LOG_TAG, "Passive Enabled");
						if (locationManager != null && hasLocationPermission()) {
							location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
						}
					}
				}
			}
		}

		// The result can still be null when providers are enabled but permission is missing or no
		// provider has a cached fix.
		return location;
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d(LOG_TAG, "onConnected");
		if (mUpdatesRequested) {
			startPeriodicUpdates();
		}
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(LOG_TAG, "onConnectionFailed");
	}

	/**
	 * Registers the same listener with the network and GPS providers. The minimum interval is 3000
	 * ms and the minimum distance is 0 metres, so fixes arrive by time alone. The passive provider
	 * is not registered.
	 */
	public void startPeriodicUpdates() {
		Log.d(LOG_TAG, "startPeriodicUpdates");
		if (locationListener == null) {
			locationListener = new MyLocationListener();
		}
		if (locationManager != null) {
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (isNetworkEnabled) {
				if (hasLocationPermission()) {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 3000L, 0, locationListener);
				}
			}
			if (isGPSEnabled) {
				if (hasLocationPermission()) {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 3000L, 0, locationListener);
				}
			}
		}
	}

	/**
	 * Does nothing when startPeriodicUpdates was never called, because the listener is still null.
	 */
	public void stopPeriodicUpdates() {
		Log.d(LOG_TAG, "stopPeriodicUpdates");
		if (locationListener != null && hasLocationPermission()) {
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Only logs each fix. Received locations are not stored, so getLocation does not read them
	 * from this listener.
	 */
	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			Log.d(LOG_TAG, "onLocationChanged= " + location);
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
}
