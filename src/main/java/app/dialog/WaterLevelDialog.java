/*
 * Edits the water levels and sample data of one ISOQuabebexLayer held in
 * activity.getQuabebex().isoLayers. onStart fills the fields from the layer, leaving a field blank
 * when its value is not above CoreLevel.DOUBLE_DEFAULT, and proposes a sample number one past the
 * highest in the quabebex. On save, validateAndSave parses the fields and checks each depth
 * against glebokoscProfilu. On success it writes into the layer, updates the water icon and hands
 * a database update to the activity's executor. On any failure it shows a toast and the dialog
 * stays open.
 */
package app.dialog;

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
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.CoreLevel;
import com.pr.itsolutions.geoaid.types.ISOQuabebexLayer;
import app.geo.dictionary.GeoDictionaries;

/**
 * Dialog for the water levels and the sample data of one ISO quabebex layer, chosen by layerIndex.
 */
public class WaterLevelDialog extends Dialog implements android.view.View.OnClickListener {
    /**
     * Blank text fields are saved as CoreLevel.DOUBLE_DEFAULT or an empty sample, which matches
     * how onStart leaves them blank on reload.
     */
    EditText drilledWaterField, settledWaterField, seepageField, sampleField;
    Spinner sampleCategorySpinner;
    TextView sampleNumberView;
    ArrayAdapter<String> categoryAdapter;
    Button saveButton, cancelButton;
    private QuabebexActivity activity;
    /**
     * Position of the edited layer in isoLayers; read in onStart and on save, so it must be valid
     * at both times.
     */
    private int layerIndex;
    /**
     * Set to the full or empty water image after a successful save, depending on whether any water
     * value is above zero.
     */
    ImageButton waterButton;

    /**
     * The activity must be a QuabebexActivity. layerIndex must be a valid index into isoLayers.
     */
    public WaterLevelDialog(Context context, Activity activity, int layerIndex, ImageButton waterButton) {
        super(context);
        this.activity = (QuabebexActivity) activity;
        this.layerIndex = layerIndex;
        this.waterButton = waterButton;
    }

    /**
     * Returns one more than the largest nr_proby across all layers. For numbers 0, 3 and 5 it
     * returns 6, and with no layers it returns 1.
     */
    private int nextSampleNumber(){
        int maxNr = 0;
        for(ISOQuabebexLayer b : activity.getQuabebex().isoLayers)
            maxNr = Math.max(maxNr, b.nr_proby);

        maxNr++;
        return maxNr;
    }

    /**
     * Returns true only when every field parses and no depth lies below the profile. Parsing
     * happens before any range check, so a bad number is reported with the generic message.
     */
    private boolean validateAndSave(){
        Quabebex d = activity.getQuabebex();
        ISOQuabebexLayer b = activity.getQuabebex().isoLayers.get(layerIndex);
        // Defaults stay in place for any field left blank, and these are the values then stored.
        double drilledWaterLevel=CoreLevel.DOUBLE_DEFAULT, settledWaterLevel = CoreLevel.DOUBLE_DEFAULT, seepage=CoreLevel.DOUBLE_DEFAULT;
        String sample = "";
        String errorMessage="Jedno z pól zawiera niepoprawną wartość";
        // Stays 0 unless a sample text is entered, so saving without a sample stores number 0.
        int sampleNumber=0;
        //check if values are proper
        try{
            if(!drilledWaterField.getText().toString().trim().isEmpty())
                drilledWaterLevel = AppUtils.parseDouble(drilledWaterField.getText().toString());
            if(!settledWaterField.getText().toString().trim().isEmpty())
                settledWaterLevel = AppUtils.parseDouble(settledWaterField.getText().toString());
            if(!seepageField.getText().toString().trim().isEmpty())
                seepage = AppUtils.parseDouble(seepageField.getText().toString());
            if(!sampleField.getText().toString().trim().isEmpty()) {
                sample = sampleField.getText().toString();
                // Integer.valueOf throws NumberFormatException on non-numeric text, which the
                // catch below reports the same way as a bad depth.
                sampleNumber = Integer.valueOf(sampleNumberView.getText().toString());
            }
        } catch(NumberFormatException exc){
            AppUtils.showErrorToast(errorMessage);
            return false;
        }

        // validate data ranges
        if(seepage > d.glebokoscProfilu)
            errorMessage= "Sączenie poniżej głębokości odwiertu";
        else
        if( drilledWaterLevel > d.glebokoscProfilu)
            errorMessage= "Zwierciadło nawiercone poniżej głębokości odwiertu";
        else
        if( settledWaterLevel > d.glebokoscProfilu)
            errorMessage= "Zwierciadło ustalone poniżej głębokości odwiertu";
        else{
            // Reached only when none of seepage, drilled or settled level exceeds
            // d.glebokoscProfilu, checked in that order. With a depth of 5.0 and a seepage of 6.2,
            // the first check fails, only the seepage message is shown and the layer is left
            // unchanged.
            b.zwierciadloNawiercone = drilledWaterLevel;
            b.zwierciadloUstalone = settledWaterLevel;
            b.sacznie = seepage;
            b.proba = sample;
            // Stores the category text at the spinner's position, not the position itself.
            b.kategoria_proby = GeoDictionaries.sampleCategory[sampleCategorySpinner.getSelectedItemPosition()];
            b.nr_proby = sampleNumber;
            // Any one positive value gives the full icon. When all three are blank, each holds
            // CoreLevel.DOUBLE_DEFAULT and this test decides the icon from that value.
            if(b.zwierciadloUstalone > 0.0 || b.zwierciadloNawiercone > 0.0 || b.sacznie > 0.0)
                waterButton.setImageResource(R.drawable.moisture_water_color_full);
            else
                waterButton.setImageResource(R.drawable.moisture_water_color_empty);

            // b is the object already in the list, so set stores the same reference back.
            activity.getQuabebex().isoLayers.set(layerIndex, b);
            // The database write runs on the executor, so true is returned and the dialog closes
            // before the write ends.
            activity.getExecutor().execute(()->updateQuabebex());
            return true;
        }
        AppUtils.showErrorToast(errorMessage);
        return false;
    }


