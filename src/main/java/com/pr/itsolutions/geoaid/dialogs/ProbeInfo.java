/*
 * Edits one probe's coordinates and notes in a dialog and stores the probe. onCreate fills the
 * fields from the probe, and the GPS button hands the three coordinate fields to the GeoLocator.
 * Save runs readFields on the UI thread, queues the database update on the executor and closes the
 * dialog at once, without waiting for the write. Subclasses extend readFields, which onSaveClick
 * calls before queuing, so their values go into the same update.
 */
package com.pr.itsolutions.geoaid.dialogs;

import android.app.Dialog;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.ProbeActivity;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.GeoLocator;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.CPT;
import com.pr.itsolutions.geoaid.types.DPX;
import com.pr.itsolutions.geoaid.types.LPD;
import com.pr.itsolutions.geoaid.types.ProjectElementBase;
import com.pr.itsolutions.geoaid.types.VSS;

import java.util.concurrent.ExecutorService;

/**
 * Dialog with the data of one probe: its coordinates (typed or filled from GPS) and its notes.
 * Save writes them into the probe and stores the probe on the activity's executor.
 */
public class ProbeInfo extends Dialog {
    private final ProbeActivity activity;
    protected final ProjectElementBase probe;
    private final GeoLocator locator;
    private final RoomDBInstance db;
    private final ExecutorService executor;

    EditText rzednaGeo, szerokoscGeo, dlugoscGeo, notes;

    public ProbeInfo(ProbeActivity activity, ProjectElementBase probe, UserSession session,
                     GeoLocator locator, RoomDBInstance db, ExecutorService executor) {
        super(activity);
        this.activity = activity;
        this.probe = probe;
        this.locator = locator;
        this.db = db;
        this.executor = executor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android refuses window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.probe_info_dialog);

        ((TextView) findViewById(R.id.probe_info_header)).setText(probe.name);
        rzednaGeo = findViewById(R.id.probe_info_rzedna);
        szerokoscGeo = findViewById(R.id.probe_info_szerokosc);
        dlugoscGeo = findViewById(R.id.probe_info_dlugosc);
        notes = findViewById(R.id.probe_info_notes);
        ImageView gpsButton = findViewById(R.id.probe_info_gps);
        Button saveButton = findViewById(R.id.probe_info_save);
        Button cancelButton = findViewById(R.id.probe_info_cancel);

        // A coordinate of DEFAULT_GEO is not set, so the field keeps its hint.
        showCoordinate(rzednaGeo, probe.rzedna_geo);
        showCoordinate(szerokoscGeo, probe.szerokosc_geo);
        showCoordinate(dlugoscGeo, probe.dlugosc_geo);
        notes.setText(probe.komentarz);

        gpsButton.setOnClickListener(v -> onGpsClick());
        saveButton.setOnClickListener(v -> onSaveClick());
        cancelButton.setOnClickListener(v -> dismiss());

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        // The dialog takes 90% of the screen width, e.g. 972 px on a 1080 px screen; the int cast
        // drops any fraction.
        params.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9);
        getWindow().setAttributes(params);
    }

    private static void showCoordinate(EditText field, Double value) {
        // A null or default coordinate leaves the field empty, and readCoordinate maps an empty
        // field back to the stored value, so opening and saving without typing keeps the
        // coordinate unchanged.
        if (value != null && value != ProjectElementBase.DEFAULT_GEO)
            field.setText(AppUtils.formatDouble(value));
    }

    /** An empty field keeps the stored coordinate; text that does not parse resets it. */
    private static Double readCoordinate(EditText field, Double previous) {
        // Example: " 51.25 " gives 51.25 after trim; "51,25" does not parse as a Java double and
        // gives DEFAULT_GEO; "" returns previous, which may be null.
        String text = field.getText().toString().trim();
        if (text.isEmpty())
            return previous;
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return ProjectElementBase.DEFAULT_GEO;
        }
    }

    private void onGpsClick() {
        // As in the borehole and core forms, the request is sent even when GPS is off.
        if (!locator.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            AppUtils.showConfirmDialog(activity, activity.getString(R.string.gps_not_enabled));
        // Runs right after the warning is shown, not after it is answered; the fields go in the
        // order rzedna, dlugosc, szerokosc.
        locator.requestLocation(rzednaGeo, dlugoscGeo, szerokoscGeo);
    }

    /** Copies the fields into the probe; subclasses add their own fields. */
    protected void readFields() {
        probe.rzedna_geo = readCoordinate(rzednaGeo, probe.rzedna_geo);
        probe.szerokosc_geo = readCoordinate(szerokoscGeo, probe.szerokosc_geo);
        probe.dlugosc_geo = readCoordinate(dlugoscGeo, probe.dlugosc_geo);
        probe.komentarz = notes.getText().toString();
    }

    private void onSaveClick() {
        readFields();
        // The write runs off the UI thread, and readFields has already copied everything into the
        // probe, so the task reads no views. Each probe type has its own DAO; a probe of none of
        // the four types is not written.
        executor.execute(() -> {
            if (probe instanceof DPX)
                db.dpxDao().updateDPX((DPX) probe, probe.project_id, probe.name);
            else if (probe instanceof CPT)
                db.cptDao().updateCPT((CPT) probe, probe.project_id, probe.name);
            else if (probe instanceof VSS)
                db.vssDao().updateVSS((VSS) probe, probe.project_id, probe.name);
            else if (probe instanceof LPD)
                db.lpdDao().updateLPD((LPD) probe, probe.project_id, probe.name);
        });
        // Dismisses right away, so the dialog is gone before the update finishes.
        dismiss();
    }
}
