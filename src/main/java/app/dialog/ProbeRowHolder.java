/*
 * Shows one editable probe row in a RecyclerView and writes every edit straight back into the
 * matching ProbeHolder in probeData.probeHolders. bindProbe reads the holder at the given
 * position, fills the number, description and two numeric fields, and turns the typProby bit mask
 * into four category items for a popup list. It then attaches text watchers that parse each edit
 * into the same holder and call saveNrProby, which keeps the shown probe number once the row gets
 * real data. The text size is computed once, from the first measured strop field, and shared
 * through probeData.textSize so later rows reuse it.
 */
package app.dialog;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.CategoryAdapter;
import com.pr.itsolutions.geoaid.helper.SimpleTextWatcher;
import com.pr.itsolutions.geoaid.types.QuabebexLayer;
import com.pr.itsolutions.geoaid.types.ProbeHolder;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

import app.quabebex.ui.ProbeAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Holds the views of one row; the row it edits is chosen only by probeIndex, set in bindProbe.
 */
public class ProbeRowHolder extends RecyclerView.ViewHolder {
    private final QuabebexActivity activity;
    private final ProbeAdapter probeData;

    public ImageView probeInfoIcon;
    public TextView nrProbyView;
    public TextView categoryView;
    public EditText opisEdit;
    public EditText stropEdit;
    public EditText spagEdit;

    private CategoryAdapter categoryAdapter;
    private ListPopupWindow categoryPopup;

    /**
     * Index into probeData.probeHolders; the watchers read it when they fire, so they always write
     * to the probe this holder is bound to at that moment.
     */
    private int probeIndex;

    private List<CategoryAdapter.CategoryItem> categoryItems;

    public ProbeRowHolder(View itemView, QuabebexActivity activity, ProbeAdapter probeData) {
        super(itemView);
        this.activity = activity;
        this.probeData = probeData;
        findViews(itemView);
    }

    private void findViews(View view) {
        probeInfoIcon = view.findViewById(R.id.probe_info);
        nrProbyView = view.findViewById(R.id.nr_proby);
        categoryView = view.findViewById(R.id.kategoria_proby);
        opisEdit = view.findViewById(R.id.water_proba_opis);
        stropEdit = view.findViewById(R.id.water_proba_strop);
        spagEdit = view.findViewById(R.id.water_proba_spag);
    }

    private void showCategoryHelp(View view) {
        Balloon balloon = new Balloon.Builder(activity)
                .setArrowSize(10)
                .setArrowOrientation(ArrowOrientation.BOTTOM)
                .setArrowPosition(0.5f)
                .setHeight(145)
                .setTextSize(15f)
                .setCornerRadius(4f)
                .setAlpha(0.9f)
                .setTextGravity(Gravity.LEFT)
                .setText(" Kategorie prób: \n   GT - geotechnika \n   ZN - zanieczyszczenie \n   ŚR - środowisko \n   W - woda \n")
                .setBackgroundColor(activity.getColor(R.color.primary_dark))
                .setBalloonAnimation(BalloonAnimation.OVERSHOOT).build();
        // The balloon is anchored above the category label, not above the clicked info icon passed
        // in as view.
        balloon.showAlignTop(categoryView);
    }

    private void showCategoryList(View view) {
        categoryPopup.show();
    }

    /**
     * Stores the number shown in nrProbyView only while the holder still has 0, so an assigned
     * number is never overwritten. Example: nrProby 0 and the view shows "7" gives nrProby 7; text
     * that doesn't parse leaves 0.
     */
    void saveNrProby() {
        try {
            if (probeData.probeHolders.get(probeIndex).nrProby == 0) {
                probeData.probeHolders.get(probeIndex).nrProby = Integer.valueOf(nrProbyView.getText().toString());
            }
        } catch (NumberFormatException e) {
            probeData.probeHolders.get(probeIndex).nrProby = 0;
        }
    }

