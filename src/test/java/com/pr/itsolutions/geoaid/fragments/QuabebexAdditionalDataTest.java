/*
 * Drives the second page of QuabebexActivity's pager under Robolectric. setUp logs in, stores
 * element "O-1" in a new project and turns the GPS provider on. It then opens the activity for
 * that element, moves the pager to item 1 and drains the main looper, so views can be found from
 * the window's decor view. One test fills the page and reads the stored row back after a pause;
 * the other switches GPS off and reads the dialog the button shows.
 */
package com.pr.itsolutions.geoaid.fragments;

import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.intent;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.project;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.stored;
import static com.pr.itsolutions.geoaid.fragments.NewLayerTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.CoordinateConverter;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.Quabebex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.geo.dictionary.DateFormats;

/** The borehole's description page ("Opis"): header fields, date picker and GPS fill. */
@RunWith(RobolectricTestRunner.class)
public class QuabebexAdditionalDataTest extends TestEnv {
    long projectId;
    LocationManager locations;
    ActivityController<QuabebexActivity> controller;
    QuabebexActivity activity;
    View root;

    @Before
    public void setUp() {
        logIn();
        projectId = project(false);
        stored(projectId, "O-1", false, 0);
        // Kept so a test can switch the GPS provider off again on its shadow after setUp turned it
        // on.
        locations = gpsOn();
        controller = Robolectric.buildActivity(QuabebexActivity.class, intent(projectId, "O-1", true)).setup();
        activity = controller.get();
        ((LockableViewPager) activity.findViewById(R.id.quabebex_activity_pager)).setCurrentItem(1);
        // Runs the main-thread work queued by the page change, so the views of item 1 exist before
        // the tests look them up.
        shadowOf(Looper.getMainLooper()).idle();
        root = activity.getWindow().getDecorView();
    }

    /**
     * An id that is missing or names another kind of view fails the test with an exception rather
     * than giving a wrong value.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void headerFieldsDateAndAGpsFixAreStoredWhenTheScreenIsLeft() throws Exception {
        type(root, R.id.dane_odwiertu_wejsciowa_tw_nadzor, "Anna");
        type(root, R.id.dane_odwiertu_temperatura, "12");
        type(root, R.id.dane_odwiertu_ph_wody, "7.2");
        type(root, R.id.dane_odwiertu_pogoda, "deszcz");
        root.findViewById(R.id.dane_odwiertu_wejsciowa_data_odwiertu).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The callback takes a zero-based month, so 2 means March: the field shows "2024-3-5"
        // without padding, while the stored date formats as "2024-03-05".
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 2024, 2, 5);
        assertEquals("2024-3-5", text(root, R.id.dane_odwiertu_wejsciowa_data_odwiertu));

        // The click comes first so that a location request is registered before gpsFix delivers
        // the fix.
        root.findViewById(R.id.actualPositionButton).performClick();
        gpsFix(50.06, 19.94, 220);
        CoordinateConverter.ProjectedPoint point = CoordinateConverter.toProjected(50.06, 19.94, 220);
        // The expected text comes from the same converter and formatter; the projected y goes to
        // dlugosc_geo, x to szerokosc_geo and z to rzedna_geo.
        assertEquals(AppUtils.formatDouble(point.y), text(root, R.id.dane_odwiertu_wejsciowa_dlugosc_geo));
        assertEquals(AppUtils.formatDouble(point.x), text(root, R.id.dane_odwiertu_wejsciowa_szerokosc_geo));
        assertEquals(AppUtils.formatDouble(point.z), text(root, R.id.dane_odwiertu_wejsciowa_rzedna_geo));

        // Nothing is read from the database until after the pause, so these checks show that the
        // page writes its fields when the screen is left.
        controller.pause();
        Quabebex stored = RoomDBInstance.getInstance().quabebexDao().getQuabebex(projectId, "O-1");
        assertEquals("Anna", stored.nadzor);
        assertEquals("12", stored.temperature);
        assertEquals("7.2", stored.waterPh);
        assertEquals("deszcz", stored.weatherConditions);
        assertEquals("2024-03-05", DateFormats.dateFormat.get().format(stored.data));
        assertEquals(point.y, stored.dlugosc_geo, 0.001);
    }

    @Test
    public void withGpsOffTheButtonOffersTheLocationSettings() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        root.findViewById(R.id.actualPositionButton).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.gps_not_enabled), message.getText().toString());
    }
}
