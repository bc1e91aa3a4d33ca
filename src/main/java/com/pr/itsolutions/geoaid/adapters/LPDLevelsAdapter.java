/*
 * Binds a probe's LPD result levels to editable rows and stores each change at once. A row shows
 * Evd and Is, and a field is left empty while its value still equals LPDLevel.DOUBLE_DEFAULT. Each
 * holder's watchers parse the text into the level at the holder's current position. saveLpd then
 * puts the whole list back on the probe held by ProbeActivity and writes it on one background
 * thread. In read-only mode every child of each row is disabled.
 */
package com.pr.itsolutions.geoaid.adapters;

import android.app.Activity;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.ProbeActivity;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.SimpleTextWatcher;
import com.pr.itsolutions.geoaid.types.LPD;
import com.pr.itsolutions.geoaid.types.LPDLevel;
import com.pr.itsolutions.geoaid.types.dao.LPDDao;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The result row of a light dynamic plate test: Evd and Is, both typed by the user.
 */
public class LPDLevelsAdapter extends RecyclerView.Adapter<LPDLevelsAdapter.LpdLevelHolder> {
    private final List<LPDLevel> levels;
    private final Activity activity;
    private final boolean readOnly;
    private final LPDDao dao;
    /**
     * One thread takes all the writes, so saves run in the order the edits were made.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The list is kept by reference. Parsed values go into its LPDLevel objects, so the caller's
     * list sees them too.
     */
    public LPDLevelsAdapter(List<LPDLevel> levels, Activity activity, boolean readOnly) {
        this.levels = levels;
        this.activity = activity;
        this.readOnly = readOnly;
        this.dao = RoomDBInstance.getInstance().lpdDao();
    }

    @Override
    public int getItemCount() {
        return levels.size();
    }

    @NonNull
    @Override
    public LpdLevelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lpd_layer, parent, false);
        return new LpdLevelHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull LpdLevelHolder holder, int position) {
        LPDLevel level = levels.get(position);
        // DOUBLE_DEFAULT marks a value not measured yet, shown as an empty field.
        holder.evd.setText(level.evd != LPDLevel.DOUBLE_DEFAULT ? AppUtils.formatDouble(level.evd) : "");
        holder.is.setText(level.is != LPDLevel.DOUBLE_DEFAULT ? AppUtils.formatDouble(level.is) : "");
    }

    /** Saves the whole probe with this list as its levels, like the DP and CPT rows do. */
    private void saveLpd() {
        // The activity passed in must be a ProbeActivity whose probe is an LPD, or these casts
        // throw ClassCastException.
        LPD lpd = (LPD) ((ProbeActivity) activity).getProbe();
        lpd.levels = levels;
        // The task captures the probe object itself, so the write uses its state when the task
        // runs, not when it was queued.
        executor.execute(() -> dao.updateLPD(lpd, lpd.project_id, lpd.name));
    }

    public class LpdLevelHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.lpd_evd)
        EditText evd;
        @BindView(R.id.lpd_is)
        EditText is;

        public LpdLevelHolder(View v) {
            super(v);
            // ButterKnife fills evd and is from the row view before the watchers are attached to
            // them.
            ButterKnife.bind(this, v);
            // Blank or unreadable text is ignored, as in the other probe rows.
            evd.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // getAdapterPosition picks the level this holder shows now, since holders
                        // are recycled across rows. For example, "1.5" sets evd to 1.5 and saves,
                        // while "" or "1,5" throws and changes nothing.
                        levels.get(getAdapterPosition()).evd = Double.valueOf(editable.toString());
                        saveLpd();
                    } catch (NumberFormatException e) {
                        // not a number yet
                    }
                }
            });
            is.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // This works the same way as the Evd field, but writes the level's is
                        // value.
                        levels.get(getAdapterPosition()).is = Double.valueOf(editable.toString());
                        saveLpd();
                    } catch (NumberFormatException e) {
                        // not a number yet
                    }
                }
            });
            // Disabling happens once, when the holder is created, and all rows share the adapter's
            // single readOnly flag.
            if (readOnly) AppUtils.disableAllChildren((ViewGroup) v);
        }
    }
}
