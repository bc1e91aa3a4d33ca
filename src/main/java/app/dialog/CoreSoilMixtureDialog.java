/*
 * Lets the user edit three pairs of values on one CoreLevel. Each pair is a spinner over
 * GeoDictionaries.interbeddingShort and a button whose text is picked from a ListPopupWindow over
 * GeoDictionaries.selectedNames. onCreate finds the views, builds the popups and calls
 * setupAdapters, and onStart then calls fillFromLevel to copy the level's fields into the widgets,
 * so the adapters must exist before any filling happens. The level object belongs to the caller
 * and is changed in place by saveToLevel, which runs only from the save button. Buttons hold
 * display names, which are mapped back to soil codes through their position in soilAdapter.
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
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.types.CoreLevel;
import app.geo.dictionary.GeoDictionaries;

/**
 * Clicks on the save and cancel buttons come back through onClick, while the soil buttons and
 * popups use lambdas set in onCreate and setupAdapters.
 */
public class CoreSoilMixtureDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * One popup per soil button, each anchored to its button so its list opens below it.
     */
    ListPopupWindow soilPopup1, soilPopup2,soilPopup3;
    Spinner layerSpinner1, layerSpinner2, layerSpinner3;
    Button soilButton1, soilButton2, soilButton3, saveButton, cancelButton;

    /**
     * Replaced by a new instance each time setupAdapters runs, so code must read it after any
     * rebuild rather than keep an older reference.
     */
    ArrayAdapter<String> soilAdapter = null;
    ArrayAdapter<String> layerAdapter = null;

    /**
     * The caller's object, edited directly, so a saved change is visible to the caller without a
     * return value.
     */
    CoreLevel level;
    private CoreActivity activity;

    /**
     * The cast means the activity must be a CoreActivity, otherwise construction throws
     * ClassCastException.
     */
    public CoreSoilMixtureDialog(Context context, Activity activity, CoreLevel coreLayer) {
        super(context);
        this.activity = (CoreActivity) activity;
        this.level = coreLayer;
    }

    /**
     * Restores the three slots in order. A type field that is null leaves its spinner on whatever
     * it shows now, while a null soil field puts the first soil name on the button. The index from
     * findSelectedIndex is used directly as a position in soilAdapter, so it must count in the
     * same order as GeoDictionaries.selectedNames.
     */
    private void fillFromLevel(){
        if(level.typPrzewarstwienia != null) {
            int layerIndex = AppUtils.indexOf(GeoDictionaries.interbeddingShort, level.typPrzewarstwienia);
            this.layerSpinner1.setSelection(layerIndex);
        }

        if(level.domieszka != null) {
            int soilIndex = AppUtils.findSelectedIndex(level.domieszka);
            // When the stored soil is not in the selected list, it is added and the adapters are
            // rebuilt so that the new entry can be shown.
            if (soilIndex == -1) {
                AppUtils.addToSelectedSoils(level.domieszka);
                setupAdapters();
                soilIndex = AppUtils.findSelectedIndex(level.domieszka);
            }
            // getItem reads the adapter built by the latest setupAdapters call, which holds the
            // entry added just above.
            soilButton1.setText(soilAdapter.getItem(soilIndex));
        } else
            soilButton1.setText(soilAdapter.getItem(0));

        // Rebuilding adapters for a later slot does not disturb an earlier button, because its
        // text is a plain string already copied from the older adapter.
        if(level.typPrzewarstwienia2 != null) {
            int layerIndex = AppUtils.indexOf(GeoDictionaries.interbeddingShort, level.typPrzewarstwienia2);
            layerSpinner2.setSelection(layerIndex);
        }

        if(level.domieszka2 != null) {
            int soilIndex = AppUtils.findSelectedIndex(level.domieszka2);
            if (soilIndex == -1) {
                AppUtils.addToSelectedSoils(level.domieszka2);
                setupAdapters();
                soilIndex = AppUtils.findSelectedIndex(level.domieszka2);
            }
            soilButton2.setText(soilAdapter.getItem(soilIndex));
        } else
            soilButton2.setText(soilAdapter.getItem(0));


        if(level.typPrzewarstwienia3 != null) {
            int layerIndex = AppUtils.indexOf(GeoDictionaries.interbeddingShort, level.typPrzewarstwienia3);
            layerSpinner3.setSelection(layerIndex);
        }

        if(level.domieszka3 != null) {
            int soilIndex = AppUtils.findSelectedIndex(level.domieszka3);
            if (soilIndex == -1) {
                AppUtils.addToSelectedSoils(level.domieszka3);
                setupAdapters();
                soilIndex = AppUtils.findSelectedIndex(level.domieszka3);
            }
            soilButton3.setText(soilAdapter.getItem(soilIndex));
        } else
            soilButton3.setText(soilAdapter.getItem(0));
    }


    /**
     * Width is read from the display each time the popup opens, so the list always spans the full
     * current screen width.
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
     * Only the button text changes here; the level field is written later, and only if the user
     * saves. Position i is a position in soilAdapter, the adapter bound to this popup.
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
     * Overwrites all six fields, so a type that was null becomes the spinner's current entry. Each
     * soil name is turned back into a code in two steps: if the button shows the third name,
     * getPosition returns 2 and soilCodeByIndex(2) gives the code that is stored.
     */
    private void saveToLevel(){
        String[] types = GeoDictionaries.interbeddingShort;
        level.typPrzewarstwienia = types[layerSpinner1.getSelectedItemPosition()];
        level.domieszka = (AppUtils.soilCodeByIndex(soilAdapter.getPosition(soilButton1.getText().toString())));

        level.typPrzewarstwienia2 = types[layerSpinner2.getSelectedItemPosition()];
        level.domieszka2 = (AppUtils.soilCodeByIndex(soilAdapter.getPosition(soilButton2.getText().toString())));

        level.typPrzewarstwienia3 = types[layerSpinner3.getSelectedItemPosition()];
        level.domieszka3 = (AppUtils.soilCodeByIndex(soilAdapter.getPosition(soilButton3.getText().toString())));
    }

    /**
     * The soil adapter is rebuilt from the current dictionary arrays and rebound to the three
     * popups; the layer adapter is made and bound once. fillFromLevel calls this after the
     * selected-soil list grows. Listeners are set again here because the popups may hold stale
     * adapters otherwise.
     */
    private void setupAdapters() {
        // selectedNames is read at call time, so entries added by addToSelectedSoils show up after
        // a rebuild.
        soilAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, GeoDictionaries.selectedNames);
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
        // All three popups share one adapter, so a position means the same soil in every slot.
        soilPopup1.setAdapter(soilAdapter);
        soilPopup2.setAdapter(soilAdapter);
        soilPopup3.setAdapter(soilAdapter);
        soilPopup1.setOnItemClickListener((adapterView, view, i, l) -> selectSoil1(adapterView, view, i, l));
        soilPopup2.setOnItemClickListener((adapterView, view, i, l) -> selectSoil2(adapterView, view, i, l));
        soilPopup3.setOnItemClickListener((adapterView, view, i, l) -> selectSoil3(adapterView, view, i, l));
    }

    /**
     * Both buttons close the dialog; only save writes to the level first.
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
        // The popups are separate windows anchored to the buttons, so each one still open is
        // closed here along with the dialog.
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
        // Android requires window features to be requested before setContentView, which would
        // otherwise throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rock_mixture_layout);

        // With a 1080 by 1920 display this gives a dialog 1026 pixels wide and 768 high.
        int width = (int)(activity.getResources().getDisplayMetrics().widthPixels*0.95);
        int height = (int)(activity.getResources().getDisplayMetrics().heightPixels*0.4);

        layerSpinner1 = findViewById(R.id.przewarstwienie1_spinner);
        soilButton1 = findViewById(R.id.soil1_spinner);
        // Popups are created with the activity as context, and need the soil buttons found first
        // to serve as anchors.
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

        // Must come after the spinners and popups above are assigned, since setupAdapters binds
        // adapters to all six.
        setupAdapters();

        soilButton1.setOnClickListener((view)-> showSoilPopup1(view));
        soilButton2.setOnClickListener((view)-> showSoilPopup2(view));
        soilButton3.setOnClickListener((view)-> showSoilPopup3(view));


        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // copyFrom keeps the window's other attributes, and only width and height are replaced.
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = width;
        layoutParams.height = height;

        getWindow().setAttributes(layoutParams);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Runs on every show, so widgets reload from the level and any unsaved picks from an earlier
     * showing are dropped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        fillFromLevel();
    }
}
