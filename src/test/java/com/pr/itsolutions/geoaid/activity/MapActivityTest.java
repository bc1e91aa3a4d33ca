/*
 * Drives the map screen the way a user reaches it. open() stores a project and its Quabebex rows
 * in Room, builds ProjectActivity, clicks its map button and builds MapActivity from the intent
 * that click started; it keeps MapActivity in the activity field for message and view lookups. The
 * tests then read the MapView's overlays: titled Marker overlays for placed points, plain
 * TilesOverlay objects for the two WMS layers switched from a popup list, and the map centre after
 * a GPS fix. setUp logs in and turns GPS on before each test.
 */
package com.pr.itsolutions.geoaid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.Project;
import com.pr.itsolutions.geoaid.types.Quabebex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import app.geo.dictionary.GeoDictionaries;

/**
 * The shadow is registered for the whole class, so every test measures marker label text with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapActivityTest.TextHeightPaint.class)
public class MapActivityTest extends TestEnv {
    /** Robolectric's legacy graphics (the only kind on Linux arm64) give text no height; the name markers need one. */
    @Implements(Paint.class)
    public static class TextHeightPaint extends ShadowPaint {
        @RealObject
        private Paint paint;

        @Implementation
        protected float ascent() {
            // Ascent is measured upward from the baseline as a negative value, so minus the text
            // size puts the full size above it; a 20 px text gets -20.
            return -paint.getTextSize();
        }

        @Implementation
        protected float descent() {
            // With descent at a quarter of the size, a 20 px text spans 20 + 5 = 25 px, giving the
            // labels a non-zero height.
            return paint.getTextSize() / 4;
        }
    }

    /**
     * Set by open(); shownMessage and menuList read this activity, so a test must call open()
     * before using them.
     */
    private MapActivity activity;

    @Before
    public void setUp() {
        logIn();
        gpsOn();
    }

    /** Opens the project's screen and from there its map, as the app does. */
    private MapView open(Quabebex... boreholes) {
        // The project belongs to the logged-in USER_ID, and the row id returned here links the
        // points and the intent extras to it.
        long id = RoomDBInstance.getInstance().projectDao().insertProject(new Project("Obwodnica(g)", "", "", "", "", "",
                "", "", "2024-05-14", USER_ID, "sg", "anna.nowak@example.com", false, 101L, 101L));
        // Each given point is stamped with the new project id before the batch insert, so the map
        // screen finds them under that project.
        for (Quabebex borehole : boreholes) {
            borehole.project_id = id;
        }
        RoomDBInstance.getInstance().quabebexDao().insertMultiple(List.of(boreholes));
        // ProjectActivity gets the same id, name and survey type extras the app sends, and setup()
        // brings it to the resumed state before the map button is clicked.
        ProjectActivity project = Robolectric.buildActivity(ProjectActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProjectActivity.class)
                .putExtra(GeoDictionaries.projectIdKey, id).putExtra(GeoDictionaries.projectNameKey, "Obwodnica(g)")
                .putExtra(GeoDictionaries.surveyTypeKey, "sg")).setup().get();
        project.findViewById(R.id.openMap).performClick();
        // MapActivity is built from the intent ProjectActivity actually started, so the extras
        // that screen hands over are covered too.
        activity = Robolectric.buildActivity(MapActivity.class, shadowOf(project).getNextStartedActivity()).setup().get();
        return activity.findViewById(R.id.map);
    }

    /**
     * x is stored in szerokosc_geo and y in dlugosc_geo; owner may be null, as for two of the
     * points in the first test.
     */
    private static Quabebex borehole(String name, double x, double y, String note, Integer owner) {
        Quabebex borehole = Quabebex.createQuabebex();
        borehole.name = name;
        borehole.szerokosc_geo = x;
        borehole.dlugosc_geo = y;
        borehole.komentarz = note;
        borehole.global_user_id = owner;
        return borehole;
    }

    /**
     * Only Marker overlays with a title are collected, so an untitled Marker is not counted among
     * the placed points.
     */
    private static List<Marker> iconMarkers(MapView map) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker && ((Marker) overlay).getTitle() != null) markers.add((Marker) overlay);
        }
        return markers;
    }

    @Test
    public void placesAMarkerPerValidPointAndReportsTheOthers() {
        // Two points have coordinates, and OW-3 has 0,0, which the screen treats as having none:
        // it names OW-3 in its message instead of placing it.
        MapView map = open(borehole("OW-1", 5547791.13, 7423862.51, "glina", null),
                borehole("OW-2", 5547856.95, 7423927.89, "", USER_ID), borehole("OW-3", 0, 0, "", null));
        assertEquals("Brak współrzędnych dla punktów:\nOW-3", shownMessage(activity));
        List<Marker> markers = iconMarkers(map);
        assertEquals(2, markers.size());
        Marker first = markers.get(0);
        assertEquals("OW-1", first.getTitle());
        assertEquals("glina", first.getSnippet());
        // OW-1's stored coordinates are expected to come out as latitude 50.0614 and longitude
        // 19.9366, within 1e-6.
        assertEquals(50.0614, first.getPosition().getLatitude(), 1e-6);
        assertEquals(19.9366, first.getPosition().getLongitude(), 1e-6);
        // The icon follows the point's data: OW-1 has a note and no owner, OW-2 has owner USER_ID
        // and an empty note, and each expects its own drawable.
        assertEquals(R.drawable.marker_clean_with_note, shadowOf(first.getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.marker_done, shadowOf(markers.get(1).getIcon()).getCreatedFromResId());
        // The map starts centred on the first placed point, checked to 1e-4.
        assertEquals(first.getPosition().getLatitude(), map.getMapCenter().getLatitude(), 1e-4);
    }

    @Test
    public void wmsMenuTogglesTheTwoLayers() {
        MapView map = open(borehole("OW-1", 5547791.13, 7423862.51, "", USER_ID));
        List<TilesOverlay> layers = new ArrayList<>();
        // Matching the exact class, not instanceof, counts only plain TilesOverlay objects and
        // leaves out subclasses.
        for (Overlay overlay : map.getOverlays()) {
            if (overlay.getClass() == TilesOverlay.class) layers.add((TilesOverlay) overlay);
        }
        assertEquals(2, layers.size());
        // Each pass reopens the menu, expects the item unchecked, clicks it and expects the
        // overlay at the same index enabled; menu order is taken to match overlay order.
        for (int item = 0; item < 2; item++) {
            activity.findViewById(R.id.wms_layer_button).performClick();
            ListView menu = menuList();
            assertFalse(((MenuItem) menu.getAdapter().getItem(item)).isChecked());
            menu.performItemClick(null, item, item);
            assertTrue(layers.get(item).isEnabled());
        }
        // On a third opening the first item shows as checked, and clicking it turns its layer off,
        // so items toggle rather than only enable.
        activity.findViewById(R.id.wms_layer_button).performClick();
        ListView menu = menuList();
        assertTrue(((MenuItem) menu.getAdapter().getItem(0)).isChecked());
        menu.performItemClick(null, 0, 0);
        assertFalse(layers.get(0).isEnabled());
    }

    private ListView menuList() {
        // Idling the main looper lets the popup attach its window before the window list is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        // The most recently added window view is taken to be the popup, and its ListView is
        // searched for inside it.
        return findList(views.get(views.size() - 1));
    }

    /**
     * Depth-first search that returns the first ListView, the root included, or null when there is
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void withoutPlaceablePointsTheMapCentresOnTheFirstLocationFix() throws InterruptedException {
        // Runs once with no points and once with only a 0,0 point, so both cases without a
        // placeable point fall back to the location fix.
        for (Quabebex[] points : new Quabebex[][]{{}, {borehole("OW-3", 0, 0, "", null)}}) {
            MapView map = open(points);
            assertTrue(iconMarkers(map).isEmpty());
            // Centring after the fix is not immediate, so waitFor holds the test until the
            // latitude is within 1e-4; only then is the longitude checked.
            gpsFix(50.0614, 19.9366, 0);
            waitFor(() -> Math.abs(map.getMapCenter().getLatitude() - 50.0614) < 1e-4);
            assertEquals(19.9366, map.getMapCenter().getLongitude(), 1e-4);
        }
    }
}
