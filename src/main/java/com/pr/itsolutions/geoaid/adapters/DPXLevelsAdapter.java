/*
 * Lists the levels of a dynamic probe, each row showing a depth formatted to two decimals and an
 * editable blow count. Typing a valid integer stores it in that row's level, attaches the whole
 * level list to the `DPX` probe held by `ProbeActivity`, and saves the probe through `DPXDao` on
 * the adapter's own single-thread executor. Only the last row can be removed by long press, and
 * only when there is more than one row. Read-only mode disables every child view of each row.
 */
package com.pr.itsolutions.geoaid.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.ProbeActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.DPX;
import com.pr.itsolutions.geoaid.types.DPXLevel;
import com.pr.itsolutions.geoaid.types.dao.DPXDao;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import exceptions.LayerCreationException;

public class DPXLevelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Applied once per row when its holder is created.
     */
    boolean readOnly;
    UserSession dpxHelper;
    private List<DPXLevel> levels;
    private Activity activity;
    private DPXDao dao;
    /**
     * A single thread runs the probe writes one after another, in the order they were submitted.
     */
    private ExecutorService executor = null;

    public DPXLevelsAdapter(List<DPXLevel> levels, Activity activity, boolean readOnly) {
        this.levels = levels;
        this.activity = activity;
        // The DAO comes from the shared Room instance obtained at construction.
        dao = RoomDBInstance.getInstance().dpxDao();
        executor = Executors.newSingleThreadExecutor();
        dpxHelper = new UserSession(activity.getApplicationContext());
        this.readOnly = readOnly;
    }

    /**
     * No position check is made here; the long-press handler only opens the dialog for the last
     * row.
     */
    private void onRemoveConfirmed(int position, AlertDialog d, View v) {
        removeLevel(position);
        d.dismiss();
    }

    private static void onRemoveCancelled(AlertDialog d, View v) {
        d.cancel();
    }

    /**
     * Inserts at the index the caller gives, with no ordering applied.
     */
    public void addLevel(DPXLevel layer, int pos) {
        levels.add(pos, layer);
        notifyItemInserted(pos);
    }

    /**
     * Returns the live list, which the blow-count watcher also writes into.
     */
    public List<DPXLevel> getLevels() {
        return levels;
    }

    /**
     * The list is changed before the removal is announced, and the full refresh that follows
     * rebinds the rows that remain.
     */
    public void removeLevel(int position) {
        levels.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    /**
     * Sizes the dialog to 90% of the screen width and 12% of its height.
     */
    void showRemoveDialog(final int position) {
        int dialogWidth = (int) ((AppController.appContext.getResources().getDisplayMetrics().widthPixels) * 0.9);
        int dialogHeight = (int) ((AppController.appContext.getResources().getDisplayMetrics().heightPixels) * 0.12);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        View v = activity.getLayoutInflater().inflate(R.layout.remove_layer_alert, null);
        Button removeBtn = v.findViewById(R.id.remove_layer_btn);
        Button cancelBtn = v.findViewById(R.id.cancel_remove_layer);
        v.setMinimumHeight(dialogHeight);
        v.setMinimumWidth(dialogWidth);
        dialogBuilder.setView(v);
        AlertDialog d = dialogBuilder.create();
        d.show();
        removeBtn.setOnClickListener(view -> onRemoveConfirmed(position, d, view));
        cancelBtn.setOnClickListener(view -> onRemoveCancelled(d, view));
    }


    @Override
    public int getItemCount() {
        // No footer row: one row per level.
        return levels.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, so it changes when earlier rows are removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each index is its own view type, so a recycled holder only comes back for the same row
        // index.
        return position;
    }    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dpx_layer, parent, false);
        return new DpxLevelHolder(v);
    }    @Override
    public void onBindViewHolder(
            RecyclerView.ViewHolder holder,
            int position) {
        // The cast holds because `onCreateViewHolder` only creates `DpxLevelHolder`.
        DpxLevelHolder layerHolder = (DpxLevelHolder) holder;
        DPXLevel level = levels.get(position);
        if (level == null) {
            try {
                throw new LayerCreationException("Nie udało się stworzyć warstwy");
            } catch (LayerCreationException e) {
                e.printStackTrace();
            }
        }
        layerHolder.poziomSondowania.setText(String.valueOf(AppUtils.twoDecimalFormat.format(level.level)));
        // `DEFAULT_INT` marks a missing count and shows an empty field. Setting a non-empty text
        // here also fires the watcher, which stores the value and saves the probe.
        layerHolder.wynikiSondowania.setText(level.iloscUderzen != DPXLevel.DEFAULT_INT ? String.valueOf(level.iloscUderzen) : "");
    }

    public class DpxLevelHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.poziom_sondowania)
        TextView poziomSondowania;
        @BindView(R.id.wyniki_sondowania)
        EditText wynikiSondowania;

        @SuppressLint("ClickableViewAccessibility")
        public DpxLevelHolder(View layerHolderView) {
            super(layerHolderView);
            // Touches go to a `GestureDetector`; returning true keeps the rest of each gesture
            // coming to this row.
            layerHolderView.setOnTouchListener(new View.OnTouchListener() {
                private GestureDetector gestureDetector = new GestureDetector(activity,
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public void onLongPress(MotionEvent e) {
                                // Only the last level can be removed, and never the only one
                                if (getItemCount() != 1)
                                    if (getAdapterPosition() == getItemCount() - 1)
                                        showRemoveDialog(getAdapterPosition());
                                super.onLongPress(e);
                            }
                        });

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
            ButterKnife.bind(this, layerHolderView);
            // Runs after binding, so `wynikiSondowania` is already set.
            wynikiSondowania.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String val = wynikiSondowania.getText().toString();

                    // Clearing the field leaves the stored count unchanged.
                    if (!val.isEmpty()) {
                        // Text that is not an integer or is out of int range is ignored, as in the
                        // other probe rows.
                        try {
                            levels.get(getAdapterPosition()).iloscUderzen = Integer.valueOf(val);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // The activity must be a `ProbeActivity` whose probe is a `DPX`. The whole
                        // level list is assigned to the probe before it is saved.
                        DPX DPX = (DPX) ((ProbeActivity) activity).getProbe();
                        DPX.levels = levels;
                        executor.execute(() -> persistDpx(DPX));
                    }
                }

                private void persistDpx(DPX DPX) {
                    // The probe is identified by its project id together with its name.
                    dao.updateDPX(DPX, DPX.project_id, DPX.name);
                }
            });
            // Runs after the listeners are attached, so a read-only row can show values but not be
            // edited.
            if (readOnly) AppUtils.disableAllChildren((ViewGroup) layerHolderView);
        }

    }


}
