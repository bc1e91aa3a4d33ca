/*
 * Checks that GeoLocator writes y and x from the first GPS fix, converted with
 * CoordinateConverter, and then removes its location listener.
 */
package com.pr.itsolutions.geoaid.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.widget.EditText;

import com.pr.itsolutions.geoaid.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoLocatorTest extends TestEnv {
    @Test
    public void theFirstFixFillsTheFieldsAndStopsTheUpdates() {
        LocationManager locations = gpsOn();
        EditText height = new EditText(RuntimeEnvironment.getApplication());
        EditText y = new EditText(RuntimeEnvironment.getApplication());
        EditText x = new EditText(RuntimeEnvironment.getApplication());
        GeoLocator locator = new GeoLocator();
        locator.requestLocation(height, y, x);
        // Requesting twice before any fix still leaves no listener registered after the single
        // fix, as the last assertion shows; the height field is not checked.
        locator.requestLocation(height, y, x);

        gpsFix(52.0, 21.0, 100.0);
        CoordinateConverter.ProjectedPoint point = CoordinateConverter.toProjected(52.0, 21.0, 100.0);
        assertEquals(AppUtils.formatDouble(point.y), y.getText().toString());
        assertEquals(AppUtils.formatDouble(point.x), x.getText().toString());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}
