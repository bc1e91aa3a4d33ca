/*
 * Edits one layer of the QuabebexActivity's quabebex: three water readings in plain fields and
 * three probes shown as ViewPager2 pages with matching tabs. onCreate builds the views, the
 * ProbeAdapter and the tab mediator, onStart fills the water fields from the layer, and the save
 * button runs validateInput. validateInput parses the readings and checks them, together with the
 * adapter's first three ProbeHolder entries, against the profile depth and against each other. It
 * then copies everything into the layer's numbered probe fields and queues saveQuabebex on the
 * activity's executor. All edits are made on the activity's own layer object.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.example.itsolutions.geotech.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.QuabebexLayer;
import com.pr.itsolutions.geoaid.types.ProbeHolder;

import app.quabebex.ui.ProbeAdapter;

import app.geo.dictionary.GeoDictionaries;

import app.util.FontUtils;

/**
 * Dialog that edits the water levels and up to three samples of one quabebex layer, then saves the
 * quabebex in the background.
 */
public class WaterTableDialog extends Dialog implements View.OnClickListener{

    Button saveButton, cancelButton;
    ImageButton waterIcon;
    EditText drilledLevelEdit, settledLevelEdit, seepageEdit;
    private ViewPager2 probesPager;
    TabLayout probesTabs;
    private final QuabebexActivity activity;
    /**
     * Index into the quabebex's layers list; onStart and validateInput use it without a bounds
     * check.
     */
    private final int layerIndex;
    /**
     * Source of the probe values at save time: validateInput reads probeHolders 0 to 2 from it, so
     * the adapter must hold at least three.
     */
    ProbeAdapter probeAdapter;

    public WaterTableDialog(Context context, Activity activity,
                            int layerIndex, ImageButton icon) {
        super(context);
        this.activity = (QuabebexActivity) activity;
        this.layerIndex = layerIndex;
        this.waterIcon = icon;
    }

    /**
     * Called by the TabLayoutMediator for each page; only positions 0 to 2 get a title, numbered
     * from 1, and any further tab stays untitled.
     */
    private static void setTabTitle(TabLayout.Tab tab, int index) {
        if (index == 0 || index == 1 || index == 2) {
            tab.setText("Próba " + (index + 1));
        }
    }

    /**
     * Runs on the executor thread. Edit rights are checked with the SL soil code on the quabebex
     * passed in, while the row written is the activity's current quabebex, passed with its
     * project_id and name.
     */
    private void saveQuabebex(Quabebex quabebex) {
        if (AppUtils.canEditProject(quabebex, false, GeoDictionaries.SoilCode.SL)) {
            activity.getRoomDb().quabebexDao()
                    .updateQuabebex(activity.getQuabebex(), activity.getQuabebex().project_id, activity.getQuabebex().name);
        }
    }

