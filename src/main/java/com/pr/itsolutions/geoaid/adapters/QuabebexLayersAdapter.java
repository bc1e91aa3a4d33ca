/*
 * Drives the layer list of a quabebex profile in a RecyclerView: layer rows kept sorted by strop,
 * and a footer that edits the profile depth. A tap on a row reports through the BoreholeNavigator
 * listener, the row's extra-info button opens a WaterTableDialog, and a long press asks to remove
 * the layer. The footer reads and writes the depth on the QuabebexActivity host, updating the
 * in-memory quabebex first and then the database on the host's executor. Read-only mode blocks the
 * tap navigation, both dialogs and removal.
 */
package com.pr.itsolutions.geoaid.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.ProjectActivity;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.QuabebexLayer;

import app.geo.dictionary.GeoDictionaries;

import app.dialogs.WaterTableDialog;

import java.util.List;

import navigation.BoreholeNavigator;
import exceptions.LayerCreationException;

/**
 * Lists the quabebex layers followed by one extra footer row that shows the profile depth and
 * opens the depth dialog. Layer rows come first, so a list index equals the adapter position of
 * its layer row.
 */
public class QuabebexLayersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<QuabebexLayer> layers;
    private final Activity activity;

    /**
     * Boxed so that null can mean no test standard was chosen. A tap on a complete layer then
     * shows an error instead of navigating.
     */
    private final Boolean testStandard;
    private boolean readOnly;
    /**
     * Receives the bundle built when a complete layer is tapped.
     */
    public BoreholeNavigator listener;

    public QuabebexLayersAdapter(List<QuabebexLayer> layers, Activity a, Boolean stand, boolean readOnly, BoreholeNavigator listener) {
        this.layers = layers;
        this.activity = a;
        this.testStandard = stand;
        this.readOnly = readOnly;
        this.listener = listener;
    }

    /**
     * Returns the first index whose strop is strictly greater, so a layer with an equal strop goes
     * after the existing ones. With strops 0.0, 1.0 and 2.5, a new strop of 1.0 gives index 2, and
     * 3.0 gives 3, the end.
     */
    private Integer findInsertIndex(QuabebexLayer bl) {
        for (int i = 0; i < layers.size(); ++i) {
            if (layers.get(i).strop > bl.strop) {
                return i;
            }
        }
        return layers.size();
    }

    /**
     * A position of NO_POSITION, which RecyclerView reports for a row with no current position, is
     * ignored like read-only mode.
     */
    private void showAdditionalInfo(int pos, LayerHolder layerHolder, View view) {
        if(readOnly || pos == RecyclerView.NO_POSITION)
            return;

        WaterTableDialog dialog = new WaterTableDialog(activity, activity, pos, layerHolder.additionalInfoButton);
        dialog.show();
    }

    /**
     * Index 0 is never removed, and a warning is shown instead. The dialog is dismissed in both
     * cases.
     */
    private void confirmRemove(int id, AlertDialog alert, View view){
        if (id == 0) {
            AppUtils.showWarningToast("Nie można usunąć pierwszej warstwy (strop: 0.0)");
        } else {
            removeLayer(id);
        }
        alert.dismiss();
    }

    private static void cancelAlert(AlertDialog alert, View view){
        alert.cancel();
    }

    /**
     * Inserting at findInsertIndex keeps the list sorted by strop, as long as it was sorted
     * before.
     */
    public void addLayer(QuabebexLayer bl) {
        Integer i = findInsertIndex(bl);
        layers.add(i, bl);
        notifyItemInserted(i);
    }

    public void removeLayer(int id) {
        layers.remove(id);
        notifyItemRemoved(id);
        // Rebinding every row after the removal makes the shifted rows and the footer show current
        // data.
        notifyDataSetChanged();
    }

    /**
     * The dialog's minimum size is 90% of the screen width and 12% of its height. Confirm routes
     * through confirmRemove, which guards index 0.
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


    /**
     * The new strop is not checked against its neighbours, so the strop order holds only if the
     * caller keeps it.
     */
    public void setLayer(QuabebexLayer bl, int position) {
        layers.set(position, bl);
        notifyItemChanged(position);
    }

    /**
     * Swaps the list reference itself, so later edits go to the new list and not to the one given
     * to the constructor.
     */
    public void setLayers(List<QuabebexLayer> items) {
        layers = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows nothing. Otherwise one footer row follows the layers, so an empty list
        // still shows the footer alone.
        if (layers == null)
            return 0;
        if (layers.size() == 0)
            return 1;
        return layers.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the footer at index layers.size(). Layer rows keep the default type from
        // super.
        if (position == layers.size()) { //jesli ostatni to jest stopka
            return 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The instanceof checks pick the row kind, matching the view type chosen in
        // onCreateViewHolder.
        if (holder instanceof LayerHolder) {
            LayerHolder layerHolder = (LayerHolder) holder;
            final QuabebexLayer bl = layers.get(position);
            if (bl == null) {
                try {
                    throw new LayerCreationException("Nie udało sie stworzyć warstwy");
                } catch (LayerCreationException e) {
                    e.printStackTrace();
                }
            }
            // When domieszka is anything but EM_DASH, the soil text joins grunt,
            // typPrzewarstwienia and domieszka with no separator. Otherwise grunt is shown alone.
            if (!bl.domieszka.equals(AppUtils.EM_DASH)) {
                layerHolder.typGruntu.setText(bl.grunt + bl.typPrzewarstwienia + bl.domieszka);
            } else {
                layerHolder.typGruntu.setText(bl.grunt);
            }
            layerHolder.kolorGruntu.setText(bl.kolor);
            layerHolder.wilgotnoscGruntu.setText(bl.wilgotnosc);
            layerHolder.plastycznoscGrutnu.setText(bl.plastycznosc);
            layerHolder.zageszczenie.setText(bl.zageszczenie);
            layerHolder.strop.setText(String.valueOf(bl.strop));

            // The listener reads the position at click time, so it follows later insertions.
            layerHolder.additionalInfoButton.setOnClickListener((view) -> showAdditionalInfo(layerHolder.getAdapterPosition(), layerHolder, view));
            // Any positive water-table or seepage value switches the button to the filled water
            // icon, and none to the empty one, so a recycled row does not keep an earlier icon.
            if (bl.zwierciadloNawiercone > 0 || bl.zwierciadloUstalone > 0 || bl.sacznie > 0) {
                layerHolder.additionalInfoButton.setImageResource(R.drawable.moisture_water_color_full);
            } else {
                layerHolder.additionalInfoButton.setImageResource(R.drawable.moisture_water_color_empty);
            }
        }
        // The footer's content is set in its constructor, so nothing is rebound here.
        if (holder instanceof FooterViewHolder) {
            final FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 1 gets the footer layout, and any other type gets a layer row.
        if (viewType == 1) {
            View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layer_footer_layout, parent, false);
            return new FooterViewHolder(footerView);
        }
        View newView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layer_layout, parent, false);
        return new LayerHolder(newView);
    }

    public class LayerHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.typGruntu)
        TextView typGruntu;
        @BindView(R.id.strop)
        TextView strop;
        @BindView(R.id.kolorGruntu)
        TextView kolorGruntu;
        @BindView(R.id.wilgotnoscGruntu)
        TextView wilgotnoscGruntu;
        @BindView(R.id.zageszczenie)
        TextView zageszczenie;
        @BindView(R.id.plastycznoscGrutnu)
        TextView plastycznoscGrutnu;
        @BindView(R.id.additionalInfoButton)
        ImageButton additionalInfoButton;

        final QuabebexLayersAdapter getOuterAdapter() {
            return QuabebexLayersAdapter.this;
        }

        public LayerHolder(View v) {
            super(v);

            // onTouch returns true for every event, so the row consumes its touches and acts only
            // through the gesture detector.
            v.setOnTouchListener(new View.OnTouchListener() {
                private final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {

                    // A long press offers removal of any layer, and confirmRemove then refuses
                    // index 0.
                    @Override
                    public void onLongPress(MotionEvent e) {
                        if(readOnly || getAdapterPosition() == RecyclerView.NO_POSITION)
                            return;

                        getOuterAdapter().showRemoveDialog(getAdapterPosition());
                        super.onLongPress(e);
                    }

                    // A tap navigates only for a layer that passes isLayerComplete. An incomplete
                    // layer or a missing standard returns false and passes nothing on.
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if(readOnly || getAdapterPosition() == RecyclerView.NO_POSITION)
                            return super.onSingleTapConfirmed(e);

                        QuabebexLayer bl = layers.get(getAdapterPosition());

                        if (isLayerComplete(bl)) {
                            if(testStandard == null) {
                                AppUtils.showErrorToast("Nieokreślona norma badania");
                                return false;
                            }
                            // The bundle carries the layer as a Parcelable, its position and the
                            // standard, each under its GeoDictionaries key.
                            Bundle bun = new Bundle();
                            bun.putParcelable("layer", bl);
                            bun.putInt(GeoDictionaries.positionKey, getAdapterPosition());
                            bun.putBoolean(GeoDictionaries.isoStandardKey, testStandard);
                            listener.onStepChanged(bun);

                            return super.onSingleTapConfirmed(e);
                        }
                        return false;
                    }
                });

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    gestureDetector.onTouchEvent(motionEvent);
                    return true;
                }
            });
            ButterKnife.bind(this, v);

        }

        /**
         * A layer is complete when grunt and all three domieszka fields pass
         * AppUtils.checkSoilExists. The first failure returns false.
         */
        private boolean isLayerComplete(QuabebexLayer bl) {
            if(!AppUtils.checkSoilExists(bl.grunt)) return false;
            if(!AppUtils.checkSoilExists(bl.domieszka)) return false;
            if(!AppUtils.checkSoilExists(bl.domieszka2)) return false;
            if(!AppUtils.checkSoilExists(bl.domieszka3)) return false;
            return true;
        }

    }

    /**
     * Footer row. Its label, dialog and save all work on the QuabebexActivity host.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.glebokoscOdwiertu)
        TextView glebokoscOdwiertu;

        public FooterViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);

            // The footer only works inside QuabebexActivity; any other host makes this cast throw.
            // The depth label is set once, when the holder is created.
            QuabebexActivity ba = (QuabebexActivity)activity;
            // A depth of zero counts as unset, so the label asks for a value instead.
            if (ba.getQuabebex().glebokoscProfilu != 0) {
                glebokoscOdwiertu.setText("Głębokość odwiertu: " + ba.getQuabebex().glebokoscProfilu);
            } else {
                glebokoscOdwiertu.setText("Podaj głębokość");
            }

            // Tapping anywhere on the footer opens the depth dialog.
            v.setOnClickListener((view) -> showDepthDialog(ba, view));
        }

        private static void dismissDialog(AlertDialog dialog, View view) {
            dialog.dismiss();
        }

        /**
         * Passes the depth, with the quabebex's project_id and name, to updateQuabebexDepth. It is
         * called on the host's executor.
         */
        private static void saveDepth(QuabebexActivity ba, Double depth) {
            ba.getRoomDb().quabebexDao().updateQuabebexDepth(depth, ba.getQuabebex().project_id, ba.getQuabebex().name);
        }

        /**
         * Accepts a parsed depth that is not above ProjectActivity.maxDepth and, if layers exist,
         * is strictly greater than the last layer's strop. With a last strop of 3.5, the value 3.5
         * is rejected and 4.0 is accepted when maxDepth is at least 4.0. Each rejection shows an
         * error toast and leaves the dialog open.
         */
        private void confirmDepth(AppCompatEditText depthText, QuabebexActivity ba, AlertDialog dialog, View view) {
            Double newDepth;
            try {
                newDepth = Double.valueOf(depthText.getText().toString());
            } catch (NumberFormatException e) {
                AppUtils.showErrorToast("Niepoprawna wartość głębokości");
                return;
            }
            Quabebex bh = ba.getQuabebex();
            if (Double.compare(newDepth, ProjectActivity.maxDepth) <= 0) {
                // The last list entry is taken as the deepest layer, which holds while the layers
                // stay sorted by strop.
                if (!bh.layers.isEmpty() && newDepth <= bh.layers.get(bh.layers.size()-1).strop) {
                    AppUtils.showErrorToast("Podana głębokość jest powyżej stropu ostatniej warstwy");
                    return;
                }
                // The label shows the typed text, not the parsed number, so an entry of 4 appears
                // as 4 and not 4.0.
                glebokoscOdwiertu.setText(activity.getResources().getString(R.string.glebokosc_odwiertu)
                        + ": " + depthText.getText().toString());
                // The in-memory quabebex is updated first. The database write runs on the
                // activity's executor, off the UI thread.
                ba.getQuabebex().glebokoscProfilu = newDepth;
                ba.getExecutor().execute(() -> saveDepth(ba, newDepth));
                dialog.dismiss();
            } else {
                AppUtils.showErrorToast("Maksymalna głębokość odwiertu to " + ProjectActivity.maxDepth + "m");
            }
        }

        /**
         * The dialog's minimum size is 90% of the screen width and 17% of its height. Its button
         * listeners are attached before it is shown.
         */
        private void showDepthDialog(QuabebexActivity ba, View view) {
            if(readOnly)
                return;

            int width = (int)(AppController.appContext.getResources().getDisplayMetrics().widthPixels * .9);
            int height = (int)(AppController.appContext.getResources().getDisplayMetrics().heightPixels * .17);
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            LayoutInflater inflater = activity.getLayoutInflater();
            View depthView = inflater.inflate(R.layout.glebokosc_alert, null);

            Button addDepthBtn = depthView.findViewById(R.id.add_glebokosc);
            Button cancelButton = depthView.findViewById(R.id.cancel_glebokosc);
            AppCompatEditText depth = depthView.findViewById(R.id.glebokosc_text);

            //fill depth if exist
            if(!AppUtils.isEqualApprox(ba.getQuabebex().glebokoscProfilu, 0.0))
                depth.setText(String.valueOf(ba.getQuabebex().glebokoscProfilu));

            depthView.setMinimumHeight(height);
            depthView.setMinimumWidth(width);
            alert.setView(depthView);
            final AlertDialog dialog = alert.create();
            //cancel depth change
            cancelButton.setOnClickListener((v) -> dismissDialog(dialog, v));
            //confirm depth
            addDepthBtn.setOnClickListener(view1 -> confirmDepth(depth, ba, dialog, view1));
            dialog.show();
        }
    }


}
