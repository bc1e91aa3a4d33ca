package com.pr.itsolutions.geoaid.adapters;

import android.app.Activity;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.ProbeActivity;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.SimpleTextWatcher;
import com.pr.itsolutions.geoaid.types.VSS;
import com.pr.itsolutions.geoaid.types.VSSLevel;
import com.pr.itsolutions.geoaid.types.dao.VSSDao;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One row per VSS load step: the pressure from the dictionary of the probe's type, then the time
 * and the settlement typed by the user. The rows are fixed by the type, so there is no adding or
 * removing.
 */
public class VSSLevelsAdapter extends RecyclerView.Adapter<VSSLevelsAdapter.VssLevelHolder> {
    private final List<VSSLevel> levels;
    private final Activity activity;
    private final boolean readOnly;
    private final VSSDao dao;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public VSSLevelsAdapter(List<VSSLevel> levels, Activity activity, int vssType, boolean readOnly) {
        this.levels = levels;
        this.activity = activity;
        this.readOnly = readOnly;
        // The rows come in with the list; this adapter never adds or removes any.
        this.dao = RoomDBInstance.getInstance().vssDao();
    }

    @Override
    public int getItemCount() {
        return levels.size();
    }

    @NonNull
    @Override
    public VssLevelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vss_layer, parent, false);
        return new VssLevelHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VssLevelHolder holder, int position) {
        VSSLevel level = levels.get(position);
        // Pressure comes from the list as stored text and is never edited here.
        holder.pressure.setText(level.pressure);
        // DOUBLE_DEFAULT marks a value not read yet, shown as an empty field.
        holder.time.setText(level.time != VSSLevel.DOUBLE_DEFAULT ? AppUtils.formatDouble(level.time) : "");
        holder.deformation.setText(level.deformation != VSSLevel.DOUBLE_DEFAULT ? AppUtils.formatDouble(level.deformation) : "");
    }

    /** Saves the whole probe with this list as its levels, like the DP and CPT rows do. */
    private void saveVss() {
        // The activity must be a ProbeActivity holding a VSS; anything else throws
        // ClassCastException.
        VSS vss = (VSS) ((ProbeActivity) activity).getProbe();
        // The same list object is used, so the row edits are already in it.
        vss.levels = levels;
        // One thread, so saves are written in edit order; each accepted keystroke writes the whole
        // probe.
        executor.execute(() -> dao.updateVSS(vss, vss.project_id, vss.name));
    }

    public class VssLevelHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.vss_pressure)
        TextView pressure;
        @BindView(R.id.vss_time)
        EditText time;
        @BindView(R.id.vss_deformation)
        EditText deformation;

        public VssLevelHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
            // Blank or unreadable text is ignored, as in the other probe rows.
            time.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // Double.valueOf takes '.' only. Typing 12.5 saves 1, 12, 12. and 12.5;
                        // clearing the field keeps the last value.
                        levels.get(getAdapterPosition()).time = Double.valueOf(editable.toString());
                        saveVss();
                    } catch (NumberFormatException e) {
                        // not a number yet
                    }
                }
            });
            deformation.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // Same rule as time: an empty or unreadable field leaves the stored value
                        // as it was.
                        levels.get(getAdapterPosition()).deformation = Double.valueOf(editable.toString());
                        saveVss();
                    } catch (NumberFormatException e) {
                        // not a number yet
                    }
                }
            });
            // Runs after the watchers are attached; pressure, time and settlement stay visible but
            // cannot be edited.
            if (readOnly) AppUtils.disableAllChildren((ViewGroup) v);
        }
    }
}
