/*
 * Shows a borehole's soil layers in a RecyclerView, sorted by strop, with one extra footer row
 * after them that shows and edits the drilling depth. Layer rows are bound from a shared list that
 * addLayer, removeLayer, replaceLayer and setLayers change before telling the RecyclerView what
 * moved. A confirmed tap on a complete layer sends it, with its position and the drilling
 * standard, to the BoreholeNavigator; a long press opens a removal dialog; the water button opens
 * a WaterLevelDialog. The footer reads and writes the depth on the hosting QuabebexActivity and
 * saves it through that activity's executor and database. When readOnly is set, the tap,
 * long-press, water and depth dialogs all do nothing.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.WaterLevelDialog;
import app.geo.dictionary.GeoDictionaries;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.ProjectActivity;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.ISOQuabebexLayer;

import exceptions.LayerCreationException;

import navigation.BoreholeNavigator;

import java.util.List;

public class QuabebexISOLayersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the Bundle built on a single tap of a complete layer; being public, it can be
     * swapped after construction.
     */
    public BoreholeNavigator selectionListener;
    /**
     * Held by reference, not copied, so addLayer and removeLayer also change the caller's list;
     * findInsertPosition assumes it is in ascending strop order.
     */
    private List<ISOQuabebexLayer> layers;
    private final Activity activity;
    /**
     * May be null, in which case tapping a layer shows an error toast instead of navigating;
     * otherwise it is put into the Bundle under isoStandardKey.
     */
    private final Boolean drillingStandard;
    /**
     * Read once from UserSession here, so a later change to the setting only shows in a newly
     * built adapter.
     */
    private final Boolean useCompactLabels;
    private boolean readOnly = false;


    public QuabebexISOLayersAdapter(List<ISOQuabebexLayer> layers, Activity activity, Boolean drillingStandard, boolean readOnly, BoreholeNavigator selectionListener) {
        this.layers = layers;
        this.activity = activity;
        this.drillingStandard = drillingStandard;
        this.useCompactLabels = new UserSession(activity.getApplicationContext()).useCompactLabels();
        this.readOnly = readOnly;
        this.selectionListener = selectionListener;
    }

    /**
     * Returns the index of the first layer whose strop is strictly greater, or the list size if
     * none is. With strops 0.0, 1.5 and 3.0, a new 2.0 gets 2, a new 1.5 also gets 2 (after the
     * equal one), and 4.0 gets 3.
     */
    private Integer findInsertPosition(ISOQuabebexLayer layer) {
        for (int i = 0; i < this.layers.size(); i++) {
            if (this.layers.get(i).strop > layer.strop) {
                return i;
            }
        }
        return this.layers.size();
    }

    /**
     * Notifying a single inserted row is enough because the footer's index is always layers.size()
     * and moves down by itself.
     */
    public void addLayer(ISOQuabebexLayer layer) {
        Integer insertPosition = findInsertPosition(layer);
        this.layers.add(insertPosition, layer);
        this.notifyItemInserted(insertPosition);
    }

    /**
     * Expects a layer index, not the footer's; confirmRemoval, the only caller shown, never passes
     * 0.
     */
    public void removeLayer(int position) {
        this.layers.remove(position);
        this.notifyItemRemoved(position);
        // After the item removal, a full refresh rebinds every row.
        this.notifyDataSetChanged();
    }

    /**
     * Keeps the row at the given index whatever the new strop is; ordering is not re-checked here.
     */
    public void replaceLayer(ISOQuabebexLayer layer, int position) {
        this.layers.set(position, layer);
        this.notifyItemChanged(position);
    }

    /**
     * Swaps the list reference, so later edits go to the new list; a full refresh is needed
     * because every row may differ.
     */
    public void setLayers(List<ISOQuabebexLayer> layers) {
        this.layers = layers;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Null gives no rows at all, not even the footer; otherwise the footer is counted, so 0
        // layers give 1 row and 3 layers give 4.
        if (this.layers == null) {
            return 0;
        } else if (layers.size() == 0) {
            return 1;
        } else {
            return layers.size() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The extra row after the last layer is the depth footer
        if (position == layers.size()) {
            return 1;
        }

        // The base adapter returns 0, so layer rows get type 0 and only the footer gets 1, the
        // value onCreateViewHolder switches on.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof LayerHolder) {
            final LayerHolder layerHolder = (LayerHolder) holder;
            // Only layer holders reach here, so position is always below layers.size().
            ISOQuabebexLayer layer = this.layers.get(position);

            if (layer == null) {
                try {
                    throw new LayerCreationException("Nie udało sie stworzyć warstwy");
                } catch (LayerCreationException e) {
                    e.printStackTrace();
                }
            }

            StringBuilder typeOfSoil = new StringBuilder();

            // Compact mode joins soilCodeLabel of frakcja_g with those of frakcja_d_1 and
            // frakcja_d_2, skipping any that equal EM_DASH; if both are EM_DASH, only the
            // frakcja_g label shows.
            if (useCompactLabels) {
                typeOfSoil.append(AppUtils.soilCodeLabel(layer.frakcja_g));
                if (!layer.frakcja_d_1.equals(AppUtils.EM_DASH)) {
                    typeOfSoil.append(AppUtils.soilCodeLabel(layer.frakcja_d_1));
                }
                if (!layer.frakcja_d_2.equals(AppUtils.EM_DASH)) {
                    typeOfSoil.append(AppUtils.soilCodeLabel(layer.frakcja_d_2));
                }
            } else {
                // Full mode shows frakcja_g alone unless both frakcja_d_1 and domieszka_pn_1 are
                // set, in which case it joins frakcja_g, domieszka_pn_1 and frakcja_d_1 in that
                // order; frakcja_d_2 is not shown here.
                if (layer.frakcja_d_1.equals(AppUtils.EM_DASH) || layer.domieszka_pn_1.equals(AppUtils.EM_DASH)) {
                    typeOfSoil.append(layer.frakcja_g);
                } else {
                    typeOfSoil.append(layer.frakcja_g).append(layer.domieszka_pn_1).append(layer.frakcja_d_1);
                }
            }


            layerHolder.typGruntu.setText(typeOfSoil.toString());
            layerHolder.kolorGruntu.setText(layer.kolor);
            layerHolder.wilgotnoscGruntu.setText(layer.wilgotnosc);
            layerHolder.plastycznoscGrutnu.setText(layer.konsystencja);
            // strop is shown with Java's default number formatting, so 1.5 reads as "1.5" and 2 as
            // "2.0".
            layerHolder.strop.setText(String.valueOf(layer.strop));
            // This column always shows a dash whatever the layer holds.
            layerHolder.zageszczenie.setText(AppUtils.EM_DASH);
            // The listener reads the position at click time, so it follows later insertions.
            layerHolder.additionalInfoButton.setOnClickListener(v -> showInfoDialog(layerHolder.getAdapterPosition(), layerHolder, v));
            // Any positive water reading switches the icon to the filled one, and none to the
            // empty one, so a recycled holder does not keep the icon of an earlier layer.
            if (layer.zwierciadloNawiercone > 0 || layer.zwierciadloUstalone > 0 || layer.sacznie > 0) {
                layerHolder.additionalInfoButton.setImageResource(R.drawable.moisture_water_color_full);
            } else {
                layerHolder.additionalInfoButton.setImageResource(R.drawable.moisture_water_color_empty);
            }
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layer_footer_layout, parent, false);
            return new FooterViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layer_layout, parent, false);
        return new LayerHolder(view);
    }

    /**
     * NO_POSITION comes from a holder that is no longer attached to the adapter, so the dialog
     * would have no layer to point at.
     */
    private void showInfoDialog(int position, LayerHolder holder, View v) {
        if (this.readOnly || position == RecyclerView.NO_POSITION) {
            return;
        }
        WaterLevelDialog waterLevelDialog = new WaterLevelDialog(this.activity, this.activity, position, holder.additionalInfoButton);
        waterLevelDialog.show();
    }


    /**
     * Index 0 is the top layer and can never be removed; a warning toast shows instead, and the
     * dialog closes in both cases.
     */
    private void confirmRemoval(int position, AlertDialog dialog, View v) {
        if (position == 0) {
            AppUtils.showWarningToast("Nie można usunąć pierwszej warstwy (strop: 0.0)");
        } else {
            removeLayer(position);
        }
        dialog.dismiss();
    }

    private static void cancelDialog(AlertDialog dialog, View v) {
        dialog.cancel();
    }

    /**
     * The dialog is given at least 90% of the screen width and 12% of its height; position is the
     * index taken at long-press time.
     */
    void showRemoveDialog(int position) {
        int width = (int) (AppController.appContext.getResources().getDisplayMetrics().widthPixels * 0.9);
        int height = (int) (AppController.appContext.getResources().getDisplayMetrics().heightPixels * 0.12);

        AlertDialog.Builder removeLayerDialogBuilder = new AlertDialog.Builder(this.activity);

        final View layout = activity.getLayoutInflater().inflate(R.layout.remove_layer_alert, null);
        Button confirmButton = layout.findViewById(R.id.remove_layer_btn);
        Button cancelButton = layout.findViewById(R.id.cancel_remove_layer);

        layout.setMinimumHeight(height);
        layout.setMinimumWidth(width);

        removeLayerDialogBuilder.setView(layout);
        AlertDialog dialog = removeLayerDialogBuilder.create();
        // The listeners are attached after show; they only need the dialog object, which already
        // exists at that point.
        dialog.show();

        confirmButton.setOnClickListener(v -> confirmRemoval(position, dialog, v));
        cancelButton.setOnClickListener(v -> cancelDialog(dialog, v));
    }

    /**
     * Row view for one layer; its touch listener turns taps and long presses on the whole row into
     * selection and removal.
     */
    public class LayerHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.strop)
        TextView strop;
        @BindView(R.id.typGruntu)
        TextView typGruntu;
        @BindView(R.id.kolorGruntu)
        TextView kolorGruntu;
        @BindView(R.id.wilgotnoscGruntu)
        TextView wilgotnoscGruntu;
        @BindView(R.id.additionalInfoButton)
        ImageButton additionalInfoButton;
        @BindView(R.id.plastycznoscGrutnu)
        TextView plastycznoscGrutnu;
        @BindView(R.id.zageszczenie)
        TextView zageszczenie;

        public LayerHolder(View v) {
            super(v);


            // Returning true consumes every touch event, so the row's gestures are handled only
            // through this detector.
            v.setOnTouchListener(new View.OnTouchListener() {
                private final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public void onLongPress(MotionEvent e) {
                                // Long press asks for removal of the current row; the position is
                                // read again after the check, so it matches the row under the
                                // finger.
                                if (readOnly || getAdapterPosition() == RecyclerView.NO_POSITION) {
                                    return;
                                }

                                int layerPosition = getAdapterPosition();
                                showRemoveDialog(layerPosition);
                                super.onLongPress(e);
                            }

                            @Override
                            public boolean onSingleTapConfirmed(MotionEvent e) {
                                if (readOnly || getAdapterPosition() == RecyclerView.NO_POSITION) {
                                    return super.onSingleTapConfirmed(e);
                                }

                                int layerPosition = getAdapterPosition();
                                final ISOQuabebexLayer selectedLayer = QuabebexISOLayersAdapter.this.layers.get(layerPosition);

                                // A layer is only passed on when every soil fraction is known;
                                // otherwise the tap is ignored without a message.
                                if (!isLayerComplete(selectedLayer)) {
                                    return false;
                                }

                                if (drillingStandard == null) {
                                    AppUtils.showErrorToast("Nieokreślona norma badania");
                                    return false;
                                }

                                // The Bundle carries the parcelable layer, its current adapter
                                // position and the standard flag, keyed as the listener expects.
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("layer", selectedLayer);
                                bundle.putInt(GeoDictionaries.positionKey, getAdapterPosition());
                                bundle.putBoolean(GeoDictionaries.isoStandardKey, drillingStandard);
                                selectionListener.onStepChanged(bundle);

                                return super.onSingleTapConfirmed(e);
                            }
                        });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });

            // Views are bound before the readOnly check so that disableAllChildren finds the row's
            // real children.
            ButterKnife.bind(this, v);
            if (readOnly) {
                AppUtils.disableAllChildren((ViewGroup) v);
            }
        }

        /**
         * Every one of frakcja_g, frakcja_d_1, frakcja_d_2 and frakcja_t must pass
         * checkSoilExists; the first that fails ends the check.
         */
        private boolean isLayerComplete(ISOQuabebexLayer layer) {
            if (!AppUtils.checkSoilExists(layer.frakcja_g)) return false;
            if (!AppUtils.checkSoilExists(layer.frakcja_d_1)) return false;
            if (!AppUtils.checkSoilExists(layer.frakcja_d_2)) return false;
            return AppUtils.checkSoilExists(layer.frakcja_t);
        }
    }

    /**
     * Single trailing row that shows the profile depth and, on a click, opens a dialog to change
     * it.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.glebokoscOdwiertu)
        TextView glebokoscOdwiertu;

        public FooterViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
            // The footer assumes the hosting activity is a QuabebexActivity; any other activity
            // raises a ClassCastException here.
            QuabebexActivity quabebexActivity = (QuabebexActivity) activity;

            // A depth of exactly 0.0 counts as not yet entered and shows a prompt instead.
            if (quabebexActivity.getQuabebex().glebokoscProfilu != 0.0) {
                this.glebokoscOdwiertu.setText("Głębokość odwiertu: " + quabebexActivity.getQuabebex().glebokoscProfilu);
            } else {
                this.glebokoscOdwiertu.setText("Podaj głębokość");
            }

            // The click listener captures the activity, so the dialog always reads the current
            // depth, not the one shown at creation.
            v.setOnClickListener(v1 -> showDepthDialog(quabebexActivity, v1));
        }

        private static void dismissDialog(AlertDialog dialog, View v) {
            dialog.dismiss();
        }

        /**
         * Updates the stored depth by project id and quabebex name; it is run on the activity's
         * executor so the database write stays off the main thread.
         */
        private static void saveQuabebexDepth(QuabebexActivity quabebexActivity, Double glebokoscProfilu) {
            quabebexActivity.getRoomDb()
                    .quabebexDao()
                    .updateQuabebexDepth(glebokoscProfilu,
                            quabebexActivity.getQuabebex().project_id,
                            quabebexActivity.getQuabebex().name);
        }

        private void validateAndSaveDepth(AppCompatEditText glebokoscText, QuabebexActivity quabebexActivity, AlertDialog dialog, View v) {
            try {
                // Empty or non-numeric text throws NumberFormatException, which is caught below
                // and leaves the dialog open.
                final Double glebokosc = Double.valueOf(glebokoscText.getText().toString());
                final Quabebex quabebex = quabebexActivity.getQuabebex();

                // Depths above ProjectActivity.maxDepth are refused; a value equal to maxDepth is
                // accepted because only a positive compare fails.
                if (Double.compare(glebokosc, ProjectActivity.maxDepth) > 0) {
                    AppUtils.showErrorToast("Maksymalna głębokość odwiertu to " + ProjectActivity.maxDepth + "m");
                    return;
                }

                // The depth must lie below the last layer's strop: with a last strop of 3.0, an
                // entry of 3.0 is refused and 3.1 is accepted. This reads the activity's
                // isoLayers, not the adapter's list.
                if (!quabebex.isoLayers.isEmpty() && glebokosc <= quabebex.isoLayers.get(quabebex.isoLayers.size() - 1).strop) {
                    AppUtils.showErrorToast("Podana głębokość jest powyżej stropu ostatniej warstwy");
                    return;
                }

                // The label uses the raw text the user typed, so "4" shows as "4" even though 4.0
                // is stored.
                final String infoText = QuabebexISOLayersAdapter.this.activity.getResources().getString(R.string.glebokosc_odwiertu);
                this.glebokoscOdwiertu.setText(infoText + ": " + glebokoscText.getText().toString());

                // The in-memory quabebex is updated right away, before the background save
                // finishes, so later checks see the new depth.
                quabebexActivity.getQuabebex().glebokoscProfilu = glebokosc;
                quabebexActivity.getExecutor().execute(() -> saveQuabebexDepth(quabebexActivity, glebokosc));
                dialog.dismiss();

            } catch (NumberFormatException n) {
                AppUtils.showErrorToast("Niepoprawna wartość głębokości");
            }

        }

        /**
         * The dialog is given at least 90% of the screen width and 17% of its height.
         */
        private void showDepthDialog(QuabebexActivity quabebexActivity, View v) {
            if (QuabebexISOLayersAdapter.this.readOnly) {
                return;
            }

            int width = (int) (AppController.appContext.getResources().getDisplayMetrics().widthPixels * 0.9);
            int height = (int) (AppController.appContext.getResources().getDisplayMetrics().heightPixels * 0.17);

            AlertDialog.Builder depthDialog = new AlertDialog.Builder(QuabebexISOLayersAdapter.this.activity);

            final View layout = QuabebexISOLayersAdapter.this.activity.getLayoutInflater().inflate(R.layout.glebokosc_alert, null);
            Button addGlebokoscButton = layout.findViewById(R.id.add_glebokosc);
            Button cancelGlebokoscButton = layout.findViewById(R.id.cancel_glebokosc);
            AppCompatEditText glebokoscText = layout.findViewById(R.id.glebokosc_text);

            // A stored depth that is about zero is treated as unset, so the field stays empty
            // rather than showing 0.0.
            if (!AppUtils.isEqualApprox(quabebexActivity.getQuabebex().glebokoscProfilu, 0.0)) {
                glebokoscText.setText(String.valueOf(quabebexActivity.getQuabebex().glebokoscProfilu));
            }

            layout.setMinimumHeight(height);
            layout.setMinimumWidth(width);

            depthDialog.setView(layout);
            AlertDialog dialog = depthDialog.create();

            // Both listeners are set before show, and each one closes the dialog only on cancel or
            // on a valid save.
            cancelGlebokoscButton.setOnClickListener(view -> dismissDialog(dialog, view));
            addGlebokoscButton.setOnClickListener(view -> validateAndSaveDepth(glebokoscText, quabebexActivity, dialog, view));
            dialog.show();
        }
    }
}
