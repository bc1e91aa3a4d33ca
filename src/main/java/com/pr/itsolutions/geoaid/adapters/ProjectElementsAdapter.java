/*
 * Lists the elements of the project shown in ProjectActivity and opens the chosen one in the
 * matching editor. The editor depends on the activity's projectType. Soil-layer projects go to
 * QuabebexActivity, rock types go to CoreActivity, and every other type goes to ProbeActivity.
 * Each editor gets its own name key and exists key, plus the project name and id. Opening an
 * element finishes ProjectActivity.
 */
package com.pr.itsolutions.geoaid.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.ProbeActivity;
import com.pr.itsolutions.geoaid.activity.ProjectActivity;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivity;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.types.ProjectElementBase;

import app.geo.dictionary.GeoDictionaries;

import java.util.List;

/**
 * The elements of the project open in ProjectActivity; tapping one reopens it in its editor.
 */
public class ProjectElementsAdapter extends RecyclerView.Adapter<ProjectElementsAdapter.ElementHolder> {
    /**
     * Not final, so setItems can swap the list. The wildcard lets a list of any element subtype be
     * shown.
     */
    private List<? extends ProjectElementBase> items;
    private final ProjectActivity activity;

    public ProjectElementsAdapter(List<? extends ProjectElementBase> items, ProjectActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    /**
     * Replaces the list and redraws every row.
     */
    public void setItems(List<? extends ProjectElementBase> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private void openElement(ProjectElementBase element) {
        // The type comes from the activity, not from the element, so every row of one list opens
        // in the same editor.
        String type = activity.projectType;
        Intent intent;
        if (AppUtils.isSoilLayer(type) || AppUtils.isRockType(type)) {
            // isSoilLayer is tested first, so a type that passes both checks opens
            // QuabebexActivity.
            intent = new Intent(activity, AppUtils.isSoilLayer(type) ? QuabebexActivity.class : CoreActivity.class);
            intent.putExtra(GeoDictionaries.quabebexNameKey, element.name);
            intent.putExtra(GeoDictionaries.quabebexExistsKey, true);
        } else {
            intent = new Intent(activity, ProbeActivity.class);
            intent.putExtra(GeoDictionaries.dpxNameKey, element.name);
            intent.putExtra(GeoDictionaries.surveyTypeKey, type);
            intent.putExtra(GeoDictionaries.dpxExistsKey, true);
        }
        intent.putExtra(GeoDictionaries.projectNameKey, element.projectName);
        intent.putExtra(GeoDictionaries.projectIdKey, element.project_id);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public ElementHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ElementHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.project_element_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ElementHolder holder, int position) {
        ProjectElementBase element = items.get(position);
        holder.name.setText(element.name);
        // The listener is set again on each bind because holders are reused for other elements.
        holder.itemView.setOnClickListener(view -> openElement(element));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Static, since the holder needs nothing from the adapter.
     */
    static class ElementHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ElementHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.element_name_tv);
        }
    }
}
