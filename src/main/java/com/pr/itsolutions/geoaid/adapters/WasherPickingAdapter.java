/*
 * Shows a core's drilling-fluid additions, each row holding a spinner of names and a litres field.
 * Edits are written straight into the WasherAddition objects of the given list. The spinner items
 * are an em dash for no name, then the washers stored in UserSession, read again on every bind.
 * The holder's addition field is null while a row is being bound, so the litres text set during
 * binding is not written back. After each edit, and after addNewAddition, the WasherRefresher is
 * called so the composition is shown again.
 */
package com.pr.itsolutions.geoaid.adapters;

import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.SimpleTextWatcher;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.WasherAddition;

import java.util.ArrayList;
import java.util.List;

import callbacks.WasherRefresher;

/**
 * Rows of a core's drilling-fluid additions: a name picked from the user's washer list and the
 * amount in litres. The list is edited in place and every change is reported to the refresher.
 */
public class WasherPickingAdapter extends RecyclerView.Adapter<WasherPickingAdapter.ViewHolder> {

    /**
     * Held by reference: additions are changed in place and new ones are appended, so the caller's
     * list carries every edit.
     */
    private final List<WasherAddition> additions;
    private final WasherRefresher refresher;

    public WasherPickingAdapter(List<WasherAddition> additions, WasherRefresher refresher) {
        this.additions = additions;
        this.refresher = refresher;
    }

    public void addNewAddition() {
        additions.add(new WasherAddition());
        notifyItemInserted(additions.size() - 1);
        // The refresh comes after the insert, so the composition already includes the new row.
        refresher.refreshComposition();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.washer_addition_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        WasherAddition addition = additions.get(position);
        // Cleared first, so the litres text set below, which fires its watcher, is ignored.
        // Without this, the text would go into the addition the recycled holder showed before.
        holder.addition = null;
        // Item 0 means no name; a stored name no longer in the user's list is still offered.
        List<String> names = new ArrayList<>();
        names.add(AppUtils.EM_DASH);
        // A new UserSession is made on each bind, so changes to the stored washer list appear when
        // rows are bound again.
        names.addAll(new UserSession(holder.itemView.getContext().getApplicationContext()).getWashers());
        // For example, with stored washers [Bentonite, Polymer] and an addition named "Soda", the
        // items become [—, Bentonite, Polymer, Soda] and item 3 is selected.
        if (!addition.name.isEmpty() && !names.contains(addition.name)) {
            names.add(addition.name);
        }
        ArrayAdapter<String> namesAdapter = new ArrayAdapter<>(holder.itemView.getContext(),
                R.layout.spinner_element_layout, names);
        namesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        holder.name.setAdapter(namesAdapter);
        holder.name.setSelection(addition.name.isEmpty() ? 0 : names.indexOf(addition.name));
        // Zero or negative litres show as an empty field, and 2.5 shows as "2.5".
        holder.liters.setText(addition.liters > 0 ? String.valueOf(addition.liters) : "");
        holder.addition = addition;
    }

    @Override
    public int getItemCount() {
        return additions.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final Spinner name;
        final EditText liters;
        WasherAddition addition;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.washer_name_spinner);
            liters = itemView.findViewById(R.id.washer_liters_et);
            name.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (addition == null) return;
                    // Item 0 maps back to an empty name, so picking the dash clears the addition's
                    // name.
                    addition.name = position == 0 ? "" : (String) parent.getItemAtPosition(position);
                    refresher.refreshComposition();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            liters.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (addition == null) return;
                    try {
                        // Text that does not parse, including an empty field, sets the litres to
                        // 0, which the next bind shows as empty. For example, "3" gives 3.0.
                        addition.liters = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                        addition.liters = 0;
                    }
                    refresher.refreshComposition();
                }
            });
        }
    }
}