    public void bindProbe(int position) {

        this.probeIndex = position;
        ProbeHolder probe = probeData.probeHolders.get(position);

        // Rows bound after the first measurement reuse the shared size at once, so every row keeps
        // the same text size.
        if(probeData.textSize.isPresent()){
            stropEdit.setTextSize(COMPLEX_UNIT_PX, probeData.textSize.get());
            spagEdit.setTextSize(COMPLEX_UNIT_PX, probeData.textSize.get());
            opisEdit.setTextSize(COMPLEX_UNIT_PX, probeData.textSize.get());
        }


        // A probe without a number (0 or below) shows a proposed next number, which is only kept
        // once saveNrProby runs from an edit.
        if (probe.nrProby > 0)
            nrProbyView.setText(String.valueOf(probe.nrProby));
        else {
            nrProbyView.setText(String.valueOf(computeNextNrProby()));
        }
        // "-1.0" is handled like an empty description, so that value never appears in the field.
        if (!probe.proba.isEmpty()
                && !probe.proba.equals("-1.0"))
            opisEdit.setText(probe.proba);
        else
            opisEdit.setText("");

        // Zero or negative depths show as an empty field instead of a number.
        if (probe.probaStrop > 0.0) {
            stropEdit.setText(probe.probaStrop.toString());
        } else
            stropEdit.setText("");
        if (probe.probaSpag > 0.0) {
            spagEdit.setText(probe.probaSpag.toString());
        } else
            spagEdit.setText("");

        // typProby is a bit mask: bit 1 is GT, 2 is ZN, 4 is ŚR and 8 is W. Example: typProby 5 (1
        // + 4) checks GT and ŚR only.
        categoryItems = Arrays.asList(
                new CategoryAdapter.CategoryItem("GT", (probeData.probeHolders.get(probeIndex).typProby & 1) != 0),
                new CategoryAdapter.CategoryItem("ZN", (probeData.probeHolders.get(probeIndex).typProby & 2) != 0),
                new CategoryAdapter.CategoryItem("ŚR", (probeData.probeHolders.get(probeIndex).typProby & 4) != 0),
                new CategoryAdapter.CategoryItem("W", (probeData.probeHolders.get(probeIndex).typProby & 8) != 0)
        );

        probeInfoIcon.setOnClickListener((v) -> {
            showCategoryHelp(v);
        });

        // Adapter and popup are rebuilt on each bind so they hold the categories of the probe now
        // bound.
        categoryAdapter = new CategoryAdapter(activity, categoryItems, categoryView);
        categoryPopup = new ListPopupWindow(activity);
        categoryPopup.setAdapter(categoryAdapter);
        categoryPopup.setAnchorView(categoryView);
        categoryPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        categoryPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        categoryPopup.setModal(true);
        categoryView.setOnClickListener((v) -> showCategoryList(v));
        attachTextWatchers();

        // Waits for the first layout, because the field height is 0 until the view is measured.
        stropEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                    // Remove the listener once we have the height
                stropEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if(!probeData.textSize.isPresent()) {
                    int height = stropEdit.getHeight();
                    // Example: a 100 px high field gives 45 px text; the cast drops the fraction,
                    // so 101 px also gives 45.
                    final int textSize = (int) (height * 0.45); // 45% of box height
                    stropEdit.setTextSize(COMPLEX_UNIT_PX, textSize);
                    spagEdit.setTextSize(COMPLEX_UNIT_PX, textSize);
                    opisEdit.setTextSize(COMPLEX_UNIT_PX, textSize);
                    probeData.textSize = Optional.of(textSize);
                }
            }
        });

    }

    /**
     * Returns one more than the highest probe number in use, across the three numbers of every
     * layer of the current quabebex and all probe holders. Example: layers reach 4 and probes
     * reach 6, so 7 is returned; with nothing numbered it returns 1.
     */
    public int computeNextNrProby() {
        int maxNr = 0;

        for (QuabebexLayer l : activity.getQuabebex().layers) {
            maxNr = Math.max(maxNr, l.nr_proby);
            maxNr = Math.max(maxNr, l.nr_proby2);
            maxNr = Math.max(maxNr, l.nr_proby3);
        }

        for (var p : probeData.probeHolders) {
            maxNr = Math.max(maxNr, p.nrProby);
        }
        maxNr++;
        return maxNr;
    }

    /**
     * Each watcher updates only the field it belongs to; only a successful update also calls
     * saveNrProby.
     */
    void attachTextWatchers() {
        opisEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // Blank or whitespace-only text is ignored, so clearing the field keeps the
                // previous description in the holder.
                if (!text.trim().isEmpty()) {
                    probeData.probeHolders.get(probeIndex).proba = text;
                    saveNrProby();
                }
            }
        });

        categoryView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Rebuilds the whole mask from the selected positions by OR-ing their
                // KATEGORIE_PROB values, so deselecting a category clears its bit.
                var pos = categoryAdapter.getSelectedPositions();
                int total = 0;
                for (var p : pos) {
                    if (p >= 0 && p <= QuabebexLayer.KATEGORIE_PROB.length - 1)
                        total |= QuabebexLayer.KATEGORIE_PROB[p];
                    else {
                        // On a position outside KATEGORIE_PROB a toast is shown and the loop
                        // stops; the bits gathered so far are still stored.
                        AppUtils.showErrorToast("Bład przy zapisie próby: " + p);
                        break;
                    }
                }
                probeData.probeHolders.get(probeIndex).typProby = total;
                saveNrProby();
            }
        });

        stropEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                try {
                    // Empty or non-numeric text throws, which stores DOUBLE_DEFAULT and skips
                    // saveNrProby.
                    probeData.probeHolders.get(probeIndex).probaStrop = Double.valueOf(text);
                    saveNrProby();
                } catch (NumberFormatException e) {
                    probeData.probeHolders.get(probeIndex).probaStrop = QuabebexLayer.DOUBLE_DEFAULT;
                }
            }
        });

        spagEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                try {
                    // Same parsing rule as the strop field: an empty field stores DOUBLE_DEFAULT.
                    probeData.probeHolders.get(probeIndex).probaSpag = Double.valueOf(text);
                    saveNrProby();
                } catch (NumberFormatException e) {
                    probeData.probeHolders.get(probeIndex).probaSpag = QuabebexLayer.DOUBLE_DEFAULT;
                }
            }
        });
    }


}
