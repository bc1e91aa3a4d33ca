/*
 * Runs the form for adding or editing one layer of the quabebex held by the host QuabebexActivity.
 * onCreateView binds the views, builds one ListPopupWindow and adapter per choice list, and
 * creates a fresh working QuabebexLayer. It then either fills the form from a bundle's "layer"
 * (which switches to edit mode at the bundled position) or resets every choice button to its first
 * entry. The text on the choice buttons is the form state: readLayerFromForm maps each text back
 * through its adapter position to a short code. The notes, Id, Il and mixture dialogs write
 * straight into the working layer, and saveLayer reads, validates and hands the result to
 * saveListener.
 */
package com.pr.itsolutions.geoaid.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.dialog.QuabebexSoilMixtureDialog;
import app.geo.dictionary.GeoDictionaries;
import navigation.BoreholeNavigator;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.CameraActivity;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.QuabebexLayer;

public class NewLayer extends Fragment {
    @BindView(R.id.stropEdit)
    AppCompatEditText stropEdit;
    @BindView(R.id.kolorEdit)
    AppCompatAutoCompleteTextView kolorEdit;
    @BindView(R.id.isoDescriptionEdit)
    AppCompatEditText isoDescriptionEdit;
    @BindView(R.id.iso_description_layout)
    LinearLayout isoDescriptionLayout;
    @BindView(R.id.opis_iso_id)
    ImageView opisIsoImage;
    @BindView(R.id.zageszczenieButton)
    Button zageszczenieBtn;
    @BindView(R.id.id)
    ImageView idImage;
    @BindView(R.id.il)
    ImageView ilImage;
    @BindView(R.id.soilSpinnerButton)
    Button soilSpinnerBtn;
    @BindView(R.id.wilgotnoscSpinnerButton)
    Button wilgotnoscSpinnerBtn;
    @BindView(R.id.plastycznoscButton)
    Button plastycznoscBtn;
    @BindView(R.id.genezaButton)
    Button genezaBtn;
    @BindView(R.id.stratygrafiaButton)
    Button stratygrafiaBtn;
    @BindView(R.id.wysokoscImg)
    ImageView wysokoscImg;
    @BindView(R.id.kolorImg)
    ImageView kolorImg;
    @BindView(R.id.wilgotnoscImg)
    ImageView wilgotnoscImg;
    @BindView(R.id.stratygrafiaImg)
    ImageView stratygrafiaImg;
    @BindView(R.id.plastycznosc)
    ImageView plastycznosc;
    @BindView(R.id.genezaImg)
    ImageView genezaImg;
    @BindView(R.id.zagnejdzenieImg)
    ImageView zageszczenieImg;
    @BindView(R.id.soilImg)
    ImageView soilImg;
    @BindView(R.id.opis_btn)
    ImageView addNote;
    @BindView(R.id.soil_button_layout)
    LinearLayout soilButtonLayout;
    @BindView(R.id.id_layout)
    LinearLayout idLayout;
    @BindView(R.id.il_layout)
    LinearLayout ilLayout;
    @BindView(R.id.add_soil_btn)
    ImageButton addSoilButton;
    @BindView(R.id.add_photo_btn)
    ImageView addPhotos;
    /**
     * Each popup is anchored to one choice button and created in setupPopups, which must run
     * before any show or dismiss call.
     */
    ListPopupWindow soilPopup;
    ListPopupWindow moisturePopup;
    ListPopupWindow compactionPopup;
    ListPopupWindow plasticityPopup;
    ListPopupWindow genesisPopup;
    ListPopupWindow stratigraphyPopup;
    /**
     * These stay null until setupPopups. In detailed mode they hold short codes and otherwise full
     * names, but both readLayerFromForm and fillForm treat an item's position as an index into the
     * matching Short array.
     */
    ArrayAdapter<String> soilAdapter = null;
    ArrayAdapter<String> moistureAdapter = null;
    ArrayAdapter<String> plasticityAdapter = null;
    ArrayAdapter<String> compactionAdapter = null;
    ArrayAdapter<String> stratigraphyAdapter = null;
    ArrayAdapter<String> genesisAdapter = null;
    private Toolbar toolbar;
    ImageView jumpToLayersView;
    /**
     * The working layer is replaced on every onCreateView. Dialogs edit it in place, and
     * readLayerFromForm overwrites only its form-backed fields and returns this same object.
     */
    private QuabebexLayer layer;
    /**
     * restoreState assigns this from the host activity. saveLayer and dismissPopups call
     * onStepChanged on it, so it must be set before either runs.
     */
    public BoreholeNavigator saveListener;
    private UserSession userSession;
    /**
     * A value of -1 means a new layer is being added; any other value is the index in the
     * quabebex's layers being edited. onCreateView sets it from the bundle position.
     */
    private int editedLayerIndex = -1;

    /**
     * This only warns on focus loss and never blocks input. Empty or non-numeric text keeps 0.0,
     * which is never above a non-negative glebokoscProfilu. For example, with glebokoscProfilu 5,
     * typing 6.5 shows the warning.
     */
    private void onStropFocusChanged(View v, boolean hasFocus) {
        if(!hasFocus) {
            double strop = 0.0;
            try {
                strop = Double.valueOf(stropEdit.getText().toString());
            } catch(NumberFormatException e) {
                // not a number: compare with 0.0
            }

            // The cast requires the host activity to be a QuabebexActivity; so do validateLayer,
            // addPhotos and restoreState.
            if(strop > ((QuabebexActivity) getActivity()).getQuabebex().glebokoscProfilu) {
                AppUtils.showWarningToast("Strop poniżej głebokości profilu. Zmień głębokość przed dodaniem warstwy.");
            }
        }
    }

    private static void cancelDialog(AlertDialog alertDialog, View view) {
        alertDialog.cancel();
    }

    /**
     * The sanitized note goes into the working layer only. It reaches the quabebex when saveLayer
     * later hands this same object to the listener.
     */
    private void saveNotes(EditText notesText, AlertDialog alertDialog, View view) {
        layer.notatka = AppUtils.replaceInvalidChars(notesText.getText().toString());
        alertDialog.cancel();
    }