    /**
     * Runs on the executor thread and writes the whole quabebex only when canEditProject allows
     * it; otherwise the edits stay in memory only.
     */
    private void updateQuabebex(){
        if(AppUtils.canEditProject(activity.getQuabebex(), false, GeoDictionaries.SoilCode.SL))
            activity.getRoomDb().quabebexDao().updateQuabebex(activity.getQuabebex(), activity.getQuabebex().project_id, activity.getQuabebex().name);
    }

    /**
     * A failed save keeps the dialog open so the user can correct the fields. Other views sent
     * here, such as the sample number view, match no case and do nothing.
     */
    @Override
    public void onClick(android.view.View v) {
        switch(v.getId()) {
            case R.id.water_cancel_btn:
                dismiss();
                break;
            case R.id.water_save_btn:
                if(validateAndSave())
                    dismiss();
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.watel_table_dialog_core);

        //Get proper size
        int width = (int)(activity.getResources().getDisplayMetrics().widthPixels*0.9);

        drilledWaterField= findViewById(R.id.edit_nawiercone);
        settledWaterField= findViewById(R.id.edit_ustalone);
        seepageField= findViewById(R.id.water_saczenie);
        sampleField = findViewById(R.id.water_proba);
        sampleNumberView = findViewById(R.id.nr_proby);
        saveButton = findViewById(R.id.water_save_btn);
        cancelButton = findViewById(R.id.water_cancel_btn);
        sampleCategorySpinner = findViewById(R.id.kategoria_proby);
        categoryAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout, GeoDictionaries.sampleCategory);
        // The drop-down rows use the soil element layout, while the closed spinner uses the plain
        // one.
        categoryAdapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);
        sampleCategorySpinner.setAdapter(categoryAdapter);

        // layoutParams defines all dimensions of dialog, other elements are dialog elements
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = width;
        getWindow().setAttributes(layoutParams);

        //After view laid out, change font size for all edit fields
        drilledWaterField.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Height is known only after layout; a field 100 pixels high gets 43-pixel text,
                // applied to all four fields.
                int fontSize = (int)(drilledWaterField.getHeight()*0.43);

                drilledWaterField.getViewTreeObserver().removeOnGlobalLayoutListener(this); // remove listener or it will be called multiple times
                drilledWaterField.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                settledWaterField.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                sampleField.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                seepageField.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }
        });


        // add listeners
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        sampleNumberView.setOnClickListener(this);
    }

    /**
     * Runs on every show, refilling the fields from the layer as currently stored.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // get layer both nawiercone and ustalone levels
        ISOQuabebexLayer b = activity.getQuabebex().isoLayers.get(layerIndex);

        // A value equal to or below DOUBLE_DEFAULT leaves the field blank, and a blank field is
        // saved back as DOUBLE_DEFAULT.
        if(b.zwierciadloNawiercone > CoreLevel.DOUBLE_DEFAULT)
            drilledWaterField.setText(AppUtils.formatDouble(b.zwierciadloNawiercone));
        if(b.zwierciadloUstalone > CoreLevel.DOUBLE_DEFAULT)
            settledWaterField.setText(AppUtils.formatDouble(b.zwierciadloUstalone));
        if(b.sacznie > CoreLevel.DOUBLE_DEFAULT)
            seepageField.setText(AppUtils.formatDouble(b.sacznie));

        // The text "-1.0" is treated like an empty sample and is not shown.
        if(!b.proba.isEmpty() && !b.proba.equals("-1.0"))
            sampleField.setText(b.proba);

        // The proposed next number is stored only if a sample text is entered before saving.
        if(b.nr_proby > 0)
            sampleNumberView.setText(String.valueOf(b.nr_proby));
        else
            sampleNumberView.setText(String.valueOf(nextSampleNumber()));

        // If the stored category is not in the list, getPosition returns -1 and the first
        // category is shown instead.
        sampleCategorySpinner.setSelection(Math.max(0, categoryAdapter.getPosition(b.kategoria_proby)));

    }

}
