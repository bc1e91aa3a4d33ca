/*
 * Fills three text fields with the device position, converted by CoordinateConverter into zone
 * coordinates, from a single location fix. requestLocation stores the target fields and sets the
 * listening flag before registering a fresh listener with LocationManager. That listener does the
 * conversion and writing on the callback thread.
 */
package com.pr.itsolutions.geoaid.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.pr.itsolutions.geoaid.app.AppController;

public class GeoLocator {
    public LocationManager locationManager;
    /**
     * Target fields, replaced on each request that passes the permission check; a listener writes
     * whichever fields are set when its fix arrives.
     */
    EditText eastingField;
    EditText heightField;
    EditText northingField;
    /**
     * Last fix in degrees and metres, kept only in this object.
     */
    private double latitude = 0;
    private double longitude = 0;
    private double altitude = 0;
    /**
     * Shared by all listeners this object creates. If two requests overlap, the first fix to
     * arrive fills the fields, and the other listener finds the flag cleared and writes nothing.
     */
    private boolean listening = false;
    private UserSession settings = new UserSession(AppController.appContext);

    public GeoLocator() {
        locationManager = (LocationManager) AppController.appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Parameters come in the order height, easting, northing. The early return happens only when
     * both fine and coarse permission are missing, so coarse permission alone is enough to
     * register.
     */
    public void requestLocation(EditText height, EditText easting, EditText northingField) {
        LocationListener locationListener = new GeoLocationListener();
        Criteria criteria = new Criteria();
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_LOW);
        criteria.setBearingAccuracy(Criteria.ACCURACY_LOW);
        criteria.setSpeedAccuracy(Criteria.ACCURACY_LOW);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(true);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

        if (ContextCompat.checkSelfPermission(AppController.appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(AppController.appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.showWarningToast("Brak uprawnien do odczytu GPS");
            return;
        }

        // The fields are stored after the permission check, so a refused request leaves the
        // previous targets in place.
        eastingField = easting;
        this.northingField = northingField;
        this.heightField = height;

        listening = true;

        // Asks for updates at most every 100 ms or 1 m from the provider best matching the
        // criteria. With a null Looper the callbacks run on the calling thread, so that thread
        // must have a Looper.
        locationManager.requestLocationUpdates(100, 1.0f, criteria,
                locationListener, null);
    }

    private class GeoLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Only the first fix is applied, because listening is cleared after the fields are
            // written; each listener is removed after its first fix, so the updates stop.
            if (listening) {
                Log.d("GeoLocation", "Location changed: Lat: "
                        + location.getLatitude()
                        + " Lng: " + location.getLongitude()
                        + "altitude " + location.getAltitude()
                        + " accuracy " + location.getAccuracy());

                latitude = location.getLatitude();
                longitude = location.getLongitude();
                altitude = location.getAltitude();

                // Uses the freshly stored fix; the result axes are mapped to fields below.
                CoordinateConverter.ProjectedPoint projectedPoint = CoordinateConverter.toProjected(latitude, longitude, altitude);
                // Easting goes to y and northing to x, matching how the converter names its output
                // axes.
                eastingField.setText(AppUtils.formatDouble(projectedPoint.y));
                northingField.setText(AppUtils.formatDouble(projectedPoint.x));
                heightField.setText(AppUtils.formatDouble(projectedPoint.z));

                listening = false;
            }
            locationManager.removeUpdates(this);
        }

        /**
         * Status and provider changes are not acted on; these callbacks are empty.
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
    }
}
