/*
 * Edits the list of washer names stored in UserSession. onCreate seeds WasherChoosingAdapter with
 * the stored names, the add button appends an empty row, and the save button writes the non-empty
 * names back and closes the screen. Leaving any other way stores nothing, since saving happens
 * only in saveAndClose.
 */
package com.pr.itsolutions.geoaid.activity.configurations;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pr.itsolutions.geoaid.adapters.WasherChoosingAdapter;
import com.pr.itsolutions.geoaid.helper.UserSession;

import java.util.LinkedHashSet;
import java.util.Set;

public class WasherConfigActivity extends Activity {

    private UserSession preferences;
    private WasherChoosingAdapter washerAdapter;

    @BindView(R.id.washerChoosingRecycle)
    RecyclerView _washerChoosingRecycle;

    @BindView(R.id.saveSoilConfig)
    ImageView _saveSoilConfig;

    @BindView(R.id.addButton)
    public FloatingActionButton addButton;

    /**
     * Appends a blank row for the user to fill in; if it is left empty, saveWashers skips it.
     */
    private void addWasher(View view) {
        washerAdapter.addEmptyItem();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_washer_additions);

        preferences = new UserSession(getApplicationContext());

        // Must follow setContentView, since the bound views come from the inflated layout.
        ButterKnife.bind(this);

        washerAdapter = new WasherChoosingAdapter(preferences.getWashers());
        _washerChoosingRecycle.setLayoutManager(new LinearLayoutManager(this));
        _washerChoosingRecycle.setAdapter(washerAdapter);

        addButton.setOnClickListener(view -> addWasher(view));
        _saveSoilConfig.setOnClickListener(view -> saveAndClose(view));
    }

    /**
     * Reads names from the adapter's data, so rows scrolled off the screen count too. Empty names
     * are skipped and duplicates collapse in the LinkedHashSet.
     */
    void saveWashers() {
        Set<String> washers = new LinkedHashSet<>();
        for(int i = 0; i < washerAdapter.getItemCount(); i++) {
            if(!washerAdapter.getItem(i).isEmpty()) {
                washers.add(washerAdapter.getItem(i));
            }
        }
        preferences.saveWashers(washers);
    }

    /**
     * Saves before finish so the names are stored before the activity is torn down.
     */
    private void saveAndClose(View view) {
        saveWashers();
        finish();
    }
}