    /**
     * Besides showing the name, a soil choice calls applySoilType, which enables or disables the
     * compaction and plasticity controls for that soil's type.
     */
    private void onSoilSelected(AdapterView<?> parent, View view, int position, long id) {
        soilSpinnerBtn.setText(soilAdapter.getItem(position));
        applySoilType(position);
        soilPopup.dismiss();
    }

    private void onCompactionSelected(AdapterView<?> parent, View view, int position, long id) {
        zageszczenieBtn.setText(compactionAdapter.getItem(position));
        compactionPopup.dismiss();
    }

    private void onMoistureSelected(AdapterView<?> parent, View view, int position, long id) {
        wilgotnoscSpinnerBtn.setText(moistureAdapter.getItem(position));
        moisturePopup.dismiss();
    }

    private void onPlasticitySelected(AdapterView<?> parent, View view, int position, long id) {
        plastycznoscBtn.setText(plasticityAdapter.getItem(position));
        plasticityPopup.dismiss();
    }

    private void onStratigraphySelected(AdapterView<?> parent, View view, int position, long id) {
        stratygrafiaBtn.setText(stratigraphyAdapter.getItem(position));
        stratigraphyPopup.dismiss();
    }

    private void onGenesisSelected(AdapterView<?> parent, View view, int position, long id) {
        genezaBtn.setText(genesisAdapter.getItem(position));
        genesisPopup.dismiss();
    }

    /**
     * The bundle may carry "layer" and positionKey; a layer in the bundle opens the form in edit
     * mode.
     */
    public static NewLayer newInstance(Bundle bundle) {
        NewLayer fr = new NewLayer();
        fr.setArguments(bundle);
        return fr;
    }

    /**
     * Parsing strop throws NumberFormatException on empty or non-numeric text, and every caller
     * catches it. Each button text is looked up in its adapter to get a position, and that
     * position indexes the Short array. For example, if the compaction button shows the adapter's
     * item 2, zageszczenie becomes densityShort[2] in either display mode.
     */
    private final QuabebexLayer readLayerFromForm() {
        layer.strop = Double.parseDouble(stropEdit.getText().toString());
        // The soil code comes from AppUtils.codeAt with the position of the button text in
        // soilAdapter, not from a Short array.
        layer.grunt = AppUtils.codeAt(soilAdapter.getPosition(soilSpinnerBtn.getText().toString()));
        layer.zageszczenie = GeoDictionaries.densityShort[compactionAdapter.getPosition(zageszczenieBtn.getText().toString())];
        layer.wilgotnosc = GeoDictionaries.moistureShort[moistureAdapter.getPosition(wilgotnoscSpinnerBtn.getText().toString())];
        layer.kolor = kolorEdit.getText().toString();
        layer.opisIso = isoDescriptionEdit.getText().toString();
        layer.plastycznosc = GeoDictionaries.plasticityShort[plasticityAdapter.getPosition(plastycznoscBtn.getText().toString())];
        layer.warstwaGeotechniczna = GeoDictionaries.originShort[genesisAdapter.getPosition(genezaBtn.getText().toString())];
        layer.stratygrafia = GeoDictionaries.stratigraphyShort[stratigraphyAdapter.getPosition(stratygrafiaBtn.getText().toString())];

        return layer;
    }

