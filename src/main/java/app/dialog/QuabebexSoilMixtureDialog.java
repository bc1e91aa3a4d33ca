/*
 * Lets the user edit three pairs of values on one QuabebexLayer: a spinner over
 * GeoDictionaries.interbeddingShort and a button filled from a ListPopupWindow over
 * GeoDictionaries.entryNames. onCreate builds the views and adapters, and onStart calls
 * fillFromLevel so the widgets reflect the layer each time the dialog is shown. A soil the index
 * lookup cannot find is passed to addToRecentSoils, and the soil adapter is rebuilt before the
 * lookup is repeated. On save, button texts are turned back into codes through their adapter
 * position and AppUtils.codeAt; cancel only closes.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.types.QuabebexLayer;
import app.geo.dictionary.GeoDictionaries;

/**
 * Dialog for editing up to three interlayer types and three admixture soils of one QuabebexLayer.
 * The fields are written in place, and only on save.
 */
public class QuabebexSoilMixtureDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * Each popup belongs to the soil button with the same number and is anchored to it in
     * onCreate.
     */
    ListPopupWindow soilPopup1, soilPopup2,soilPopup3;
    Spinner layerSpinner1, layerSpinner2, layerSpinner3;
    Button soilButton1, soilButton2, soilButton3, saveButton, cancelButton;

    /**
     * Recreated on every setupAdapters call, so reads after a rebuild see the new list.
     */
    ArrayAdapter<String> soilAdapter = null;
    ArrayAdapter<String> layerAdapter = null;

    QuabebexLayer level;
    private QuabebexActivity activity;

    /**
     * The activity must be a QuabebexActivity, because of the cast. The layer is edited
     * directly.
     */
    public QuabebexSoilMixtureDialog(Context context, Activity activity, QuabebexLayer layer) {
        super(context);
        this.activity = (QuabebexActivity) activity;
        this.level = layer;
    }

    /**
     * Slots are restored one after another. A null type leaves the spinner unchanged, and a null
     * soil shows the first entry. findPrimaryIndex's result is used as a position in soilAdapter,
     * so it must follow the order of GeoDictionaries.entryNames.
     */
    private void fillFromLevel(){
        if(level.typPrzewarstwienia != null) {
            int layerIndex = AppUtils.indexOf(GeoDictionaries.interbeddingShort, level.typPrzewarstwienia);
            this.layerSpinner1.setSelection(layerIndex);
        }

        if(level.domieszka != null) {
            // A result of -1 means the soil is absent from the list; after addToRecentSoils and a
            // rebuild, the second lookup is expected to find it.
            int soilIndex = AppUtils.findPrimaryIndex(level.domieszka);
            if (soilIndex == -1) {
                AppUtils.addToRecentSoils(level.domieszka);
                setupAdapters();
                soilIndex = AppUtils.findPrimaryIndex(level.domieszka);
            }
            // Reads from the adapter made by the most recent rebuild, not the one that existed
            // when the dialog was created.
            soilButton1.setText(soilAdapter.getItem(soilIndex));
        } else
            soilButton1.setText(soilAdapter.getItem(0));

        if(level.typPrzewarstwienia2 != null) {
            int layerIndex = AppUtils.indexOf(GeoDictionaries.interbeddingShort, level.typPrzewarstwienia2);
            layerSpinner2.setSelection(layerIndex);
        }

        // A rebuild caused by this slot leaves the first button alone, since that button already
        // holds its own text.
        if(level.domieszka2 != null) {
            int soilIndex = AppUtils.findPrimaryIndex(level.domieszka2);
            if (soilIndex == -1) {
                AppUtils.addToRecentSoils(level.domieszka2);
                setupAdapters();
                soilIndex = AppUtils.findPrimaryIndex(level.domieszka2);
            }
            soilButton2.setText(soilAdapter.getItem(soilIndex));
        } else
            soilButton2.setText(soilAdapter.getItem(0));


        if(level.typPrzewarstwienia3 != null) {
            int layerIndex = AppUtils.indexOf(GeoDictionaries.interbeddingShort, level.typPrzewarstwienia3);
            layerSpinner3.setSelection(layerIndex);
        }

        if(level.domieszka3 != null) {
            int soilIndex = AppUtils.findPrimaryIndex(level.domieszka3);
            if (soilIndex == -1) {
                AppUtils.addToRecentSoils(level.domieszka3);
                setupAdapters();
                soilIndex = AppUtils.findPrimaryIndex(level.domieszka3);
            }
            soilButton3.setText(soilAdapter.getItem(soilIndex));
        } else
            soilButton3.setText(soilAdapter.getItem(0));
    }


    /**
     * The display width is looked up again on every opening, so the list always covers the
     * screen's current width.
     */
    private void showSoilPopup1(View view){
        soilPopup1.setWidth(activity.getResources().getDisplayMetrics().widthPixels);
        soilPopup1.show();
    }

    private void showSoilPopup2(View view){
        soilPopup2.setWidth(activity.getResources().getDisplayMetrics().widthPixels);
        soilPopup2.show();
    }

    private void showSoilPopup3(View view){
        soilPopup3.setWidth(activity.getResources().getDisplayMetrics().widthPixels);
        soilPopup3.show();
    }



    /**
     * Shows the picked name on the button and closes the list; the layer stays unchanged until
     * save.
     */
    private void selectSoil1(AdapterView adapterView, View view, int i, long l){
        soilButton1.setText(soilAdapter.getItem(i));
        soilPopup1.dismiss();
    }

    private void selectSoil2(AdapterView adapterView, View view, int i, long l){
        soilButton2.setText(soilAdapter.getItem(i));
        soilPopup2.dismiss();
    }

    private void selectSoil3(AdapterView adapterView, View view, int i, long l){
        soilButton3.setText(soilAdapter.getItem(i));
        soilPopup3.dismiss();
    }

    /**
     * All six layer fields are replaced. A spinner at position 0 stores interbeddingShort[0] even
     * if the field was null before. A button showing the first soil name gives getPosition 0, and
     * codeAt(0) supplies the stored code.
     */
    private void saveToLevel(){
        String[] types = GeoDictionaries.interbeddingShort;
        level.typPrzewarstwienia = types[layerSpinner1.getSelectedItemPosition()];
        level.domieszka = (AppUtils.codeAt(soilAdapter.getPosition(soilButton1.getText().toString())));

        level.typPrzewarstwienia2 = types[layerSpinner2.getSelectedItemPosition()];
        level.domieszka2 = (AppUtils.codeAt(soilAdapter.getPosition(soilButton2.getText().toString())));

        level.typPrzewarstwienia3 = types[layerSpinner3.getSelectedItemPosition()];
        level.domieszka3 = (AppUtils.codeAt(soilAdapter.getPosition(soilButton3.getText().toString())));
    }

    /**
     * The soil adapter is rebuilt from the current dictionary arrays and rebound to the three
     * popups; the layer adapter is made and bound to the three spinners once. This runs after
     * recent soils change so that new entries appear.
     */
    private void setupAdapters() {
        // entryNames is read fresh here, which is how soils added by addToRecentSoils become
        // selectable.
        soilAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, GeoDictionaries.entryNames);
        soilAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // The interlayer list never changes, so its adapter is set once: setting it again would
        // reset the spinners fillFromLevel has already restored.
        if (layerAdapter == null) {
            layerAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout, GeoDictionaries.interbeddingShort);
            layerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            layerSpinner1.setAdapter(layerAdapter);
            layerSpinner2.setAdapter(layerAdapter);
            layerSpinner3.setAdapter(layerAdapter);
        }
        // Sharing one adapter across the three popups keeps positions consistent between the
        // slots.
        soilPopup1.setAdapter(soilAdapter);
        soilPopup2.setAdapter(soilAdapter);
        soilPopup3.setAdapter(soilAdapter);
        // The listeners are set again after each rebuild, pointing each popup at its own select
        // method.
        soilPopup1.setOnItemClickListener((adapterView, view, i, l) -> selectSoil1(adapterView, view, i, l));
        soilPopup2.setOnItemClickListener((adapterView, view, i, l) -> selectSoil2(adapterView, view, i, l));
        soilPopup3.setOnItemClickListener((adapterView, view, i, l) -> selectSoil3(adapterView, view, i, l));
    }

    /**
     * Save writes the layer and then closes the dialog, while cancel closes it without writing.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.save_soli_mixuture:
                saveToLevel();
                break;
            case R.id.cancel_mixtute:

                break;
        }
        dismiss();
        // Open popups are separate windows that stay up after the dialog is dismissed, so each is
        // closed explicitly.
        if(soilPopup1.isShowing())
            soilPopup1.dismiss();
        if(soilPopup2.isShowing())
            soilPopup2.dismiss();
        if(soilPopup3.isShowing())
            soilPopup3.dismiss();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, as Android rejects feature requests made after content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.soil_mixture_layout);

        // For example, a 720 by 1280 display gives 684 pixels of width and 512 of height.
        int width = (int)(activity.getResources().getDisplayMetrics().widthPixels*0.95);
        int height = (int)(activity.getResources().getDisplayMetrics().heightPixels*0.4);

        layerSpinner1 = findViewById(R.id.przewarstwienie1_spinner);
        soilButton1 = findViewById(R.id.soil1_spinner);
        // The activity is the popup's context, and the matching button, already found, becomes its
        // anchor.
        soilPopup1 = new ListPopupWindow(this.activity);
        soilPopup1.setAnchorView(soilButton1);

        layerSpinner2 = findViewById(R.id.przewarstwienie2_spinner);
        soilButton2 = findViewById(R.id.soil2_spinner);
        soilPopup2 = new ListPopupWindow(this.activity);
        soilPopup2.setAnchorView(soilButton2);

        layerSpinner3 = findViewById(R.id.przewarstwienie3_spinner);
        soilButton3 = findViewById(R.id.soil3_spinner);
        soilPopup3 = new ListPopupWindow(this.activity);
        soilPopup3.setAnchorView(soilButton3);


        saveButton = findViewById(R.id.save_soli_mixuture);
        cancelButton = findViewById(R.id.cancel_mixtute);

        // Requires the spinners and popups above to exist, because it sets adapters on them.
        setupAdapters();

        soilButton1.setOnClickListener((view)-> showSoilPopup1(view));
        soilButton2.setOnClickListener((view)-> showSoilPopup2(view));
        soilButton3.setOnClickListener((view)-> showSoilPopup3(view));


        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Starting from a copy of the current attributes changes only the size and leaves the rest
        // of the window setup as it was.
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = width;
        layoutParams.height = height;

        getWindow().setAttributes(layoutParams);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Called on each show, so the widgets always start from the layer's stored values.
     */
    @Override
    protected void onStart() {
        super.onStart();
        fillFromLevel();
    }
}
