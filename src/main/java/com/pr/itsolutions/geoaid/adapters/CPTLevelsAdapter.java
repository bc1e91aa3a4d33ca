/*
 * Shows a list of CPT levels in a RecyclerView, one editable row per level, and writes each edited
 * value back into the shared list and to the database. The first row holds the base level, and
 * losing focus there recomputes every later level from it and asks the ProbeActivity host to
 * refresh. Each row's qc and fs fields save through a TextWatcher that copies the list into the
 * host's CPT and runs CPTDao.updateCPT on a single-thread executor, so saves run one at a time in
 * order. Only the last level of a list with more than one level can be removed, by long press and
 * a confirm dialog. With readOnly set, the child views of each row are disabled.
 */
package com.pr.itsolutions.geoaid.adapters;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import androidx.annotation.NonNull;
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
import com.pr.itsolutions.geoaid.types.CPT;
import com.pr.itsolutions.geoaid.types.CPTLevel;
import com.pr.itsolutions.geoaid.types.dao.CPTDao;

import app.geo.dictionary.GeoDictionaries;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import exceptions.LayerCreationException;

public class CPTLevelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the caller and assigned to the CPT's levels before each save. The adapter
     * inserts, removes and edits its entries in place.
     */
    private List<CPTLevel> levels;
    private Activity activity;
    private CPTDao cptDao;
    /**
     * A single thread, so the database updates queued by the watchers run one after another in the
     * order the edits happened.
     */
    private ExecutorService executor = null;
    /**
     * When true, the base level field is disabled at bind time and every row's children are
     * disabled in the holder constructor.
     */
    boolean readOnly;
    UserSession helper;


    /**
     * The activity must be a ProbeActivity, because the focus handler and the watchers cast it to
     * one.
     */
    public CPTLevelsAdapter(List<CPTLevel> levelsList, Activity a, boolean readOnly) {
        this.levels = levelsList;
        this.activity = a;
        this.cptDao = RoomDBInstance.getInstance().cptDao();
        this.executor = Executors.newSingleThreadExecutor();
        helper = new UserSession(a.getApplicationContext());
        this.readOnly = readOnly;
    }

    /**
     * Runs only for row 0, and only when it loses focus. Empty text or an empty list leaves the
     * levels unchanged. Unparsable text shows a warning, resets the field to 0.00 and uses 0.0 as
     * the base.
     */
    private void onLevelFocusChanged(CptLevelHolder holder, View view, boolean focus) {

        if (!focus) {
            String baseLvlS = holder.poziomSondowania.getText().toString();
            if (baseLvlS.isEmpty() || levels.isEmpty()) return;

            Double baseLvl = 0.0;
            try {
                baseLvl = Double.valueOf(baseLvlS);
            } catch (NumberFormatException e) {
                AppUtils.showWarningToast("Niepoprawna wartość bazowego poziomu: " + baseLvlS);
                holder.poziomSondowania.setText("0.00");
            }

            levels.get(0).level = baseLvl;
            // following levels are spaced 0.2 below the base level
            for (int i = 1; i < levels.size(); ++i) {
                // Each index adds 0.2 to the base: a base of 1.5 gives 1.7 at index 1 and 1.9 at
                // index 2.
                Double newLvl = baseLvl + i * 0.2;
                levels.get(i).level = newLvl;
            }
                ((ProbeActivity)activity).refreshCptLevelsOnPost();

        }
    }

    /**
     * Removes before dismissing. id is the adapter position captured when the dialog was opened.
     */
    private void confirmRemove(int id, AlertDialog alert, View view){
        removeLevel(id);
        alert.dismiss();
    }

    private static void cancelAlert(AlertDialog alert, View view){
        alert.cancel();
    }

    /**
     * The caller picks the position, which must lie between 0 and the list size.
     */
    public void addLevel(CPTLevel level, int pos) {
        levels.add(pos, level);
        notifyItemInserted(pos);
    }

    public List<CPTLevel> getLevels() {
        return levels;
    }

    public void removeLevel(int id) {
        levels.remove(id);
        notifyItemRemoved(id);
        // Rebinding every row after the removal lets the rows after the removed one pick up their
        // shifted positions and values.
        notifyDataSetChanged();
    }

    /**
     * The dialog's minimum size is 90% of the screen width and 12% of its height. Remove goes
     * through confirmRemove with the captured id, and cancel only closes the dialog.
     */
    void showRemoveDialog(final int id) {
        int width = (int)(AppController.appContext.getResources().getDisplayMetrics().widthPixels * .9);
        int height = (int)(AppController.appContext.getResources().getDisplayMetrics().heightPixels * .12);
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View removeLayerView = inflater.inflate(R.layout.remove_layer_alert, null);

        Button removeBtn = removeLayerView.findViewById(R.id.remove_layer_btn);
        Button cancelButton = removeLayerView.findViewById(R.id.cancel_remove_layer);

        removeLayerView.setMinimumHeight(height);
        removeLayerView.setMinimumWidth(width);
        alert.setView(removeLayerView);
        final AlertDialog dialog = alert.create();
        dialog.show();
        //confirm removal
        removeBtn.setOnClickListener(view -> confirmRemove(id, dialog, view));
        //cancel removal
        cancelButton.setOnClickListener(view -> cancelAlert(dialog, view));
    }


    @Override
    public int getItemCount() {
        return levels.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes when rows shift.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView only reuses a holder for a row of the same view type, so returning the
        // position gives each row its own type and a holder only binds the position equal to its
        // type.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates CptLevelHolder.
        CptLevelHolder cptLevelHolder = (CptLevelHolder) holder;
        final CPTLevel cptLevel = levels.get(position);
        if (cptLevel == null) {
            try {
                throw new LayerCreationException("Nie udało sie stworzyć warstwy");
            } catch (LayerCreationException e) {
                e.printStackTrace();
            }
        }
        cptLevelHolder.poziomSondowania.setText(AppUtils.twoDecimalFormat.format(cptLevel.level));
        // Only row 0, the base level, can be edited, and only when not read-only. It also gets a
        // background colour of its own.
        if (position == 0) {
            cptLevelHolder.poziomSondowania.setEnabled(!readOnly);
            cptLevelHolder.poziomSondowania.setBackgroundColor(activity.getResources().getColor(R.color.primary, null));
        } else {
            cptLevelHolder.poziomSondowania.setEnabled(false);
            cptLevelHolder.poziomSondowania.setBackgroundColor(activity.getResources().getColor(R.color.hyperlink_color, null));
        }

        // DOUBLE_DEFAULT marks an unmeasured value, which is shown as empty. Measured values keep
        // their decimals, so the text the watchers read back is the stored value.
        if(cptLevel.qc != CPTLevel.DOUBLE_DEFAULT) {
            cptLevelHolder.wynikQc.setText(AppUtils.formatDouble(cptLevel.qc));
        } else {
            cptLevelHolder.wynikQc.setText("");
        }

        if(cptLevel.fs != CPTLevel.DOUBLE_DEFAULT) {
            cptLevelHolder.wynikiFs.setText(AppUtils.formatDouble(cptLevel.fs));
        } else {
            cptLevelHolder.wynikiFs.setText("");
        }

        // The base-level focus listener is attached to row 0 alone.
        if (position == 0) {
            cptLevelHolder.poziomSondowania.setOnFocusChangeListener((view, focus)->onLevelFocusChanged(cptLevelHolder, view, focus));
        }

        // The first short name counts as no soil chosen and is shown as is. Otherwise the soil is
        // looked up in the holder's adapter. If it is not found (-1), it is added to the recent
        // soils and the adapter is rebuilt from GeoDictionaries.entryNames before the lookup is
        // repeated.
        if(!cptLevel.grunt.equals(GeoDictionaries.gruntShortNames[0])) {
            int soilPosition = AppUtils.findPrimaryIndex(cptLevel.grunt);
            if(soilPosition == -1) {
                AppUtils.addToRecentSoils(cptLevel.grunt);
                cptLevelHolder.soilAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, GeoDictionaries.entryNames);
                cptLevelHolder.soilAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                cptLevelHolder.soilPopup.setAdapter(cptLevelHolder.soilAdapter);
                soilPosition = AppUtils.findPrimaryIndex(cptLevel.grunt);
            }
            cptLevelHolder.soilSpinnerBtn.setText(cptLevelHolder.soilAdapter.getItem(soilPosition));
        } else {
            cptLevelHolder.soilSpinnerBtn.setText(GeoDictionaries.gruntShortNames[0]);
        }

    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row inflates cpt_layer, whatever its view type.
        View newView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cpt_layer, parent, false);
        return new CptLevelHolder(newView);
    }

    /**
     * Holder for one level row. Its listeners are set once, in the constructor, and read the level
     * through getAdapterPosition when an event occurs, so they follow the row's current position.
     */
    public class CptLevelHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.poziom_sondowania)
        EditText poziomSondowania;
        @BindView(R.id.wynik_qc)
        EditText wynikQc;
        @BindView(R.id.wynik_fs)
        EditText wynikiFs;

        @BindView(R.id.soil_spinner_btn)
        Button soilSpinnerBtn;
        ListPopupWindow soilPopup;
        ArrayAdapter<String> soilAdapter;

        /**
         * Gives the nested gesture listener a way to reach the enclosing adapter.
         */
        final CPTLevelsAdapter getOuterAdapter() {
            return CPTLevelsAdapter.this;
        }

        public CptLevelHolder(View v) {
            super(v);

            // onTouch returns true for every event, so the row consumes its touches and acts on
            // them only through the gesture detector.
            v.setOnTouchListener(
                    new View.OnTouchListener() {
                private GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {

                    private boolean onLongPressRemove(View view) {
                        getOuterAdapter().showRemoveDialog(getAdapterPosition());
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        // only the last level can be removed, and never the only one
                        if(getItemCount() != 1 && getAdapterPosition() == getItemCount() - 1)
                            onLongPressRemove(v);
                        super.onLongPress(e);
                    }
                });

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    gestureDetector.onTouchEvent(motionEvent);
                    return true;
                }
            });
            // Binding must come before the listener setup below, which uses the bound views.
            ButterKnife.bind(this, v);

            // setText in onBindViewHolder also fires this watcher, so binding a row with a
            // measured qc schedules a save as well. Empty text returns early, so clearing the
            // field keeps the stored qc. Unparsable text is ignored the same way.
            wynikQc.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                private void saveCpt(CPT cpt) {
                    cptDao.updateCPT(cpt, cpt.project_id, cpt.name);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String newVal = wynikQc.getText().toString();
                    if (newVal.isEmpty()) return;
                    Double newValD = 0.0;
                    try {
                        newValD = Double.valueOf(newVal);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    levels.get(getAdapterPosition()).qc = newValD;
                    // The host's probe is cast to CPT and given the whole list, so each save
                    // writes all levels, not only the edited one.
                    CPT cpt = (CPT) ((ProbeActivity)activity).getProbe();
                    cpt.levels = levels;
                    // The save runs off the UI thread on the single-thread executor.
                    executor.execute(()->saveCpt(cpt));
                }
            });

            // Same flow as the qc watcher, but it writes the fs value.
            wynikiFs.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                private void saveCpt(CPT cpt) {
                    cptDao.updateCPT(cpt, cpt.project_id, cpt.name);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String newVal = wynikiFs.getText().toString();
                    if (newVal.isEmpty()) return;
                    Double newValD = 0.0;
                    try {
                        newValD = Double.valueOf(newVal);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    levels.get(getAdapterPosition()).fs = newValD;
                    CPT cpt = (CPT) ((ProbeActivity)activity).getProbe();
                    cpt.levels = levels;
                    executor.execute(()->saveCpt(cpt));
                }
            });

            soilSpinnerBtn.setOnClickListener((view)->showSoilPopup(view));
            setupSoilSpinner();

            // Disabling comes after all listeners are set, so a read-only row keeps its listeners
            // while its child views are disabled.
            if(readOnly) {
                ViewGroup viewGroup = (ViewGroup) v;
                AppUtils.disableAllChildren(viewGroup);
            }
        }

        /**
         * The popup spans the full screen width.
         */
        private void showSoilPopup(View v) {
            soilPopup.setWidth(activity.getResources().getDisplayMetrics().widthPixels);
            soilPopup.show();
        }

        /**
         * Creates the popup and its soil adapter once per holder. onBindViewHolder may later
         * replace soilAdapter and the adapter the popup uses.
         */
        private void setupSoilSpinner() {
            soilPopup = new ListPopupWindow(activity);
            soilPopup.setAnchorView(soilSpinnerBtn);
            soilAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, GeoDictionaries.entryNames);
            soilAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            soilPopup.setAdapter(soilAdapter);
            AdapterView.OnItemClickListener listener = (parent, view, pos, id) -> {
                soilSpinnerBtn.setText(soilAdapter.getItem(pos));
                // The stored code is found by looking the chosen text back up in the adapter and
                // passing that index to AppUtils.codeAt.
                levels.get(getAdapterPosition()).grunt = AppUtils.codeAt(soilAdapter.getPosition(soilSpinnerBtn.getText().toString()));
                soilPopup.dismiss();
            };
            soilPopup.setOnItemClickListener(listener);
        }
    }
}
