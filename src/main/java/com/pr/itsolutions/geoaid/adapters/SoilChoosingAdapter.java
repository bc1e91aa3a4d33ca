/*
 * Shows an array of soil entries as checkboxes, each labelled with its full and short name, and
 * keeps each entry's selected flag in step with its box. The array is held by reference, so the
 * caller can read the choices back from the same entries or through getEntries.
 */
package com.pr.itsolutions.geoaid.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;

import soil.SoilEntry;

/**
 * Check list of dictionary names; a checkbox writes its state into the entry it shows.
 */
public class SoilChoosingAdapter extends RecyclerView.Adapter<SoilChoosingAdapter.ViewHolder> {
    private final SoilEntry[] entries;

    public SoilChoosingAdapter(SoilEntry[] entries) {
        this.entries = entries;
    }

    public SoilEntry[] getEntries() {
        return entries;
    }

    /**
     * Changes only the flag. The checkbox shows the new state after the row is bound again.
     */
    public void setEntrySelected(int position, boolean selected) {
        entries[position].selected = selected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.soil_choosing_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SoilEntry entry = entries[position];
        // The old listener is removed first. Otherwise setChecked on a recycled box would write
        // this entry's state into the entry the box showed before.
        holder.checkBox.setOnCheckedChangeListener(null);
        // For example, fullName "Sand" with shortName "S" gives the label "Sand (S)".
        holder.checkBox.setText(entry.fullName + " (" + entry.shortName + ")");
        holder.checkBox.setChecked(entry.selected);
        holder.checkBox.setOnCheckedChangeListener((button, checked) -> entry.selected = checked);
    }

    @Override
    public int getItemCount() {
        return entries.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox checkBox;

        ViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.soilCheckBox);
        }
    }
}
