/*
 * Extends the probe data dialog with two CPT text fields, operator and nadzor. onCreate fills them
 * from the probe after the parent has built the shared layout, and readFields copies them back
 * after the parent's fields, so one save writes both sets. The probe is cast to CPT in both
 * places, so it must be a CPT.
 */
package com.pr.itsolutions.geoaid.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.ProbeActivity;
import com.pr.itsolutions.geoaid.helper.GeoLocator;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.CPT;
import com.pr.itsolutions.geoaid.types.ProjectElementBase;

import java.util.concurrent.ExecutorService;

/**
 * The probe data dialog for a CPT, which also has an operator and a supervisor.
 */
public class CPTProbeInfo extends ProbeInfo {
    EditText operator, nadzor;

    public CPTProbeInfo(ProbeActivity activity, ProjectElementBase probe, UserSession session,
                        GeoLocator locator, RoomDBInstance db, ExecutorService executor) {
        super(activity, probe, session, locator, db, executor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which calls setContentView; before that, findViewById finds
        // none of these views.
        findViewById(R.id.probe_info_cpt_rows).setVisibility(View.VISIBLE);
        operator = findViewById(R.id.probe_info_operator);
        nadzor = findViewById(R.id.probe_info_nadzor);
        operator.setText(((CPT) probe).operator);
        nadzor.setText(((CPT) probe).nadzor);
    }

    @Override
    protected void readFields() {
        super.readFields();
        ((CPT) probe).operator = operator.getText().toString();
        ((CPT) probe).nadzor = nadzor.getText().toString();
    }
}
