package it.quaravan.twist.reservationapp.service.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 *
 * Segue la posizione del dispositivo tramite i provider GPS e rete del LocationManager.
 */
public class LocationServiceHelper implements LocationListener {

    /**
     * Codice della richiesta di attivazione della localizzazione nelle impostazioni di sistema.
     */
    private static final int REQUEST_LOCATION_SETTINGS = 0x10CA;

    private static final long MIN_TIME_MILLIS = 5000;
    private static final float MIN_DISTANCE_METERS = 10;

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Activity activity;

    /**
     * Listener opzionale a cui girare le nuove posizioni.
     */
    private final LocationListener listener;

    private final LocationManager locationManager;

    private Location currentLocation;

    public LocationServiceHelper(Activity activity, LocationListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Restituisce TRUE se almeno un provider e' attivo; altrimenti chiede all'utente di attivare
     * la localizzazione e restituisce FALSE.
     */
    public boolean isLocationServiceAvailable() {
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTINGS);
        return false;
    }

    /**
     * Restituisce TRUE se il risultato e' la risposta alla richiesta di attivazione.
     */
    public boolean isActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_LOCATION_SETTINGS;
    }

    public void startLocationListeners() {
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MILLIS, MIN_DISTANCE_METERS, this);
            }
        }
    }

    public void stopLocationListeners() {
        locationManager.removeUpdates(this);
    }

    /**
     * La posizione piu' recente: dagli aggiornamenti, altrimenti l'ultima nota ai provider attivi.
     */
    public Location getCurrentLocation() {
        Location result = currentLocation;
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (result == null || last.getTime() > result.getTime())) {
                    result = last;
                }
            }
        }
        return result;
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        if (listener != null) {
            listener.onLocationChanged(location);
        }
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
}
