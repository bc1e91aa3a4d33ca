/*
 * Edits the water readings and the single sample of one core level held by a CoreActivity, and
 * saves the core in the background. onCreate binds the views and sizes the window, onStart fills
 * the fields from the level at levelIndex, and the save button runs validateInput. validateInput
 * parses the fields, checks them against the core depth, writes them back into the same CoreLevel
 * and hands the database write to the activity's executor. The dialog changes the activity's own
 * core object, so its edits are visible to the activity before the write finishes.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.types.Core;
import com.pr.itsolutions.geoaid.types.CoreLevel;

import app.geo.dictionary.GeoDictionaries;

public class CoreWaterTableDialog extends Dialog implements View.OnClickListener {

    /**
     * Cast from the Activity passed in; the core, the database and the executor all come from it.
     */
    private CoreActivity activity;
    Button saveButton, cancelButton;
    TextView sampleNumberView;
    ImageButton waterIcon;
    Spinner categorySpinner;
    ArrayAdapter<String> categoryAdapter;
    EditText drilledLevelEdit, settledLevelEdit, seepageEdit, sampleEdit;
    /**
     * Position of the edited level in the core's coreLevels list; it must be a valid index, since
     * onStart and validateInput call get on it without a bounds check.
     */
    private int levelIndex;

    public CoreWaterTableDialog(Context context, Activity a, int index, ImageButton icon) {
        super(context);
        this.activity = (CoreActivity) a;
        this.levelIndex = index;
        this.waterIcon = icon;
    }

    /**
     * Proposes a number one above the highest nr_proby among all levels of the core, e.g. levels
     * numbered 0, 3 and 2 give 4. An empty list, or levels with only zero or negative numbers,
     * give 1 because the running maximum starts at 0.
     */
    private int nextSampleNumber() {
        int result = 0;
        for (CoreLevel level : activity.getCore().coreLevels)
            result = Math.max(result, level.nr_proby);
        return ++result;
    }

    /**
     * Runs on the executor thread; the row is written only when AppUtils.canEditProject allows it
     * for this core with the RL soil code, otherwise the change stays in the in-memory core only.
     */
    private void saveCore() {
        if (AppUtils.canEditProject(activity.getCore(), false, GeoDictionaries.SoilCode.RL))
            activity.getDatabase().coreDao().updateCore(activity.getCore(), activity.getCore().project_id, activity.getCore().name);
    }

    /**
     * Parses the form into the level and starts the save; returns false, leaving the level
     * untouched, on any parse error or on a value deeper than the core's glebokoscOdwiertu.
     */
    private boolean validateInput() {
        Core core = activity.getCore();
        CoreLevel coreLevel = activity.getCore().coreLevels.get(levelIndex);
        double drilledLevel, settledLevel, seepage;
        int sampleNumber = 0;
        String sampleName = "";
        try {
            // A blank or whitespace-only field stores CoreLevel.DOUBLE_DEFAULT, which onStart
            // leaves unfilled, so an unset value stays unset across a reopen.
            drilledLevel = !drilledLevelEdit.getText().toString().trim().isEmpty() ?
                    AppUtils.parseDouble(drilledLevelEdit.getText().toString()) :
                    CoreLevel.DOUBLE_DEFAULT;
            settledLevel = !settledLevelEdit.getText().toString().trim().isEmpty() ?
                    AppUtils.parseDouble(settledLevelEdit.getText().toString()) :
                    CoreLevel.DOUBLE_DEFAULT;
            seepage = !seepageEdit.getText().toString().trim().isEmpty() ?
                    AppUtils.parseDouble(seepageEdit.getText().toString()) :
                    CoreLevel.DOUBLE_DEFAULT;
            // The sample number is read only when a sample name is entered; a blank name saves an
            // empty name with number 0. A non-numeric number text lands in the same
            // NumberFormatException handler.
            if (!sampleEdit.getText().toString().trim().isEmpty()) {
                sampleName = sampleEdit.getText().toString();
                sampleNumber = Integer.valueOf(sampleNumberView.getText().toString());
            }
        } catch (NumberFormatException ex) {
            AppUtils.showErrorToast("Jedno z pól zawiera niepoprawną wartość");
            return false;
        }

        double depth = core.glebokoscOdwiertu;

        // Only the first failing check is reported, in the order seepage, drilled level, settled
        // level; with a depth of 4.0, seepage 5.0 and drilled level 6.0 only the seepage error is
        // shown.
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
            coreLevel.zwierciadloNawiercone = drilledLevel;
            coreLevel.zwierciadloUstalone = settledLevel;
            coreLevel.sacznie = seepage;
            coreLevel.proba = sampleName;
            // The spinner adapter is built from the same sampleCategory array, so the selected
            // position indexes it directly.
            coreLevel.kategoriaProby = GeoDictionaries.sampleCategory[categorySpinner.getSelectedItemPosition()];
            coreLevel.nr_proby = sampleNumber;

            // The icon passed in by the caller turns full when any of the three readings is above
            // zero and empty otherwise, so zero and default values count as no water.
            if (coreLevel.zwierciadloUstalone > 0.0 || coreLevel.zwierciadloNawiercone > 0.0 ||
                    coreLevel.sacznie > 0.0)
                waterIcon.setImageResource(R.drawable.moisture_water_color_full);
            else
                waterIcon.setImageResource(R.drawable.moisture_water_color_empty);

            // coreLevel is the list's own element, already changed above; set stores it back at
            // the same index.
            activity.getCore().coreLevels.set(levelIndex, coreLevel);
            // The database write is queued, and validateInput returns true without waiting for it.
            activity.getExecutor().execute(() -> saveCore());

            return true;
        }
    }

    @Override
    public void onClick(View view) {
        // Save closes the dialog only when validation passes, keeping the entered text for
        // correction otherwise; cancel closes without touching the level.
        switch (view.getId()) {
            case R.id.water_save_btn :
                if (validateInput())
                    dismiss();
                break;
            case R.id.water_cancel_btn :
                dismiss();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.watel_table_dialog_core);

        // Dialog width is 90% of the screen width, truncated, e.g. 1080 px gives 972 px.
        int windowWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9);

        drilledLevelEdit = findViewById(R.id.edit_nawiercone);
        settledLevelEdit = findViewById(R.id.edit_ustalone);
        seepageEdit = findViewById(R.id.water_saczenie);
        sampleEdit = findViewById(R.id.water_proba);
        sampleNumberView = findViewById(R.id.nr_proby);
        saveButton = findViewById(R.id.water_save_btn);
        cancelButton = findViewById(R.id.water_cancel_btn);
        categorySpinner = findViewById(R.id.kategoria_proby);
        categoryAdapter = new ArrayAdapter<>(AppController.appContext,
                R.layout.spinner_element_layout, GeoDictionaries.sampleCategory);
        categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = windowWidth;
        getWindow().setAttributes(params);

        // Scale the input text to the field height once the layout is measured
        drilledLevelEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Font size in pixels is 55% of the measured drilled-level field height, e.g. 80
                // px gives 44 px; all four fields take this size.
                int dialogFontSize = (int) (drilledLevelEdit.getHeight() * 0.55);

                // Removed on its first call so the resize runs once, not on every later layout
                // pass, including the pass the text size change itself can cause.
                drilledLevelEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                drilledLevelEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogFontSize);
                settledLevelEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogFontSize);
                sampleEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogFontSize);
                seepageEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogFontSize);
            }
        });

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        sampleNumberView.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the dialog is shown, so the fields are filled from the level's
        // current values.
        CoreLevel level = activity.getCore().coreLevels.get(levelIndex);

        // Values not above CoreLevel.DOUBLE_DEFAULT leave their field blank.
        if (level.zwierciadloNawiercone > CoreLevel.DOUBLE_DEFAULT)
            drilledLevelEdit.setText(AppUtils.formatDouble(level.zwierciadloNawiercone));

        if (level.zwierciadloUstalone > CoreLevel.DOUBLE_DEFAULT)
            settledLevelEdit.setText(AppUtils.formatDouble(level.zwierciadloUstalone));

        if (level.sacznie > CoreLevel.DOUBLE_DEFAULT)
            seepageEdit.setText(AppUtils.formatDouble(level.sacznie));

        // A stored name equal to the text "-1.0" is treated like an empty one and not shown.
        if (!level.proba.isEmpty() && !level.proba.equals("-1.0"))
            sampleEdit.setText(level.proba);

        // A level without a positive number gets a proposal from nextSampleNumber; that number is
        // saved only if a sample name is also entered.
        if (level.nr_proby > 0)
            sampleNumberView.setText(String.valueOf(level.nr_proby));
        else
            sampleNumberView.setText(String.valueOf(nextSampleNumber()));

        // getPosition returns -1 when the stored category is not in the list; the first category
        // is shown then.
        categorySpinner.setSelection(Math.max(0, categoryAdapter.getPosition(level.kategoriaProby)));
    }
}