    /**
     * Returns false with an error toast when a reading does not parse, when a reading or probe
     * bound lies deeper than glebokoscProfilu, or when a probe's probaStrop is deeper than its set
     * probaSpag. Otherwise it writes the layer, updates the icon and queues the save.
     */
    private boolean validateInput() {
        Quabebex quabebex = activity.getQuabebex();
        QuabebexLayer layer = activity.getQuabebex().layers.get(layerIndex);
        // 0 means no probe error; 1 to 3 mark a probe deeper than the profile and 4 to 6 a probe
        // whose top lies below its bottom, each mapped to its own toast in the switch below.
        int errorCode = 0;
        double drilledLevel, settledLevel, seepage;
        try {
            // A blank field stores QuabebexLayer.DOUBLE_DEFAULT, which onStart leaves unfilled on
            // the next open.
            drilledLevel = !drilledLevelEdit.getText().toString().trim().isEmpty() ?
                    AppUtils.parseDouble(drilledLevelEdit.getText().toString()) :
                    QuabebexLayer.DOUBLE_DEFAULT;
            settledLevel = !settledLevelEdit.getText().toString().trim().isEmpty() ?
                    AppUtils.parseDouble(settledLevelEdit.getText().toString()) :
                    QuabebexLayer.DOUBLE_DEFAULT;
            seepage = !seepageEdit.getText().toString().trim().isEmpty() ?
                    AppUtils.parseDouble(seepageEdit.getText().toString()) :
                    QuabebexLayer.DOUBLE_DEFAULT;
        } catch (NumberFormatException ex) {
            AppUtils.showErrorToast("Jedno z pól zawiera niepoprawną wartość");
            return false;
        }

        double depth = quabebex.glebokoscProfilu;

        // Readings are checked in the order seepage, drilled, settled, and only the first failure
        // is reported.
        if (seepage > depth) {
            AppUtils.showErrorToast("Sączenie poniżej głębokości odwiertu");
            return false;
        } else if (drilledLevel > depth) {
            AppUtils.showErrorToast("Zwierciadło nawiercone poniżej głębokości odwiertu");
            return false;
        } else if (settledLevel > depth) {
            AppUtils.showErrorToast("Zwierciadło ustalone poniżej głębokości odwiertu");
            return false;
        } else {
            layer.zwierciadloNawiercone = drilledLevel;
            layer.zwierciadloUstalone = settledLevel;
            layer.sacznie = seepage;

            // Probe values come from the adapter's holders, not from views owned by this dialog.
            ProbeHolder p1 = probeAdapter.probeHolders.get(0);
            ProbeHolder p2 = probeAdapter.probeHolders.get(1);
            ProbeHolder p3 = probeAdapter.probeHolders.get(2);

            // A bottom of -1 means the probe bottom was not set
            if (p1.probaStrop > depth || p1.probaSpag > depth) {
                errorCode = 1;
            } else if (p2.probaStrop > depth || p2.probaSpag > depth) {
                errorCode = 2;
            } else if (p3.probaStrop > depth || p3.probaSpag > depth) {
                errorCode = 3;
            } else if (p1.probaStrop > p1.probaSpag && !AppUtils.isEqualApprox(p1.probaSpag, QuabebexLayer.DOUBLE_DEFAULT)) {
                errorCode = 4;
            } else if (p2.probaStrop > p2.probaSpag && !AppUtils.isEqualApprox(p2.probaSpag, QuabebexLayer.DOUBLE_DEFAULT)) {
                errorCode = 5;
            } else if (p3.probaStrop > p3.probaSpag && !AppUtils.isEqualApprox(p3.probaSpag, QuabebexLayer.DOUBLE_DEFAULT)) {
                errorCode = 6;
            }

            // The switch has no default, so errorCode 0 falls through to the copy below.
            switch (errorCode) {
                case 1 :
                    AppUtils.showErrorToast("Próba 1 poniżej głębokości odwiertu.");
                    return false;
                case 2 :
                    AppUtils.showErrorToast("Próba 2 poniżej głębokości odwiertu.");
                    return false;
                case 3 :
                    AppUtils.showErrorToast("Próba 3 poniżej głębokości odwiertu.");
                    return false;
                case 4 :
                    AppUtils.showErrorToast("Próba 1 - strop próby poniżej spągu.");
                    return false;
                case 5:
                    AppUtils.showErrorToast("Próba 2 - strop próby poniżej spągu.");
                    return false;
                case 6:
                    AppUtils.showErrorToast("Próba 3 - strop próby poniżej spągu.");
                    return false;
            }

            // Probe 1 fills the unsuffixed layer fields, and probes 2 and 3 fill the fields ending
            // in 2 and 3.
            layer.proba = p1.proba;
            layer.nr_proby = p1.nrProby;
            layer.typProby = p1.typProby;
            layer.probaStrop = p1.probaStrop;
            layer.probaSpag = p1.probaSpag;
            layer.proba2 = p2.proba;
            layer.nr_proby2 = p2.nrProby;
            layer.typProby2 = p2.typProby;
            layer.probaStrop2 = p2.probaStrop;
            layer.probaSpag2 = p2.probaSpag;
            layer.proba3 = p3.proba;
            layer.nr_proby3 = p3.nrProby;
            layer.typProby3 = p3.typProby;
            layer.probaStrop3 = p3.probaStrop;
            layer.probaSpag3 = p3.probaSpag;

            // The caller's icon turns full when any reading is above zero and empty otherwise.
            if (layer.zwierciadloUstalone > 0.0 || layer.zwierciadloNawiercone > 0.0
                    || layer.sacznie > 0.0)
                waterIcon.setImageResource(R.drawable.moisture_water_color_full);
            else
                waterIcon.setImageResource(R.drawable.moisture_water_color_empty);

            // layer is already the list's element; set stores it back at the same index before the
            // save is queued.
            activity.getQuabebex().layers.set(layerIndex, layer);
            // The save runs on the executor, and validateInput returns true without waiting for
            // it.
            activity.getExecutor().execute(() -> {
                saveQuabebex(quabebex);
            });

            return true;
        }
    }

