/*
 * Shows a borehole's soil layers as rows, followed by one footer row that holds the borehole
 * depth. New layers are placed in the list by their top depth (`strop`). A long press on a row
 * offers removal. A single tap checks the layer's soil names and passes the layer and its position
 * in a `Bundle` to the `BoreholeNavigator`. The water button opens the water-table dialog. The
 * footer reads and edits the depth of the core held by the hosting `CoreActivity`. It checks the
 * new depth against the maximum depth and against the last layer's top, then saves it to the
 * database on the activity's executor. In read-only mode, taps, long presses, the water dialog and
 * the depth dialog all do nothing.
 */
package com.pr.itsolutions.geoaid.adapters;

import android.annotation.SuppressLint;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.ProjectActivity;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.types.Core;
import com.pr.itsolutions.geoaid.types.CoreLevel;

import app.geo.dictionary.GeoDictionaries;

import app.dialogs.CoreWaterTableDialog;

import java.util.List;

import navigation.BoreholeNavigator;

import exceptions.LayerCreationException;

public class CoreLevelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is kept by reference, so every add, set and remove here changes that same
     * list.
     */
    private final List<CoreLevel> levels;
    private final Activity activity;
    /**
     * Receives the `Bundle` built on a confirmed single tap.
     */
    public BoreholeNavigator listener;
    /**
     * Checked in the tap, long-press, water-dialog and depth-dialog handlers.
     */
    private boolean readOnly;

    public CoreLevelsAdapter(List<CoreLevel> levels, Activity activity, boolean readOnly, BoreholeNavigator listener) {
        this.levels = levels;
        this.activity = activity;
        this.readOnly = readOnly;
        this.listener = listener;
    }

    /**
     * Returns the index of the first layer whose top is strictly deeper, so a layer with an equal
     * top goes after the existing ones. The list must already be sorted by `strop`. Example: with
     * tops 0.0, 1.5 and 3.0, inserting 2.0 gives 2 and inserting 3.0 gives 3.
     */
    private Integer findInsertPosition(CoreLevel layerToInsert) {
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).strop > layerToInsert.strop) {
                return i;
            }
        }
        // No deeper layer exists, so the new layer is appended; an empty list gives 0.
        return levels.size();
    }

    /**
     * Does nothing in read-only mode, so the water-table dialog opens only while editing, nor for
     * a row that has no adapter position (e.g. one being removed).
     */
    private void showAdditionalInfo(int adapterPosition, LevelHolder holder, View view) {
        if (readOnly || adapterPosition == RecyclerView.NO_POSITION) return;
        CoreWaterTableDialog d =
                new CoreWaterTableDialog(activity, activity, adapterPosition, holder.additionalInfoButton);
        d.show();
    }

    private void onRemoveConfirmed(int position, AlertDialog d, View v) {
        // Index 0 is the top layer starting at 0.0, and it is refused with a warning.
        if (position == 0)
            AppUtils.showWarningToast("Nie można usunąć pierwszej warstwy (strop: 0.0)");
        else
            removeLevel(position);
        // The dialog closes whether or not the layer was removed.
        d.dismiss();
    }

    private static void onRemoveCancelled(AlertDialog d, View v) {
        d.cancel();
    }

    public void addLevel(CoreLevel layerToInsert) {
        Integer position = findInsertPosition(layerToInsert);
        levels.add(position, layerToInsert);
        // Only the new row is announced; the footer simply moves down one index.
        notifyItemInserted(position);
    }

    /**
     * The list is changed before the removal is notified, so item counts stay consistent; the full
     * refresh that follows rebinds the remaining rows.
     */
    public void removeLevel(int position) {
        levels.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    /**
     * Sizes the dialog to 90% of the screen width and 12% of its height; for a 1080×1920 screen
     * that is 972×230 px. The position is fixed when the dialog opens.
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
    }    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layer_footer_layout, parent, false);
            return new FooterViewHolder(v);
        }
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.core_level_layout, parent, false);
        return new LevelHolder(v);
    }

    /**
     * Replaces the layer in place and does not re-sort, so the caller must keep the `strop` order.
     */
    public void setLevel(CoreLevel layer, int position) {
        levels.set(position, layer);
        notifyItemChanged(position);
    }

    // One extra row at the end holds the depth footer
    @Override
    public int getItemCount() {
        // With no list there are no rows at all, not even the footer.
        if (levels == null)
            return 0;
        // An empty list still shows the footer alone, the same count that size + 1 would give.
        if (levels.size() == 0)
            return 1;
        return this.levels.size() + 1;
    }

    // View type 1 marks the footer row
    @Override
    public int getItemViewType(int position) {
        // Index `levels.size()`, one past the last layer, is the footer; every other row gets the
        // base adapter's default type.
        if (position == levels.size())
            return 1;
        else
            return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(
            RecyclerView.ViewHolder holder,
            int position) {
        // Each bound field is overwritten, so a recycled holder shows nothing from its earlier
        // layer.
        if (holder instanceof LevelHolder) {
            LevelHolder layerHolder = (LevelHolder) holder;

            CoreLevel level = levels.get(position);
            if (level == null) {
                try {
                    throw new LayerCreationException("Nie udało sie stworzyć warstwy");
                } catch (LayerCreationException e) {
                    e.printStackTrace();
                }

            }
            layerHolder.typGruntu.setText(level.grunt);
            layerHolder.kolorGruntu.setText(level.barwa);
            layerHolder.wilgotnoscGruntu.setText(level.wilgotnosc);
            // The numeric top depth is shown as its plain `String.valueOf` text.
            layerHolder.strop.setText(String.valueOf(level.strop));
            layerHolder.stanWarstwy.setText(level.stanWarstwy);
            layerHolder.stTwardosciTV.setText(level.twardosc);
            // The listener reads the position at click time, so it follows later insertions.
            layerHolder.additionalInfoButton.setOnClickListener(view -> showAdditionalInfo(layerHolder.getAdapterPosition(), layerHolder, view));
            // The icon is filled when some water value is positive and empty otherwise, so a
            // recycled holder does not keep the icon of its earlier level.
            if (level.zwierciadloNawiercone > 0 || level.zwierciadloUstalone > 0 || level.sacznie > 0)
                layerHolder.additionalInfoButton.setImageResource(R.drawable.moisture_water_color_full);
            else
                layerHolder.additionalInfoButton.setImageResource(R.drawable.moisture_water_color_empty);

        } else if (holder instanceof FooterViewHolder) {
            // The footer text is set in the holder's constructor and after a depth change, so
            // nothing is bound here.
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

        }
    }

    /**
     * Taps and long presses are recognised by one `GestureDetector` fed from the row's touch
     * listener. Both handlers read the current adapter position when the gesture happens.
     */
    public class LevelHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.typGruntu) TextView typGruntu;
        @BindView(R.id.kolorGruntu) TextView kolorGruntu;
        @BindView(R.id.wilgotnoscGruntu) TextView wilgotnoscGruntu;
        @BindView(R.id.stanWarstwy) TextView stanWarstwy;
        @BindView(R.id.stTwardosciTV) TextView stTwardosciTV;
        @BindView(R.id.strop) TextView strop;
        @BindView(R.id.additionalInfoButton)
        ImageButton additionalInfoButton;

        @SuppressLint("ClickableViewAccessibility")
        public LevelHolder(View layerHolderView) {
            super(layerHolderView);


            // The listener returns true for every event, so the row keeps receiving the whole
            // gesture sequence and the detector can tell a long press from a single tap.
            layerHolderView.setOnTouchListener(new View.OnTouchListener() {
                private final GestureDetector gestureDetector = new GestureDetector(activity,
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public void onLongPress(MotionEvent e) {
                                // Rows without an adapter position, such as one being removed, are
                                // ignored.
                                if (readOnly || getAdapterPosition() == RecyclerView.NO_POSITION) return;
                                showRemoveDialog(getAdapterPosition());
                                super.onLongPress(e);
                            }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (readOnly || getAdapterPosition() == RecyclerView.NO_POSITION)
                            return super.onSingleTapConfirmed(e);
                        CoreLevel level = levels.get(getAdapterPosition());
                        // A layer with any unknown soil name is not opened.
                        if (!isValidLevel(level))
                            return false;
                        else {
                            // Carries the layer under the key "layer" and its row index under
                            // `GeoDictionaries.positionKey`.
                            Bundle b = new Bundle();
                            b.putParcelable("layer", level);
                            b.putInt(GeoDictionaries.positionKey, getAdapterPosition());
                            listener.onStepChanged(b);
                        }
                        return super.onSingleTapConfirmed(e);
                    }

                });

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
            // Runs after the listener is attached; the bound views are only used later, when
            // gestures and binding occur.
            ButterKnife.bind(this, layerHolderView);
        }

        /**
         * The main soil and all three admixtures must pass `AppUtils.checkSoilExists`; the first
         * one that fails stops the check.
         */
        private boolean isValidLevel(CoreLevel level) {
            if (!AppUtils.checkSoilExists(level.grunt))
                return false;
            if (!AppUtils.checkSoilExists(level.domieszka))
                return false;
            if (!AppUtils.checkSoilExists(level.domieszka2))
                return false;
            if (!AppUtils.checkSoilExists(level.domieszka3))
                return false;
            return true;
        }

    }

    /**
     * Casts the activity to `CoreActivity`, so this footer can only be created in that activity.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.glebokoscOdwiertu)
        TextView glebokoscOdwiertu;

        public FooterViewHolder(View footerView) {
            super(footerView);
            ButterKnife.bind(this, footerView);
            CoreActivity coreActivity = (CoreActivity) activity;

            // An exact 0.0 is treated as "not yet given" and shows a prompt instead of a value.
            if (coreActivity.getCore().glebokoscOdwiertu != 0.0) {
                glebokoscOdwiertu.setText("Głębokość odwiertu: " + coreActivity.getCore().glebokoscOdwiertu);
            } else {
                glebokoscOdwiertu.setText("Podaj głębokość");
            }

            footerView.setOnClickListener(view -> showDepthDialog(coreActivity, view));
        }

        /**
         * Sizes the dialog to 90% of the screen width and 17% of its height.
         */
        private void showDepthDialog(CoreActivity coreActivity, View v) {
            if (readOnly) return;
            int dialogWidth = (int) ((AppController.appContext.getResources().getDisplayMetrics().widthPixels) * 0.9);
            int dialogHeight = (int) ((AppController.appContext.getResources().getDisplayMetrics().heightPixels) * 0.17);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            View dialogView = activity.getLayoutInflater().inflate(R.layout.glebokosc_alert, null);
            Button addBtn = dialogView.findViewById(R.id.add_glebokosc);
            Button cancelBtn = dialogView.findViewById(R.id.cancel_glebokosc);
            AppCompatEditText depthTV = dialogView.findViewById(R.id.glebokosc_text);
            // The field is prefilled only when the depth is not approximately zero, so an unset
            // depth opens an empty field.
            if (!AppUtils.isEqualApprox(coreActivity.getCore().glebokoscOdwiertu, 0.0))
                depthTV.setText(String.valueOf(coreActivity.getCore().glebokoscOdwiertu));
            dialogView.setMinimumHeight(dialogHeight);
            dialogView.setMinimumWidth(dialogWidth);
            dialogBuilder.setView(dialogView);
            AlertDialog d = dialogBuilder.create();
            cancelBtn.setOnClickListener(view -> dismissDialog(d, view));
            addBtn.setOnClickListener(view -> onDepthConfirmed(depthTV, coreActivity, d, view));

            d.show();
        }

        /**
         * Checks run in order: parse, maximum depth, then below the last layer. Any failure shows
         * a toast and returns with the dialog still open. On success the footer text and the
         * in-memory core are updated first, the database write is queued, and the dialog closes.
         */
        private void onDepthConfirmed(AppCompatEditText depthTV, CoreActivity coreActivity, AlertDialog d, View view) {
            Double depth;
            try {
                // Empty or non-numeric text throws `NumberFormatException`.
                depth = Double.valueOf(depthTV.getText().toString());
            } catch (NumberFormatException e) {
                AppUtils.showErrorToast("Niepoprawna wartość głębokości");
                return;
            }
            Core core = coreActivity.getCore();
            try {
                // Only depths strictly greater than `ProjectActivity.maxDepth` are rejected; a
                // depth equal to it is accepted.
                if (Double.compare(depth, ProjectActivity.maxDepth) > 0) {
                    AppUtils.showErrorToast("Maksymalna głębokość odwiertu to " + ProjectActivity.maxDepth + "m");
                    return;
                }
            } catch (NumberFormatException e) {
                AppUtils.showErrorToast("Niepoprawna wartość głębokości odwiertu");
                return ;
            }
            // Compares against the last layer in the core's own list. Example: with a last top of
            // 3.0, a depth of 3.0 is rejected and 3.1 is accepted.
            if (!core.coreLevels.isEmpty()) if (depth <= core.coreLevels.get(core.coreLevels.size() - 1).strop) {
                AppUtils.showErrorToast("Podana głębokość jest powyżej stropu ostatniej warstwy");
                return;
            }
            String depthText = activity.getResources().getString(R.string.glebokosc_odwiertu);
            // The label repeats the text as typed, so "4.50" stays "4.50" rather than the parsed
            // 4.5.
            glebokoscOdwiertu.setText(depthText + ": " + depthTV.getText().toString());
            coreActivity.getCore().glebokoscOdwiertu = depth;
            // The write runs on the activity's executor, off the UI thread, while the UI already
            // shows the new value.
            coreActivity.getExecutor().execute(() -> setCoreDepth(coreActivity, depth));
            d.dismiss();
        }

        private void setCoreDepth(CoreActivity coreActivity, Double depth) {
            // The core is identified by its project id together with its name.
            coreActivity.getDatabase().coreDao().updateCoreDepth(depth, coreActivity.getCore().project_id, coreActivity.getCore().name);
        }

        private void dismissDialog(AlertDialog d, View view) {
            d.dismiss();
        }




    }



}