    /**
     * The color list only offers suggestions for the auto-complete field. Any typed text is kept
     * as kolor.
     */
    private void setupColorAdapter() {
        ArrayAdapter<CharSequence> colorAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.colors_array, R.layout.spinner_dropdown_item);
        kolorEdit.setAdapter(colorAdapter);
    }

    /**
     * This reads userSession, which onCreate creates, and the views bound in onCreateView, so it
     * must run after both.
     */
    private void setupPopups() {
        soilPopup = new ListPopupWindow(getActivity());
        soilPopup.setAnchorView(soilSpinnerBtn);
        moisturePopup = new ListPopupWindow(getActivity());
        moisturePopup.setAnchorView(wilgotnoscSpinnerBtn);
        compactionPopup = new ListPopupWindow(getActivity());
        compactionPopup.setAnchorView(zageszczenieBtn);
        plasticityPopup = new ListPopupWindow(getActivity());
        plasticityPopup.setAnchorView(plastycznoscBtn);
        genesisPopup = new ListPopupWindow(getActivity());
        genesisPopup.setAnchorView(genezaBtn);
        stratigraphyPopup = new ListPopupWindow(getActivity());
        stratigraphyPopup.setAnchorView(stratygrafiaBtn);

        // The soil list is the same in both modes. Only the five lists below depend on detailed
        // mode.
        soilAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, GeoDictionaries.entryNames);
        soilAdapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);
        soilPopup.setAdapter(soilAdapter);
        soilPopup.setOnItemClickListener((parent, view, position, id) -> {this.onSoilSelected(parent, view, position, id);});

        // In detailed mode the buttons show short codes, and otherwise full names. Saving maps
        // through the Short arrays in both cases, so the two arrays of each pair must list entries
        // in the same order.
        if(userSession.isDetailedMode()) {
            compactionAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, GeoDictionaries.densityShort);
            moistureAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, GeoDictionaries.moistureShort);
            plasticityAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, GeoDictionaries.plasticityShort);
            stratigraphyAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, GeoDictionaries.stratigraphyShort);
            genesisAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, GeoDictionaries.originShort);
        } else {
            compactionAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, GeoDictionaries.densityFull);
            moistureAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, GeoDictionaries.moistureFull);
            plasticityAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, GeoDictionaries.plasticityFull);
            stratigraphyAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, GeoDictionaries.stratigraphy);
            genesisAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, GeoDictionaries.originFull);
        }

        compactionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        compactionPopup.setAdapter(compactionAdapter);
        compactionPopup.setOnItemClickListener((parent, view, position, id) -> {this.onCompactionSelected(parent, view, position, id);});

        moistureAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        moisturePopup.setAdapter(moistureAdapter);
        moisturePopup.setOnItemClickListener((parent, view, position, id) -> {this.onMoistureSelected(parent, view, position, id);});

        plasticityAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        plasticityPopup.setAdapter(plasticityAdapter);
        plasticityPopup.setOnItemClickListener((parent, view, position, id) -> {this.onPlasticitySelected(parent, view, position, id);});

        stratigraphyAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        stratigraphyPopup.setAdapter(stratigraphyAdapter);
        stratigraphyPopup.setOnItemClickListener((parent, view, position, id) -> {this.onStratigraphySelected(parent, view, position, id);});

        genesisAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        genesisPopup.setAdapter(genesisAdapter);
        genesisPopup.setOnItemClickListener((parent, view, position, id) -> {this.onGenesisSelected(parent, view, position, id);});
    }

    /**
     * The toolbar jump icon does not navigate by itself. It runs the full save, so a layer that
     * fails validation keeps the form open.
     */
    private void onJumpClick(View view) {
        saveLayer();
    }

    /**
     * Checks the layer against the quabebex before it is handed to the navigator. An index of -1
     * means a new layer; any other value is the position being edited. Each rejection shows its
     * own error toast and returns false; only a layer that passes reaches the soil checks.
     */
    private boolean validateLayer(QuabebexLayer layer, int editedLayerIndex) {
        String message = null;
        // For editing, the position is compared with its neighbours in this quabebex's layers
        // list, read afresh on each call.
        Quabebex currentQuabebex = ((QuabebexActivity)getActivity()).getQuabebex();

        // Rules for a new layer, for example on a 10 m quabebex whose layers have tops 0 and 2.5.
        // A depth of 0 blocks adding at all. The first layer must start at 0. A top of 2.5 is
        // rejected as a duplicate, a top of 10 or more is rejected as too deep, and 4 is accepted.
        if(editedLayerIndex == -1) { // trying to add a new one
            if(currentQuabebex.glebokoscProfilu == 0) {
                message = "Głebokość odwiertu nie moze wynosić 0";
                AppUtils.showErrorToast(message);
                return false;
            }

            if(currentQuabebex.layers.isEmpty() && Double.compare(layer.strop, 0.0) != 0) {
                message = "Strop pierwszej warstwy powinien wynosić 0";
                AppUtils.showErrorToast(message);
                return false;
            }

            // does it exist as a top at another layer?
            if(!currentQuabebex.layers.isEmpty()) {
                for(QuabebexLayer quabebexLayer: currentQuabebex.layers) {
                    if(Double.compare(layer.strop, quabebexLayer.strop) == 0) {
                        message = "Wydzielenie od zadanym stropie " + layer.strop + " już istnieje";
                        AppUtils.showErrorToast(message);
                        return false;
                    }
                }
            }

            if(layer.strop >= currentQuabebex.glebokoscProfilu) {
                message = "Dodawana warstwa ma strop poniżej całkowitej głębokości odwiertu";
                AppUtils.showErrorToast(message);
                return false;
            }
        }

        // The new-layer checks above have already passed here. The edit branches below skip them,
        // including the check that glebokoscProfilu is not 0.
        if(editedLayerIndex == -1) {
            return validateSoil(layer);
        } else if(editedLayerIndex == 0) { // editing the topmost layer
            if (layer.strop != 0) {
                message = "Strop pierwszej warstwy powinien wynosić 0";
                AppUtils.showErrorToast(message);
                return false;
            } else {
                return this.validateSoil(layer);
            }
        } else if(layer.strop <= currentQuabebex.layers.get(editedLayerIndex - 1).strop) {
            message = "Strop modyfikowanej warstwy musi być poniżej warstwy poprzedniej";
        } else if(editedLayerIndex < currentQuabebex.layers.size()-1 && layer.strop >= currentQuabebex.layers.get(editedLayerIndex + 1).strop) {
            message = "Strop modyfikowanej warstwy musi być powyżej następnej warstwy";
        } else if(layer.strop >= currentQuabebex.glebokoscProfilu) {
            message = "Strop warstwy musi być powyżej całkowitej głebokości odwiertu[" + currentQuabebex.glebokoscProfilu +"]";
        } else {
            return this.validateSoil(layer);
        }

        // Every edit branch that set a message ends here with the toast and false.
        AppUtils.showErrorToast(message);
        return false;
    }

    /**
     * An EM_DASH soil means none was chosen. Soils whose type is neither "sp" nor "nsp" pass
     * without further checks. For "sp" and "nsp" soils, kolor must be non-blank, plasticity may be
     * set only for "sp", compaction only for "nsp", and "sp" also needs plasticity. Both types
     * need moisture. Compaction itself is never required, so an "nsp" soil with compaction left at
     * EM_DASH still passes.
     */
    private boolean validateSoil(QuabebexLayer layer) {
        String message = null;

        if(layer.grunt.equals(AppUtils.EM_DASH)) {
            message = "Nie wybrano gruntu";
        } else if(!(GeoDictionaries.typeByShortName.get(layer.grunt).equals("sp") || GeoDictionaries.typeByShortName.get(layer.grunt).equals("nsp"))) {
            // other soil types need no further validation
            return true;
        } else if(layer.kolor.trim().isEmpty()) {
            message = "Nie podano barwy gruntu";
        } else if(!layer.plastycznosc.equals(AppUtils.EM_DASH) && !GeoDictionaries.typeByShortName.get(layer.grunt).equals("sp")) {
            message = "Wybrany grunt nie jest spoisty";
        } else if(!layer.zageszczenie.equals(AppUtils.EM_DASH) && !GeoDictionaries.typeByShortName.get(layer.grunt).equals("nsp")) {
            message = "Wybrany grunt jest spoisty";
        } else if(layer.plastycznosc.equals(AppUtils.EM_DASH) && GeoDictionaries.typeByShortName.get(layer.grunt).equals("sp")) {
            message = "Nie podano stopnia plastyczności";
        } else if(layer.wilgotnosc.equals(AppUtils.EM_DASH)){
            message = "Nie wybrano stopnia wilgotności";
        } else {
            return true;
        }
        AppUtils.showErrorToast(message);
        return false;
    }

    /**
     * The width is set from the current display metrics on each show, so the popup spans the
     * screen width even after a configuration change. The other show methods below do the same.
     */
    private void showSoilPopup(View v) {
        int width = this.getResources().getDisplayMetrics().widthPixels;
        soilPopup.setWidth(width);

        soilPopup.show();
    }

    /**
     * The dialog is sized to 90% of the screen width and 50% of its height; on a 1080 by 1920
     * pixel screen that is 972 by 960. Both buttons close it, and only save writes the note into
     * the working layer.
     */
    private void showNotesDialog(LayoutInflater inflater, View view) {
        final int width = (int)(this.getResources().getDisplayMetrics().widthPixels * 0.9);
        final int height = (int)(this.getResources().getDisplayMetrics().heightPixels * 0.5);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());

        View dialogLayout = inflater.inflate(R.layout.add_notes_layer, null);
        Button cancelBtn = dialogLayout.findViewById(R.id.close_btn);
        Button saveBtn = dialogLayout.findViewById(R.id.save_btn);
        EditText notesET = dialogLayout.findViewById(R.id.notes_layer);
        notesET.setText(layer.notatka);
        dialogLayout.setMinimumHeight(height);
        dialogLayout.setMinimumWidth(width);
        alertDialog.setView(dialogLayout);

        final AlertDialog dialog = alertDialog.create();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The window's own attributes are copied first, so only width and height differ from the
        // dialog defaults.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = height;
        dialog.getWindow().setAttributes(lp);


        dialog.show();

        // The listeners are attached after show. They capture the created dialog so each button
        // can close it.
        cancelBtn.setOnClickListener(v -> cancelDialog(dialog, v));
        saveBtn.setOnClickListener(v -> saveNotes(notesET, dialog, v));
    }

    private static void dismissAlert(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
    }

    /**
     * Id and Il are exclusive: an Il value of 0 or more blocks saving Id, and saveIlInfo enforces
     * the reverse. A blank field stores DOUBLE_DEFAULT and still saves the CaCO3 choice. A
     * non-numeric value shows a toast and leaves both the dialog and the layer unchanged.
     */
    private void saveIdInfo(EditText zageszczenieET, Spinner caco3Spinner, AlertDialog alertDialog, View view){
        if(layer.stPlast >= 0) {
            AppUtils.showErrorToast("Wybrano już stopień plastyczności");
            return;
        }

        Double stZagInput = QuabebexLayer.DOUBLE_DEFAULT;
        String zagString = zageszczenieET.getText().toString();

        try {
            if (!zagString.trim().isEmpty()) {
                stZagInput = Double.valueOf(zagString);
                // The compaction code is derived from Id only while the compaction button still
                // shows the adapter's first item, so a compaction the user already chose is never
                // overwritten. The densityShort index picks the adapter item, following the same
                // position alignment as readLayerFromForm.
                if (zageszczenieBtn.getText().toString().equals(compactionAdapter.getItem(0))) {
                    String newCompaction = AppUtils.consistencyCode(stZagInput);
                    int index = AppUtils.indexOf(GeoDictionaries.densityShort, newCompaction);
                    if (!newCompaction.equals(AppUtils.EM_DASH) && index != -1) {
                        zageszczenieBtn.setText(compactionAdapter.getItem(index));
                    }
                }
            }
        } catch(NumberFormatException e) {
            AppUtils.showErrorToast("Niepoprawna wartość Id");
            return;
        }

        layer.stZag = stZagInput;
        layer.CaCO3 = caco3Spinner.getSelectedItem().toString();
        alertDialog.dismiss();
    }

    /**
     * Shows the Id dialog at 90% of the screen width and 22% of its height. It is prefilled with
     * stZag when that is 0 or more, and with the CaCO3 choice when it differs from the first
     * carbonate option.
     */
    private void showIdDialog(LayoutInflater inflater, View view) {
        final int width = (int)(this.getResources().getDisplayMetrics().widthPixels * 0.9);
        final int height = (int)(this.getResources().getDisplayMetrics().heightPixels * 0.22);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());

        View dialogLayout = inflater.inflate(R.layout.edit_layer_id_alert, null);
        Button cancelBtn = dialogLayout.findViewById(R.id.cancel_id);
        Button saveBtn = dialogLayout.findViewById(R.id.save_id_info);

        String[] options = GeoDictionaries.carbonateContent;

        ArrayAdapter adapter = new ArrayAdapter<String>(AppController.appContext, R.layout.spinner_element_layout, options);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        Spinner caco3Spinner = dialogLayout.findViewById(R.id.caco3_id);
        caco3Spinner.setAdapter(adapter);

        EditText zageszczenieET = dialogLayout.findViewById(R.id.stopien_zageszczenia_et);
        if(layer.stZag >= 0) {
            zageszczenieET.setText(layer.stZag.toString());
        }

        // The spinner starts at the first option, so a selection is only set when the stored CaCO3
        // differs from it.
        if(layer.CaCO3.compareTo(options[0]) != 0) {
            int caco3Index = AppUtils.indexOf(options, layer.CaCO3);
            caco3Spinner.setSelection(caco3Index);
        }

        dialogLayout.setMinimumHeight(height);
        dialogLayout.setMinimumWidth(width);
        alertDialog.setView(dialogLayout);

        final AlertDialog dialog = alertDialog.create();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = height;
        dialog.getWindow().setAttributes(lp);

        dialog.show();
        cancelBtn.setOnClickListener(v -> dismissAlert(dialog, v));
        saveBtn.setOnClickListener(v -> saveIdInfo(zageszczenieET, caco3Spinner, dialog, v));
    }

    private static void cancelIlDialog(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
    }

    /**
     * Mirrors saveIdInfo. A stZag of 0 or more blocks saving Il, and a blank Il stores
     * DOUBLE_DEFAULT. waleczkowanie is kept as free text and never parsed, so only the Il field
     * can raise NumberFormatException.
     */
    private void saveIlInfo(EditText stopienPlastyczno, EditText waleczkowanieET, Spinner caco3Spinner, AlertDialog alertDialog, View view){
        if(layer.stZag >= 0) {
            AppUtils.showErrorToast("Wybrano już stopień zagęszczenia");
            return;
        }

        Double plastycznosc = QuabebexLayer.DOUBLE_DEFAULT;
        String plastString = stopienPlastyczno.getText().toString();
        String waleczkowanie = waleczkowanieET.getText().toString();

        try {
            if (!plastString.trim().isEmpty()) {
                plastycznosc = Double.valueOf(plastString);
                // As with compaction, plasticity is derived from Il only while the plasticity
                // button still shows the first adapter item.
                if (plastycznoscBtn.getText().toString().equals(plasticityAdapter.getItem(0))) {
                    String newPlasticiy = AppUtils.plasticityCode(plastycznosc);
                    int index = AppUtils.indexOf(GeoDictionaries.plasticityShort, newPlasticiy);
                    if (!newPlasticiy.equals(AppUtils.EM_DASH) && index != -1) {
                        plastycznoscBtn.setText(plasticityAdapter.getItem(index));
                    }
                }
            }

            // Whitespace-only input is stored as an empty string. That matches the isEmpty check
            // showIlDialog uses for prefilling.
            if(waleczkowanie.trim().isEmpty()) {
                waleczkowanie = "";
            }
        } catch(NumberFormatException e) {
            AppUtils.showErrorToast("Niepoprawna wartość Il lub ilości wałeczkowań");
            return;
        }

        layer.stPlast = plastycznosc;
        layer.waleczkowania = waleczkowanie;
        layer.CaCO3 = caco3Spinner.getSelectedItem().toString();
        alertDialog.dismiss();
    }

    /**
     * Shows the Il dialog at 90% of the screen width and 27% of its height. It is prefilled from
     * stPlast, waleczkowania and CaCO3 under the same rules as showIdDialog.
     */
    private void showIlDialog(LayoutInflater inflater, View view) {
        final int width = (int)(this.getResources().getDisplayMetrics().widthPixels * 0.9);
        final int height = (int)(this.getResources().getDisplayMetrics().heightPixels * 0.27);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());

        View dialogLayout = inflater.inflate(R.layout.edit_layer_il_alert, null);
        Button cancelBtn = dialogLayout.findViewById(R.id.cancel_il);
        Button saveBtn = dialogLayout.findViewById(R.id.save_il_info);

        EditText stopienPlastycznosci = dialogLayout.findViewById(R.id.stopien_plastycznosci_et);
        EditText waleczkowanieET = dialogLayout.findViewById(R.id.waleczkowanie_et);
        Spinner caco3Spinner = dialogLayout.findViewById(R.id.caco3_il);

        String[] options = GeoDictionaries.carbonateContent;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout, options);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        caco3Spinner.setAdapter(adapter);

        if(layer.stPlast >= 0) {
            stopienPlastycznosci.setText(layer.stPlast.toString());
        }

        if(!layer.waleczkowania.isEmpty()) {
            waleczkowanieET.setText(layer.waleczkowania);
        }

        if(layer.CaCO3.compareTo(adapter.getItem(0)) != 0) {
            int caco3Index = AppUtils.indexOf(options, layer.CaCO3);
            caco3Spinner.setSelection(caco3Index);
        }

        dialogLayout.setMinimumHeight(height);
        dialogLayout.setMinimumWidth(width);
        alertDialog.setView(dialogLayout);

        final AlertDialog dialog = alertDialog.create();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = height;
        dialog.getWindow().setAttributes(lp);

        dialog.show();
        cancelBtn.setOnClickListener(v -> cancelIlDialog(dialog, v));
        saveBtn.setOnClickListener(v -> saveIlInfo(stopienPlastycznosci, waleczkowanieET, caco3Spinner, dialog, v));
    }

    /**
     * Photos need a parseable strop, a soil other than the first short name, and a non-empty
     * photosPath on the working layer. If any is missing, a warning toast is shown and
     * CameraActivity is not started.
     */
    private void addPhotos(View view) {
        try {
            Double strop = Double.parseDouble(stropEdit.getText().toString());
            String soil = AppUtils.codeAt(soilAdapter.getPosition(soilSpinnerBtn.getText().toString()));
            if(strop == null || soil == null || soil.equals(GeoDictionaries.gruntShortNames[0])) {
                AppUtils.showWarningToast("Przed dodaniem zdjęć należy podać wysokość stropu i nazwę gruntu.");
                return;
            }

            String photosPath = layer.photosPath;
            if(photosPath == null || photosPath.isEmpty()) {
                AppUtils.showWarningToast("Nie można dodawać zdjęć do projektów utworzonych na poprzednich wersjach aplikacji");
                return;
            }

            QuabebexActivity activity = (QuabebexActivity)this.getActivity();
            Intent intent = new Intent(activity, CameraActivity.class);
            // CameraActivity receives the project name, quabebex name and project id. It also gets
            // a level name built by CameraActivity.sanitizeFileName from strop and the soil code,
            // plus photosPath, under the GeoDictionaries keys.
            intent.putExtra(GeoDictionaries.projectNameKey, activity.getQuabebex().projectName);
            intent.putExtra(GeoDictionaries.quabebexNameKey, activity.getQuabebex().name);
            intent.putExtra(GeoDictionaries.projectIdKey, activity.getQuabebex().project_id);
            intent.putExtra(GeoDictionaries.coreLevelKey, CameraActivity.sanitizeFileName(strop, soil));
            intent.putExtra(GeoDictionaries.levelPhotosHashKey, layer.photosPath);

            startActivity(intent);
        } catch (NumberFormatException e) {
            AppUtils.showWarningToast("Przed dodaniem zdjęć należy podać poprawną wysokość stropu.");
        }

    }


    private void showMoisturePopup(View v) {
        int width = this.getResources().getDisplayMetrics().widthPixels;
        moisturePopup.setWidth(width);
        moisturePopup.show();
    }

    private void showCompactionPopup(View v) {
        int width = this.getResources().getDisplayMetrics().widthPixels;
        compactionPopup.setWidth(width);
        compactionPopup.show();
    }

    private void showPlasticityPopup(View v) {
        int width = this.getResources().getDisplayMetrics().widthPixels;
        plasticityPopup.setWidth(width);

        plasticityPopup.show();
    }

    private void showGenesisPopup(View v) {
        int width = this.getResources().getDisplayMetrics().widthPixels;
        genesisPopup.setWidth(width);

        genesisPopup.show();
    }

    private void showStratigraphyPopup(View v) {
        int width = this.getResources().getDisplayMetrics().widthPixels;
        stratigraphyPopup.setWidth(width);

        stratigraphyPopup.show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The position is written only in edit mode. restoreState reads it with a default of -1, so a
     * new layer is restored as new.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        if(editedLayerIndex != -1) {
            outBundle.putInt(GeoDictionaries.positionKey, editedLayerIndex);
        }

        // The unvalidated form contents are saved, so a half-filled layer survives recreation.
        // An empty or non-numeric top cannot be read, so then only the position is kept.
        try {
            outBundle.putParcelable("layer", readLayerFromForm());
        } catch(NumberFormatException e) {
            // empty top field
        }

        super.onSaveInstanceState(outBundle);
    }

    /**
     * Only popups that are showing are dismissed. The listener then gets an empty bundle with no
     * "layer" or position entry.
     */
    public void dismissPopups() {
        if(soilPopup.isShowing()) {
            soilPopup.dismiss();
        }

        if(moisturePopup.isShowing()) {
            moisturePopup.dismiss();
        }

        if(compactionPopup.isShowing()) {
            compactionPopup.dismiss();
        }

        if(plasticityPopup.isShowing()) {
            plasticityPopup.dismiss();
        }

        if(stratigraphyPopup.isShowing()) {
            stratigraphyPopup.dismiss();
        }

        if(genesisPopup.isShowing()) {
            genesisPopup.dismiss();
        }

        saveListener.onStepChanged(new Bundle());
    }

    /**
     * Builds the bundle used to fill the form: the saved layer with its position,
     * or the fragment arguments when no layer was saved.
     */
    Bundle restoreState(Bundle bundle) {
        // restoreState also sets saveListener from the host activity, which saveLayer and
        // dismissPopups depend on.
        saveListener = ((QuabebexActivity)getActivity()).getListener();
        // If no layer was saved because strop was not a number, the arguments are used instead,
        // and any saved position is not read.
        if(bundle.getParcelable("layer") != null) {
            int oldPos = bundle.getInt(GeoDictionaries.positionKey, -1);
            QuabebexLayer oldLayer = bundle.getParcelable("layer");
            if (oldLayer != null) {
                Bundle oldBundle = new Bundle();
                oldBundle.putParcelable("layer", oldLayer);
                oldBundle.putInt(GeoDictionaries.positionKey, oldPos);

                return oldBundle;
            }
        }

        return this.getArguments();
    }

    /**
     * The listener is notified only after a successful read and validation. On failure a toast
     * explains why and the form stays as it is. The bundle carries the working layer object
     * itself, with the position added only in edit mode.
     */
    public void saveLayer() {
        QuabebexLayer bh;

        try {
            bh = this.readLayerFromForm();
        } catch(NumberFormatException e) {
            AppUtils.showErrorToast("Wysokość stropu jest wymagana!");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("layer", bh);

        if(!this.validateLayer(bh, editedLayerIndex)) {
            return;
        }


        if(editedLayerIndex != -1) {
            bundle.putInt(GeoDictionaries.positionKey, editedLayerIndex);
        }

        saveListener.onStepChanged(bundle);
    }

    /**
     * Each button is set to its adapter's first item. saveIdInfo and saveIlInfo compare against
     * that item to decide whether to derive compaction or plasticity.
     */
    void resetSpinners() {
        soilSpinnerBtn.setText(soilAdapter.getItem(0));
        wilgotnoscSpinnerBtn.setText(moistureAdapter.getItem(0));
        zageszczenieBtn.setText(compactionAdapter.getItem(0));
        plastycznoscBtn.setText(plasticityAdapter.getItem(0));
        stratygrafiaBtn.setText(stratigraphyAdapter.getItem(0));
        genezaBtn.setText(genesisAdapter.getItem(0));
    }

    @OnClick(R.id.add_soil_btn)
    public void addMixtureButton() {
        // The mixture dialog is given the working layer object itself.
        QuabebexSoilMixtureDialog dialog = new QuabebexSoilMixtureDialog(this.getActivity(), this.getActivity(), layer);
        dialog.show();
    }

    /**
     * The position is turned into a short code with AppUtils.codeAt, then into a type. For "sp",
     * compaction is reset and disabled, the Id icon is disabled, and stZag is cleared. For "nsp",
     * plasticity is reset and disabled, the Il icon is disabled, and stPlast and waleczkowania are
     * cleared. Any other known type enables everything without clearing values. An unknown code
     * (null type) changes nothing. For example, switching from an "sp" soil to an "nsp" one clears
     * stPlast, so saveIdInfo's exclusivity check no longer blocks Id.
     */
    void applySoilType(final int position) {
        String shortName = AppUtils.codeAt(position);
        String type = GeoDictionaries.typeByShortName.get(shortName);

        if(type != null) {
            if (type.equals("sp")) { // cohesive soil
                zageszczenieBtn.setText(compactionAdapter.getItem(0));
                zageszczenieBtn.setTextColor(getActivity().getColor(R.color.abort));
                zageszczenieBtn.setEnabled(false);
                idImage.setEnabled(false);
                ilImage.setEnabled(true);
                plastycznoscBtn.setEnabled(true);
                plastycznoscBtn.setTextColor(getActivity().getColor(R.color.secondary_text));
                layer.stZag = QuabebexLayer.DOUBLE_DEFAULT;
            } else if (type.equals("nsp")) { // non-cohesive soil
                plastycznoscBtn.setText(plasticityAdapter.getItem(0));
                plastycznoscBtn.setTextColor(getActivity().getColor(R.color.abort));
                plastycznoscBtn.setEnabled(false);
                ilImage.setEnabled(false);
                idImage.setEnabled(true);
                zageszczenieBtn.setEnabled(true);
                zageszczenieBtn.setTextColor(getActivity().getColor(R.color.secondary_text));
                layer.stPlast = QuabebexLayer.DOUBLE_DEFAULT;
                layer.waleczkowania = "";
            } else {
                idImage.setEnabled(true);
                zageszczenieBtn.setEnabled(true);
                zageszczenieBtn.setTextColor(getActivity().getColor(R.color.secondary_text));
                ilImage.setEnabled(true);
                plastycznoscBtn.setEnabled(true);
                plastycznoscBtn.setTextColor(getActivity().getColor(R.color.secondary_text));
            }
        }
    }

    /**
     * Requires the adapters from setupPopups. Form-backed fields go into the widgets. Every other
     * field is copied into the working layer, because readLayerFromForm never writes them and they
     * must survive to saveLayer. The note is taken only when non-empty, so an empty one keeps the
     * working layer's own value.
     */
    void fillForm(QuabebexLayer oldLayer) {
        if(!oldLayer.notatka.isEmpty()) {
            this.layer.notatka = oldLayer.notatka;
        }

        stropEdit.setText(String.valueOf(oldLayer.strop));
        kolorEdit.setText(oldLayer.kolor);
        isoDescriptionEdit.setText(oldLayer.opisIso);

        String compactString = oldLayer.zageszczenie;
        if(compactString != null) {
            int index = AppUtils.indexOf(GeoDictionaries.densityShort, compactString);
            // The stored short code's index in densityShort selects the adapter item, which relies
            // on the same position alignment used when saving.
            zageszczenieBtn.setText(compactionAdapter.getItem(index));
        } else {
            zageszczenieBtn.setText(compactionAdapter.getItem(0));
        }

        String plasticityString = oldLayer.plastycznosc;
        if(plasticityString != null) {
            int index = AppUtils.indexOf(GeoDictionaries.plasticityShort, plasticityString);
            plastycznoscBtn.setText(plasticityAdapter.getItem(index));
        } else {
            plastycznoscBtn.setText(plasticityAdapter.getItem(0));
        }

        String soilCode = oldLayer.grunt;
        if(soilCode != null) {
            // A code with no primary entry is added to the recent soils, and the soil adapter is
            // rebuilt from entryNames and attached to the popup. The code is then looked up again,
            // and the first entry is used if it is still not found.
            int entryIndex = AppUtils.findPrimaryIndex(soilCode);
            if(entryIndex == -1) { // recent soil
                AppUtils.addToRecentSoils(oldLayer.grunt);
                soilAdapter = new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, GeoDictionaries.entryNames);
                soilAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                soilPopup.setAdapter(soilAdapter);
                entryIndex = AppUtils.findPrimaryIndex(oldLayer.grunt);
                if(entryIndex < 0) {
                    entryIndex = 0;
                }
            }
            // applySoilType runs after the compaction and plasticity texts are set, so for "sp" or
            // "nsp" soils it resets the disabled one to its first item. It also clears stZag or
            // stPlast, which the copies at the end of this method restore from oldLayer.
            applySoilType(entryIndex);
            soilSpinnerBtn.setText(soilAdapter.getItem(entryIndex));
        } else {
            soilSpinnerBtn.setText(soilAdapter.getItem(0));
        }

        String typEnumValue = oldLayer.typPrzewarstwienia;
        String czynnikEnumValue = oldLayer.domieszka;
        // Each mixture pair is copied only when both its typ and domieszka are non-null. Otherwise
        // the working layer keeps its own values for that pair.
        if(typEnumValue != null && czynnikEnumValue != null) {
            this.layer.typPrzewarstwienia = typEnumValue;
            this.layer.domieszka = czynnikEnumValue;
        }

        typEnumValue = oldLayer.typPrzewarstwienia2;
        czynnikEnumValue = oldLayer.domieszka2;
        if(typEnumValue != null && czynnikEnumValue != null) {
            this.layer.typPrzewarstwienia2 = typEnumValue;
            this.layer.domieszka2 = czynnikEnumValue;
        }

        typEnumValue = oldLayer.typPrzewarstwienia3;
        czynnikEnumValue = oldLayer.domieszka3;
        if(typEnumValue != null && czynnikEnumValue != null) {
            this.layer.typPrzewarstwienia3 = typEnumValue;
            this.layer.domieszka3 = czynnikEnumValue;
        }

        String moistureString = oldLayer.wilgotnosc;
        if(moistureString != null) {
            int index = AppUtils.indexOf(GeoDictionaries.moistureShort, moistureString);
            wilgotnoscSpinnerBtn.setText(moistureAdapter.getItem(index));
        } else {
            wilgotnoscSpinnerBtn.setText(moistureAdapter.getItem(0));
        }

        String genesisString = oldLayer.warstwaGeotechniczna;
        if(genesisString != null) {
            int index = AppUtils.indexOf(GeoDictionaries.originShort, genesisString);
            genezaBtn.setText(genesisAdapter.getItem(index));
        } else {
            genezaBtn.setText(genesisAdapter.getItem(0));
        }

        String stratigraphyString = oldLayer.stratygrafia;
        // Stratigraphy is matched first against short codes and then against full names, with the
        // first item as the fallback. For example, a layer whose stratygrafia is stored as a full
        // name still finds its entry through the second lookup.
        int index = 0;
        if(stratigraphyString != null) {
            index = AppUtils.indexOf(GeoDictionaries.stratigraphyShort, stratigraphyString);
            if(index == -1) { // fall back to the full stratigraphy names
                index = AppUtils.indexOf(GeoDictionaries.stratigraphy, oldLayer.stratygrafia);
                if (index == -1) {
                    index = 0;
                }
            }
        }

        stratygrafiaBtn.setText(stratigraphyAdapter.getItem(index));

        this.layer.photosPath = oldLayer.photosPath;
        this.layer.proba = oldLayer.proba;
        this.layer.nr_proby = oldLayer.nr_proby;
        this.layer.typProby = oldLayer.typProby;
        this.layer.probaStrop = oldLayer.probaStrop;
        this.layer.probaSpag = oldLayer.probaSpag;
        this.layer.proba2 = oldLayer.proba2;
        this.layer.nr_proby2 = oldLayer.nr_proby2;
        this.layer.typProby2 = oldLayer.typProby2;
        this.layer.probaStrop2 = oldLayer.probaStrop2;
        this.layer.probaSpag2 = oldLayer.probaSpag2;
        this.layer.proba3 = oldLayer.proba3;
        this.layer.nr_proby3 = oldLayer.nr_proby3;
        this.layer.typProby3 = oldLayer.typProby3;
        this.layer.probaStrop3 = oldLayer.probaStrop3;
        this.layer.probaSpag3 = oldLayer.probaSpag3;
        this.layer.zwierciadloUstalone = oldLayer.zwierciadloUstalone;
        this.layer.zwierciadloNawiercone = oldLayer.zwierciadloNawiercone;
        this.layer.sacznie = oldLayer.sacznie;
        // These copies come after applySoilType, so the values it cleared are replaced by the
        // stored ones.
        this.layer.stZag = oldLayer.stZag;
        this.layer.stPlast = oldLayer.stPlast;
        this.layer.waleczkowania = oldLayer.waleczkowania;
        this.layer.CaCO3 = oldLayer.CaCO3;
    }

    /**
     * Scales the form to the laid-out height of the strop field. Text size is 55% of that height
     * and icon widths equal it; for example, a 100 pixel field gives 55 pixel text and 100 pixel
     * wide icons.
     */
    void setupResizeListener() {
        stropEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // run once, after the first layout pass
                stropEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The listener is already removed at this point, so the requestLayout calls below
                // cannot make it run again.
                int viewHeight = stropEdit.getHeight();
                int textSize = (int)(viewHeight * 0.55);
                stropEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                kolorEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                isoDescriptionEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                wysokoscImg.getLayoutParams().width = viewHeight;
                wysokoscImg.requestLayout();
                kolorImg.getLayoutParams().width = viewHeight;
                kolorImg.requestLayout();
                plastycznosc.getLayoutParams().width = viewHeight;
                plastycznosc.requestLayout();
                genezaImg.getLayoutParams().width = viewHeight;
                genezaImg.requestLayout();
                wilgotnoscImg.getLayoutParams().width = viewHeight;
                wilgotnoscImg.requestLayout();
                opisIsoImage.getLayoutParams().width = viewHeight;
                opisIsoImage.requestLayout();
                stratygrafiaImg.getLayoutParams().width = viewHeight;
                stratygrafiaImg.requestLayout();
                zageszczenieImg.getLayoutParams().width = viewHeight;
                zageszczenieImg.requestLayout();
                soilImg.getLayoutParams().width = viewHeight;
                soilImg.requestLayout();
                soilButtonLayout.getLayoutParams().width = viewHeight;
                soilButtonLayout.requestLayout();
                idLayout.getLayoutParams().width = viewHeight;
                idLayout.requestLayout();
                ilLayout.getLayoutParams().width = viewHeight;
                ilLayout.requestLayout();
            }
        });
    }

    /**
     * userSession is created here because setupPopups and onCreateView read it before any view
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables this fragment's options menu, which onCreateOptionsMenu fills from menu_layers.
        this.setHasOptionsMenu(true);
        userSession = new UserSession(getActivity().getApplicationContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_layers, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Saved state takes priority over the arguments. setupPopups must run before fillForm or
     * resetSpinners, since both read the adapters. The working layer and editedLayerIndex are
     * reset before filling, so a bundled layer is copied into a fresh object.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle;
        bundle = this.getArguments();

        if(savedInstanceState != null) {
            bundle = this.restoreState(savedInstanceState);
        }
        View view = inflater.inflate(R.layout.edit_layer_fragment, container, false);
        ButterKnife.bind(this, view);
        toolbar = view.findViewById(R.id.layer_toolbar);
        ((AppCompatActivity)this.getActivity()).setSupportActionBar(toolbar);
        jumpToLayersView = toolbar.findViewById(R.id.jumpToLayers);
        jumpToLayersView.setOnClickListener(v->onJumpClick(v));
        isoDescriptionLayout.setVisibility(userSession.isIsoEnabled() ? View.VISIBLE : View.GONE);

        this.setupPopups();
        this.setupColorAdapter();

        this.layer = new QuabebexLayer();
        this.editedLayerIndex = -1;

        this.setupResizeListener();

        if(bundle != null) {
            QuabebexLayer oldLayer = bundle.getParcelable("layer");
            // Bundle.getInt returns 0 when the key is absent, so a layer bundled without a
            // position is opened as editing index 0.
            int layerPosition = bundle.getInt(GeoDictionaries.positionKey);
            if(oldLayer != null) {
                fillForm(oldLayer);
                editedLayerIndex = layerPosition;
            // no saved layer: initialize the spinners with their defaults
            } else {
                resetSpinners();
            }
        } else {
            resetSpinners();
        }

        soilSpinnerBtn.setOnClickListener(v -> { this.showSoilPopup(v); });
        wilgotnoscSpinnerBtn.setOnClickListener(v -> { this.showMoisturePopup(v); });
        zageszczenieBtn.setOnClickListener(v -> { this.showCompactionPopup(v); });
        plastycznoscBtn.setOnClickListener(v -> { this.showPlasticityPopup(v); });
        genezaBtn.setOnClickListener(v -> { this.showGenesisPopup(v); });
        stratygrafiaBtn.setOnClickListener(v -> { this.showStratigraphyPopup(v); });
        stropEdit.setOnFocusChangeListener((view1, hasFocus) -> { this.onStropFocusChanged(view1, hasFocus); });


        // The fragment's inflater is captured so each dialog can inflate its layout when its icon
        // is tapped.
        addNote.setOnClickListener((view1) -> { this.showNotesDialog(inflater, view1);});
        idImage.setOnClickListener((view1) -> { this.showIdDialog(inflater, view1); });
        ilImage.setOnClickListener((view1) -> { this.showIlDialog(inflater, view1); });
        addPhotos.setOnClickListener((view1) -> { this.addPhotos(view1); });

        return view;
    }
}
