/*
 * Shows a list of labelled checkboxes whose checked state lives in the CategoryItem objects of the
 * caller's list, not in the views; the adapter keeps that list itself, not a copy. Each checkbox
 * change writes into its item and rebuilds the label, and getSelectedPositions reads the items
 * back.
 */
package com.pr.itsolutions.geoaid.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-choice list of sample categories for a popup. The label shows the checked ones, e.g.
 * "GT, ŚR", and is rewritten on every change, so a watcher on it sees each change.
 */
public class CategoryAdapter extends BaseAdapter {
    private final Context context;
    private final List<CategoryItem> items;
    private final TextView label;

    public CategoryAdapter(Context context, List<CategoryItem> items, TextView label) {
        this.context = context;
        this.items = items;
        this.label = label;
        // Fills the label from the initial checks before any view exists.
        updateLabel();
    }

    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>();
        // Indices in list order, e.g. items 0 and 2 checked gives [0, 2]; none checked gives an
        // empty list.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).checked) {
                positions.add(i);
            }
        }
        return positions;
    }

    private void updateLabel() {
        List<String> names = new ArrayList<>();
        for (CategoryItem item : items) {
            if (item.checked) {
                names.add(item.label);
            }
        }
        // No checked item shows a dash rather than an empty label.
        label.setText(names.isEmpty() ? "—" : String.join(", ", names));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CategoryItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckBox checkBox = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(context);
        CategoryItem item = items.get(position);
        // Cleared before setChecked: a recycled checkbox still holds the listener of its previous
        // item, which setChecked would otherwise fire, writing the wrong item's state and the
        // label.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(item.label);
        checkBox.setChecked(item.checked);
        checkBox.setOnCheckedChangeListener((view, isChecked) -> {
            item.checked = isChecked;
            updateLabel();
        });
        return checkBox;
    }

    public static class CategoryItem {
        public final String label;
        public boolean checked;

        public CategoryItem(String label, boolean checked) {
            this.label = label;
            this.checked = checked;
        }
    }
}
