/*
 * Shows a project's survey points on an OpenStreetMap view. The survey type from the launching
 * intent decides which table is read, and the points are loaded on a worker thread while onCreate
 * waits for them. Each point with in-range coordinates is converted to latitude and longitude and
 * drawn as an icon marker plus a name label. When no point can be placed, the map centres on the
 * first GPS fix instead. Two WMS tile layers are created hidden behind a popup menu, and the menu
 * switches each one on or off and redraws the map.
 */
package com.pr.itsolutions.geoaid.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.GeoConverter;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.WmsLayerFactory;
import com.pr.itsolutions.geoaid.types.ProjectElementBase;

import app.geo.dictionary.GeoDictionaries;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapActivity extends AppCompatActivity {

    @BindView(R.id.wms_layer_button)
    public ImageView wmsLayersButton;

    /**
     * Both are created in onCreate, and only their enabled flag is changed later, by the layers
     * menu.
     */
    private TilesOverlay landParcelsLayer;
    private TilesOverlay utilitiesLayer;

    @BindView(R.id.jump_to_project)
    public ImageView _jumpToProject;
    @BindView(R.id.project_actv_header)
    public TextView _projectNameTV;

    /**
     * Set as a side effect of loadProjectElements, so getMarkerDrawable gives correct icons only
     * after the elements have been loaded.
     */
    private Boolean hasMasterEmail = false;

    @BindView(R.id.info_toolbar)
    public Toolbar mTopToolbar;

    MapView mapView;
    private String projectName;
    private GeoDictionaries.SoilCode studyType;
    private Long projectId;

    /**
     * Picks the DAO by studyType, so parseStudyType must have succeeded first; a type with no
     * branch returns null, which onCreate reports as no points found.
     */
    private List loadProjectElements(RoomDBInstance instance) {
        String masterEmail = RoomDBInstance.getInstance().projectDao().getMasterEmail(projectId);
        hasMasterEmail = (masterEmail != null && !masterEmail.isEmpty());
        if (studyType.equals(GeoDictionaries.SoilCode.CPT)) {
            return instance.cptDao().getAllProjectCPTsSimpleList(projectId);
        } else if (studyType.equals(GeoDictionaries.SoilCode.DPL)) {
            return instance.dpxDao().getAllProjectDPXsSimpleList(projectId);
        } else if (studyType.equals(GeoDictionaries.SoilCode.VSS)) {
            return instance.vssDao().getAllProjectVSSsSimpleList(projectId);
        } else if (studyType.equals(GeoDictionaries.SoilCode.LPD)) {
            return instance.lpdDao().getAllProjectLPDsSimpleList(projectId);
        } else if (studyType.equals(GeoDictionaries.SoilCode.SL)) {
            return instance.quabebexDao().getAllProjectBoreholesSimpleList(projectId);
        } else if (studyType.equals(GeoDictionaries.SoilCode.RL)) {
            return instance.coreDao().getAllProjectCoresSimpleList(projectId);
        }
        return null;
    }

    private void onJumpToProjectClicked(View view) {
        finish();
    }

    /**
     * Does nothing while the overlay has no fix yet; otherwise it zooms to 18.5, the same level
     * onCreate starts with, and centres on the user.
     */
    private void zoomToMyLocation(MyLocationNewOverlay locationOverlay) {
        GeoPoint location = locationOverlay.getMyLocation();
        if (location != null) {
            mapView.getController().setZoom(18.5);
            mapView.getController().setCenter(location);
        }
    }

    /**
     * Posts the zoom to the main thread because the first-fix callback that calls this may run on
     * another thread, and the map controller is changed only from the UI thread here.
     */
    private void zoomToMyLocationOnUiThread(MyLocationNewOverlay locationOverlay) {
        runOnUiThread(() -> zoomToMyLocation(locationOverlay));
    }

    /**
     * Set as the click listener on the label markers so that it replaces their default tap
     * handling; returning false reports the tap as not consumed.
     */
    private static boolean onBubbleTapped(Marker bubble, MapView mapView) {
        return false;
    }

    private void onWmsButtonClicked(View view) {
        showLayersMenu(view);
    }

    /**
     * Item ids 1 and 2 are the ones showLayersMenu assigns; any other id is left unhandled. The
     * chosen layer's enabled flag is flipped, and the map is invalidated so the change shows at
     * once.
     */
    private boolean onLayerMenuItemSelected(MenuItem item) {
        Overlay selectedLayer;
        switch (item.getItemId()) {
            case 1:
                selectedLayer = landParcelsLayer;
                break;
            case 2:
                selectedLayer = utilitiesLayer;
                break;
            default:
                return false;
        }
        selectedLayer.setEnabled(!selectedLayer.isEnabled());
        mapView.invalidate();
        return true;
    }

    /**
     * The check marks are read from the layers each time the menu is built, so every time it opens
     * it shows the current visibility.
     */
    private void showLayersMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenu().add(0, 1, 0, "Ewidencja Gruntów")
                .setCheckable(true)
                .setChecked(landParcelsLayer.isEnabled());
        popup.getMenu().add(0, 2, 1, "Uzbrojenie terenu")
                .setCheckable(true)
                .setChecked(utilitiesLayer.isEnabled());

        popup.setOnMenuItemClickListener(this::onLayerMenuItemSelected);
        popup.show();
    }

    /**
     * Chooses one of four icons. A non-empty komentarz selects a "with note" icon. A "clean" icon
     * is used only when global_user_id is null and the project has a master email; every other
     * case gets a "done" icon.
     */
    Drawable getMarkerDrawable(ProjectElementBase markerData) {
        if (markerData.komentarz != null && !markerData.komentarz.isEmpty()) {
            if (markerData.global_user_id == null && hasMasterEmail) {
                return this.getApplicationContext().getDrawable(R.drawable.marker_clean_with_note);
            } else {
                return this.getApplicationContext().getDrawable(R.drawable.marker_done_with_note);
            }
        } else {
            if (markerData.global_user_id == null && hasMasterEmail) {
                return this.getApplicationContext().getDrawable(R.drawable.marker_clean);
            } else {
                return this.getApplicationContext().getDrawable(R.drawable.marker_done);
            }
        }
    }

    /**
     * Runs the DAO query on a new single-thread executor and blocks the caller until it finishes.
     * shutdown() still lets the queued task run and then ends the thread. Errors from the query
     * come out of get() as ExecutionException.
     */
    List<? extends ProjectElementBase> loadElementsInBackground() throws InterruptedException, ExecutionException {
        final RoomDBInstance database = RoomDBInstance.getInstance();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        FutureTask<List> loadTask = new FutureTask<>(() -> loadProjectElements(database));
        executor.execute(loadTask);
        executor.shutdown();
        return loadTask.get();
    }

    /**
     * The checks run in a fixed order and the first match wins, so a string that matches several
     * checks gets the earliest type. The method returns false, leaving studyType unchanged, when
     * nothing matches.
     */
    boolean parseStudyType(String surveyTypeString) {
        if (AppUtils.isSoilLayer(surveyTypeString)) {
            studyType = GeoDictionaries.SoilCode.SL;
        } else if (AppUtils.containsDp(surveyTypeString)) {
            studyType = GeoDictionaries.SoilCode.DPL;
        } else if (AppUtils.isCptType(surveyTypeString)) {
            studyType = GeoDictionaries.SoilCode.CPT;
        } else if (AppUtils.isLpdType(surveyTypeString)) {
            studyType = GeoDictionaries.SoilCode.LPD;
        } else if (AppUtils.isVssType(surveyTypeString)) {
            studyType = GeoDictionaries.SoilCode.VSS;
        } else if (AppUtils.isRockType(surveyTypeString)) {
            studyType = GeoDictionaries.SoilCode.RL;
        } else {
            return false;
        }
        return true;
    }

    // Accepts only coordinates inside the expected projected-coordinate range
    boolean areCoordinatesValid(Double xLoc, Double yLoc) {
        // Null and out-of-range values are rejected with inclusive bounds: x must be in 5e6..6.5e6
        // and y in 5e6..9e6. For example, (5.8e6, 7.5e6) passes, and (4.9e6, 7.5e6) fails on x.
        return xLoc != null && yLoc != null
                && !(xLoc < 5e6)
                && !(xLoc > 6.5e6)
                && !(yLoc < 5e6)
                && !(yLoc > 9e6);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);

        ButterKnife.bind(this);

        setSupportActionBar(mTopToolbar);

        Intent intent = getIntent();
        projectId = intent.getLongExtra(GeoDictionaries.projectIdKey, GeoDictionaries.unsetId);
        projectName = intent.getStringExtra(GeoDictionaries.projectNameKey);
        String surveyType = intent.getStringExtra(GeoDictionaries.surveyTypeKey);

        // The study type has to be known before any loading, because loadProjectElements branches
        // on it.
        if (!parseStudyType(surveyType)) {
            AppUtils.showErrorToast("Nie udało sie okreslić typu badania!");
            finish();
            return;
        }

        _projectNameTV.setText(projectName);

        _jumpToProject.setOnClickListener(this::onJumpToProjectClicked);

        Context context = getApplicationContext();

        // osmdroid settings are read from the default shared preferences. The user agent set next
        // is sent with tile download requests.
        Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));
        Configuration.getInstance().setUserAgentValue("com.example.itsolutions.geotech");

        List<? extends ProjectElementBase> projectElements = null;
        // Any failure shows a warning, calls finish() and returns.
        try {
            projectElements = loadElementsInBackground();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            AppUtils.showWarningToast("Błąd podczas otwierania mapy");
            finish();
            return;
        }

        if (projectElements == null) {
            AppUtils.showWarningToast("Nie znaleziono punktów dla tego projektu");
            finish();
            return;
        }

        mapView = findViewById(R.id.map);

        mapView.setClickable(true);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(18.5);
        mapView.setTileSource(TileSourceFactory.MAPNIK);

        // The GPS overlay is added before the markers, so the markers are drawn above the location
        // dot.
        MyLocationNewOverlay locationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(getApplicationContext()), mapView);
        mapView.getOverlays().add(locationOverlay);

        landParcelsLayer = WmsLayerFactory.createCadastreLayer(mapView, getApplicationContext());
        utilitiesLayer = WmsLayerFactory.createUtilitiesLayer(mapView, getApplicationContext());
        mapView.invalidate();

        locationOverlay.enableMyLocation();

        // With no points, the map waits for the first GPS fix and then centres there.
        if (projectElements.isEmpty()) {
            locationOverlay.runOnFirstFix(() -> zoomToMyLocationOnUiThread(locationOverlay));
        } else {
            int addedMarkers = 0;
            StringBuilder invalidCoordinateElementsMsg = new StringBuilder("Brak współrzędnych dla punktów:");
            Boolean hasErrors = false;
            // Example: three elements where the second has a null dlugosc_geo. The first and third
            // each add an icon marker and a label, the map centres on the first, and a warning
            // lists the second's name.
            for (ProjectElementBase el : projectElements) {
                Double xLoc = el.szerokosc_geo;
                Double yLoc = el.dlugosc_geo;

                if (areCoordinatesValid(xLoc, yLoc)) {
                    GeoConverter.GeoPosition conv = GeoConverter.convert(xLoc, yLoc, el.rzedna_geo);
                    GeoPoint geoPoint = new GeoPoint(conv.latitude, conv.longitude);
                    // The compass is added and the map centred only for the first point that
                    // passes the check, so later points never move the view.
                    if (addedMarkers == 0) {
                        CompassOverlay compassOverlay = new CompassOverlay(this, mapView);
                        compassOverlay.enableCompass();
                        mapView.getOverlays().add(compassOverlay);
                        mapView.getController().setCenter(geoPoint);
                    }
                    Marker marker = new Marker(mapView);
                    marker.setInfoWindow(new MarkerInfoWindow(R.layout.marker_bubble, mapView));
                    marker.setIcon(getMarkerDrawable(el));
                    marker.setTitle(el.name);
                    marker.setSnippet(el.komentarz);
                    marker.setPosition(geoPoint);
                    marker.setAnchor(Marker.ANCHOR_RIGHT, Marker.ANCHOR_BOTTOM);
                    mapView.getOverlays().add(marker);

                    // A second marker at the same position shows the name as text, anchored at its
                    // top so it sits below the icon, which is anchored at its bottom.
                    Marker clickOverlay = new Marker(mapView);
                    clickOverlay.setTextIcon(el.name);
                    clickOverlay.setPosition(geoPoint);
                    clickOverlay.setAnchor(Marker.ANCHOR_RIGHT, Marker.ANCHOR_TOP);
                    clickOverlay.setOnMarkerClickListener(MapActivity::onBubbleTapped);
                    mapView.getOverlays().add(clickOverlay);

                    addedMarkers++;
                } else {
                    hasErrors = true;
                    invalidCoordinateElementsMsg.append("\n");
                    invalidCoordinateElementsMsg.append(el.name);
                }
            }
            if (hasErrors) {
                AppUtils.showWarningToast(invalidCoordinateElementsMsg.toString());
            }
            // Every element had bad coordinates, so the view falls back to the first GPS fix, as
            // it does when the list is empty.
            if (addedMarkers == 0) {
                locationOverlay.runOnFirstFix(() -> zoomToMyLocationOnUiThread(locationOverlay));
            }
        }
        wmsLayersButton.setOnClickListener(this::onWmsButtonClicked);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