    /**
     * Gives every TextView inside each tab view the typeface in bold at 24 sp. The tab strip is
     * taken as the TabLayout's first child, and each of the strip's children as one tab ViewGroup.
     */
    private void applyTabFont(TabLayout tabLayout, Typeface font) {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabCount = vg.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            ViewGroup tabViewGroup = (ViewGroup) vg.getChildAt(i);
            int tabChildCount = tabViewGroup.getChildCount();
            for (int j = 0; j < tabChildCount; j++) {
                View tabViewChild = tabViewGroup.getChildAt(j);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(font, Typeface.BOLD);
                    ((TextView) tabViewChild).setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.water_save_btn :
                if (validateInput()) {
                    dismiss();
                }
                break;
            case R.id.water_cancel_btn :
                dismiss();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.water_table_dialog_layout);

        // Window width is 88% of the screen width, truncated, e.g. 1080 px gives 950 px.
        int windowWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.88);

        drilledLevelEdit = findViewById(R.id.edit_nawiercone);
        settledLevelEdit = findViewById(R.id.edit_ustalone);
        seepageEdit = findViewById(R.id.water_saczenie);
        saveButton = findViewById(R.id.water_save_btn);
        cancelButton = findViewById(R.id.water_cancel_btn);
        probesPager = findViewById(R.id.probes_pager);
        probesTabs = findViewById(R.id.probes_tabs);

        // The adapter must be set on the pager before the mediator attaches, since attach builds
        // the tabs from it.
        probeAdapter = new ProbeAdapter(activity, layerIndex);
        probesPager.setAdapter(probeAdapter);
        new TabLayoutMediator(probesTabs, probesPager,
                ((tab, position) -> setTabTitle(tab, position))).attach();
        Typeface cairo = FontUtils.getFont(activity, R.font.cairo);
        // Runs after attach so that the tab views already exist to be styled.
        applyTabFont(probesTabs, cairo);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = windowWidth;
        getWindow().setAttributes(params);

        // Scale the input text to the field height once the layout is measured
        drilledLevelEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Font size is 55% of the drilled-level field height in pixels, e.g. 90 px gives
                // 49 px, applied to all three reading fields; the listener removes itself so this
                // runs only once.
                int dialogFontSize = (int) (drilledLevelEdit.getHeight() * 0.55);

                drilledLevelEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                drilledLevelEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogFontSize);
                settledLevelEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogFontSize);
                seepageEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogFontSize);
            }
        });

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the water readings are filled here, and probe pages get their data through the
        // ProbeAdapter; readings not above QuabebexLayer.DOUBLE_DEFAULT leave their field blank.
        QuabebexLayer layer = activity.getQuabebex().layers.get(layerIndex);
        if (layer.zwierciadloNawiercone > QuabebexLayer.DOUBLE_DEFAULT)
            drilledLevelEdit.setText(AppUtils.formatDouble(layer.zwierciadloNawiercone));

        if (layer.zwierciadloUstalone > QuabebexLayer.DOUBLE_DEFAULT)
            settledLevelEdit.setText(AppUtils.formatDouble(layer.zwierciadloUstalone));

        if (layer.sacznie > QuabebexLayer.DOUBLE_DEFAULT)
            seepageEdit.setText(AppUtils.formatDouble(layer.sacznie));
    }
}
