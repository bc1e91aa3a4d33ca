/*
 * Shows and saves the user's defaults and display switches held by UserSession. onCreate binds the
 * views with ButterKnife, fills the drilling-type suggestions from a string array, and loads every
 * field from the session. Nothing is written until the save icon is tapped; that copies every
 * field back and shows a success toast. Leaving through the soil config or the back icon finishes
 * the screen without saving, so edits not yet saved are dropped. The washer config opens on top
 * and keeps this screen.
 */
package com.pr.itsolutions.geoaid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.configurations.SoilConfigActivity;
import com.pr.itsolutions.geoaid.activity.configurations.WasherConfigActivity;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.UserSession;

/**
 * User options: the defaults new boreholes and probes take, and the display switches the forms read.
 */
public class UserActivity extends AppCompatActivity {
    /**
     * Wraps the stored user settings. It is built in onCreate with the application context.
     */
    private UserSession preferences;

    /**
     * ButterKnife injects these views in onCreate, and they are null before then.
     */
    @BindView(R.id.operator) EditText operator;
    @BindView(R.id.supervisor) EditText supervisor;
    @BindView(R.id.drillingType) AutoCompleteTextView drillingType;
    @BindView(R.id.rigType) EditText rigType;
    @BindView(R.id.detailedMode) SwitchCompat detailedMode;
    @BindView(R.id.isoEnabled) SwitchCompat isoEnabled;
    @BindView(R.id.pnMode) SwitchCompat pnMode;
    @BindView(R.id.defaultLabels) SwitchCompat defaultLabels;
    @BindView(R.id.compactLabels) SwitchCompat compactLabels;
    @BindView(R.id.shortForm) SwitchCompat shortForm;
    @BindView(R.id.shortNames) SwitchCompat shortNames;
    @BindView(R.id.soilConfig) Button soilConfig;
    @BindView(R.id.washerConfig) Button washerConfig;
    @BindView(R.id.saveUserOptions) ImageView saveUserOptions;
    @BindView(R.id.jumpBack) ImageView jumpBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        // This must run after setContentView, since the binding looks the ids up in the inflated
        // layout.
        ButterKnife.bind(this);
        preferences = new UserSession(getApplicationContext());

        // Suggestions come from typ_wiercenia_array, but any typed text is accepted and saved as
        // it stands.
        drillingType.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.typ_wiercenia_array)));
        operator.setText(preferences.getOperator());
        supervisor.setText(preferences.getSupervisor());
        drillingType.setText(preferences.getDrillingType());
        rigType.setText(preferences.getRigType());
        detailedMode.setChecked(preferences.isDetailedMode());
        isoEnabled.setChecked(preferences.isIsoEnabled());
        pnMode.setChecked(preferences.isPnMode());
        defaultLabels.setChecked(preferences.useDefaultLabels());
        compactLabels.setChecked(preferences.useCompactLabels());
        shortForm.setChecked(preferences.isShortForm());
        shortNames.setChecked(preferences.useShortNames());

        saveUserOptions.setOnClickListener(view -> saveOptions(view));
        soilConfig.setOnClickListener(view -> openSoilConfig(view));
        // The washer config opens over this screen without finishing it, unlike the soil config.
        washerConfig.setOnClickListener(view -> startActivity(new Intent(this, WasherConfigActivity.class)));
        jumpBack.setOnClickListener(view -> openMainActivity(view));
    }

    private void saveOptions(View view) {
        // Text fields are trimmed before saving, so a value made only of spaces is stored as an
        // empty string.
        preferences.setOperator(operator.getText().toString().trim());
        preferences.setSupervisor(supervisor.getText().toString().trim());
        preferences.setDrillingType(drillingType.getText().toString().trim());
        preferences.setRigType(rigType.getText().toString().trim());
        preferences.setDetailedMode(detailedMode.isChecked());
        preferences.setIsoEnabled(isoEnabled.isChecked());
        preferences.setPnMode(pnMode.isChecked());
        preferences.setDefaultLabels(defaultLabels.isChecked());
        preferences.setCompactLabels(compactLabels.isChecked());
        preferences.setShortForm(shortForm.isChecked());
        preferences.setShortNames(shortNames.isChecked());
        AppUtils.showSuccessToast("Zapisano ustawienia użytkownika");
    }

    /**
     * SoilConfigActivity comes back by starting a new UserActivity, so this one closes.
     */
    private void openSoilConfig(View view) {
        startActivity(new Intent(this, SoilConfigActivity.class));
        finish();
    }

    private void openMainActivity(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to a MainActivity already in the task and drops the
        // screens above it. It reuses that instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
