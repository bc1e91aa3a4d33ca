/*
 * Edits a list of additive names, held as an ArrayList copied from the given set. The caller's set
 * is left untouched, and the order follows the set's iteration. Each row's EditText writes its
 * text back into the list slot recorded in its holder at bind time. getItem reads the current
 * values, and addEmptyItem appends a blank slot at the end.
 */
package com.pr.itsolutions.geoaid.adapters;

import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.helper.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Editable list of drilling-fluid additive names; every edit is kept in the adapter's list.
 */
public class WasherChoosingAdapter extends RecyclerView.Adapter<WasherChoosingAdapter.ViewHolder> {
    private final List<String> washers;

    public WasherChoosingAdapter(Set<String> washers) {
        this.washers = new ArrayList<>(washers);
    }

    public void addEmptyItem() {
        // The blank name stays in the list until it is edited, and getItem returns "" for it.
        washers.add("");
        notifyItemInserted(washers.size() - 1);
    }

    public String getItem(int position) {
        return washers.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.washer_choosing_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The watcher is attached once per holder and reads holder.position when it fires, so it
        // follows whichever row the holder shows now.
        holder.washerName.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                washers.set(holder.position, s.toString());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position must be set before setText. setText fires the watcher, which then writes
        // the same text into this row's slot rather than the slot the holder showed before.
        holder.position = position;
        holder.washerName.setText(washers.get(position));
    }

    @Override
    public int getItemCount() {
        return washers.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final EditText washerName;
        private int position;

        ViewHolder(View view) {
            super(view);
            washerName = view.findViewById(R.id.washerName);
        }
    }
}
