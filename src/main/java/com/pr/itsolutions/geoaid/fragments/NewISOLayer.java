/*
 * Shows a form for entering or editing one ISO soil layer of the borehole record held by the host
 * QuabebexActivity, and sends the result to a BoreholeNavigator. onCreateView binds the views,
 * builds the spinner and soil-popup adapters, starts a fresh currentLayer, and then either fills
 * the form from a layer in the arguments or restored state, or shows the first soil.
 * readLayerFromForm turns each spinner position back into an entry of a GeoDictionaries array, so
 * adapter contents and those arrays must stay position-aligned. saveLayer reads the form, checks
 * it against the profile depth and the neighbouring layers, and then calls onStepChanged with the
 * layer and, when editing, its position. cancel calls onStepChanged with an empty Bundle.
 */
package com.pr.itsolutions.geoaid.fragments;

import android.os.Bundle;
import android.util.Log;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.example.itsolutions.geotech.R;
import app.dialog.SoilMixtureDialog;
import app.geo.dictionary.GeoDictionaries;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.ISOQuabebexLayer;

import navigation.BoreholeNavigator;

public class NewISOLayer extends Fragment {

    /**
     * The layer the form works on. onCreateView replaces it with a new instance and fillForm with
     * a copy of the layer given. readLayerFromForm writes every field into it and returns this
     * same object. The notes dialog sets notatka on it, and it is passed to SoilMixtureDialog.
     */
    private ISOQuabebexLayer currentLayer;
    private UserSession appPrefs;
    /**
     * Read once in onCreate. It chooses which soil-name list the popup shows, and describeSoil
     * then uses the other list and the matching "PN: " or "ISO: " prefix.
     */
    private Boolean pnMode;


    /**
     * Receives the outcome of saveLayer and cancel through onStepChanged. restoreState assigns it
     * from the host activity's getListener().
     */
    public BoreholeNavigator layerCallback;
    @BindView(R.id.strop)
    AppCompatEditText stropEdit;
    @BindView(R.id.wysokosci_img)
    ImageView wysokoscImg;
    @BindView(R.id.kolor_img)
    ImageView kolorImg;
    @BindView(R.id.wilgotnosc_img)
    ImageView wilgotnoscImg;
    @BindView(R.id.typGruntu_imgEd)
    ImageView typGruntuImg;
    @BindView(R.id.konsystencja_img)
    ImageView konsystencjaImg;
    @BindView(R.id.geneza_img)
    ImageView genezaImg;
    @BindView(R.id.stratygrafia_img)
    ImageView stratygrafiaImg;
    @BindView(R.id.organika_img_katalog)
    ImageView organikaImg;
    @BindView(R.id.hcl_img_katalog)
    ImageView hclImg;
    @BindView(R.id.smell_img_katalog)
    ImageView smellImg;

    // image
    @BindView(R.id.katalog_isoiv_incl)
    ImageView soilImg;
    // buttons
    @BindView(R.id.addSoil_layer_button)
    ImageButton addSoilButton;

    @BindView(R.id.katalog_btn)
    LinearLayout soilButtonLayout;

    @BindView(R.id.n_desc_ed_l)
    AppCompatTextView anotherNormDescription;
    @BindView(R.id.add_note_incl)
    ImageView addNote;
    /**
     * Looked up inside the toolbar in onCreateView instead of being bound by ButterKnife. A click
     * saves the layer.
     */
    ImageView jumpToLayersBtn;

    /**
     * A list popup anchored to soilSpinnerBtn, used instead of a spinner to pick the soil. It is
     * created in setupSpinnerAdapters and can get a new adapter in fillForm.
     */
    ListPopupWindow soilPopup;

    @BindView(R.id.dylatancja_edit)
    AppCompatSpinner dylantacjaSpinner;
    @BindView(R.id.smell_edit)
    AppCompatEditText smellEdit;
    @BindView(R.id.kolor_edit)
    AppCompatAutoCompleteTextView kolorEdit;

    @BindView(R.id.wilgotnosc_edit)
    AppCompatSpinner wilgotnoscSpinner;
    @BindView(R.id.konsystencja_edit)
    AppCompatSpinner konsystencjaSpinner;
    @BindView(R.id.spojnosc_edit)
    AppCompatSpinner spojnoscSpinner;
    @BindView(R.id.plastycznosc_edit)
    AppCompatSpinner plastycznoscSpinner;
    @BindView(R.id.odczucie_edit)
    AppCompatSpinner odczucieSpinner;
    @BindView(R.id.geneza_edit)
    AppCompatSpinner genezaSpinner;
    @BindView(R.id.stratygrafia_edit)
    AppCompatSpinner stratygrafiaSpinner;
    @BindView(R.id.hcl_edit)
    AppCompatSpinner hclSpinner;
    @BindView(R.id.kat_organika_edit)
    AppCompatSpinner organikaSpinner;
    @BindView(R.id.zwiezlosc_edit)
    AppCompatSpinner zwiezloscSpinner;
    @BindView(R.id.typ_gruntu_edit)
    AppCompatSpinner typGruntuSpinner;
    @BindView(R.id.char_powierzchni_edit)
    AppCompatSpinner charakterystykaPowierzchniSpinner;
    @BindView(R.id.forma_edit)
    AppCompatSpinner formaSpinner;
    @BindView(R.id.obtoczenie_edit)
    AppCompatSpinner obtoczenieSpinner;
    /**
     * Its text is the selected soil. readLayerFromForm and addMixtureButton find the soil position
     * again with soilAdapter.getPosition on this text, so the text must equal an adapter item
     * exactly.
     */
    @BindView(R.id.soil_spinner_btn)
    Button soilSpinnerBtn;


    /**
     * Built in setupSpinnerAdapters. fillForm may swap soilAdapter for a rebuilt one when the
     * layer's soil is not in the primary list.
     */
    ArrayAdapter<String> soilAdapter = null;
    ArrayAdapter<String> wilgotnoscAdapter = null;
    ArrayAdapter<String> konsystencjaAdapter = null;
    ArrayAdapter<String> plastycznoscAdapter = null;
    ArrayAdapter<String> spojnoscAdapter = null;
    ArrayAdapter<String> dylatancjaAdapter = null;
    ArrayAdapter<String> zwiezloscAdapter = null;
    ArrayAdapter<String> odczucieAdapter = null;
    ArrayAdapter<String> formaAdapter = null;
    ArrayAdapter<String> obtoczenieAdapter = null;
    ArrayAdapter<String> powierzchniaAdapter = null;
    ArrayAdapter<String> genezaAdapter = null;
    ArrayAdapter<String> stratygrafiaAdapter = null;
    ArrayAdapter<String> organikaAdapter = null;
    ArrayAdapter<String> hclAdapter = null;
    ArrayAdapter<String> typGruntuAdapter = null;

    private Toolbar layerToolbar;
    /**
     * -1 means a new layer; any other value is the index of the edited layer in the quabebex's
     * isoLayers list.
     */
    private int layerIndex = -1;

    public NewISOLayer() {
    }

    /**
     * Gives the soil name at the same index from the list the popup does not show. In PN mode that
     * is "PN: " plus entryNames.get(index), otherwise "ISO: " plus entryShortNames.get(index). On
     * the caught exceptions it logs the index and returns AppUtils.EM_DASH.
     */
    private String describeSoil(int index)
    {
        String normSoilName;
        String tmpSoilName;
        try {
            normSoilName = pnMode ? GeoDictionaries.entryNames.get(index) : GeoDictionaries.entryShortNames.get(index);
            tmpSoilName = pnMode ? "PN: " : "ISO: ";
            tmpSoilName += normSoilName;
        } catch (ArrayIndexOutOfBoundsException | NullPointerException | IllegalArgumentException ex) {
            tmpSoilName = AppUtils.EM_DASH;
            Log.e("ISO Layer", "Wrong index access " + index);
        }
        return tmpSoilName;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stores the position only when editing, so a restored form without it counts as a new layer
     * (-1).
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {

        if (layerIndex != -1) {
            outBundle.putInt(GeoDictionaries.positionKey, layerIndex);
        }
        try {
            // readLayerFromForm also writes the form into currentLayer. When it throws because the
            // strop field is empty or not numeric, no "layer" is stored, and restoreState then
            // falls back to the original arguments, so those unsaved edits are not kept.
            outBundle.putParcelable("layer", readLayerFromForm());
        } catch (NumberFormatException ex) {
            // empty strop field, the layer can't be read from the form
        }

        super.onSaveInstanceState(outBundle);
    }

    /**
     * Runs the same path as any save, including validation and its error toasts.
     */
    private void onJumpToLayersClick(View v) {
        saveLayer();
    }

    private void onSoilButtonClick(View view) {
        // Set to the full screen width in pixels each time, just before showing.
        soilPopup.setWidth(getResources().getDisplayMetrics().widthPixels);
        soilPopup.show();
    }

    /**
     * Only warns after focus leaves the field and never blocks input; validateLayer enforces the
     * limit on save. Text that does not parse leaves strop at 0, so no warning. For example, with
     * a profile depth of 5.0, "6.5" warns, while "5" or "" do not.
     */
    private void onStropFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            double strop = 0;
            try {
                strop = Double
                        .valueOf(stropEdit.getText().toString());
            } catch (NumberFormatException ex) {
                // do nothing
            }
            // The host activity must be a QuabebexActivity, or this cast throws.
            double depth = ((QuabebexActivity) getActivity()).getQuabebex().glebokoscProfilu;
            if (strop > depth)
                AppUtils.showWarningToast("Strop poniżej głebokości profilu. Zmień głębokość przed dodaniem warstwy.");
        }
    }

    /**
     * Closes the notes dialog and leaves currentLayer.notatka as it was.
     */
    private static void cancelDialog(AlertDialog dialog, View v) {
        dialog.cancel();
    }

    /**
     * The note stays only in currentLayer until saveLayer sends that same object, which
     * readLayerFromForm returns. The text passes through AppUtils.replaceInvalidChars first.
     */
    private void saveNotes(EditText notesEdit, AlertDialog dialog, View v) {

        currentLayer.notatka = AppUtils.replaceInvalidChars(notesEdit.getText().toString());
        dialog.cancel();
    }

    /**
     * Creates and shows dialog for adding notes
     */
    private void showNotesDialog(LayoutInflater inflater, View v) {

        // The dialog gets 90% of the screen width and 50% of its height. For example, a 1080x1920
        // screen gives 972 x 960 pixels.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * .9);
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.5);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        final View dialogView = inflater.inflate(R.layout.add_notes_layer, null);

        final Button closeBnt = dialogView.findViewById(R.id.close_btn);
        final Button saveBtn = dialogView.findViewById(R.id.save_btn);

        final EditText notesEdit = dialogView.findViewById(R.id.notes_layer);
        // Starts from the note already on currentLayer, so reopening the dialog shows and edits
        // the earlier text.
        notesEdit.setText(currentLayer.notatka);
        dialogView.setMinimumHeight(height);
        dialogView.setMinimumWidth(width);
        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();
        // The current window attributes are copied first so that only width and height change, and
        // they are applied before show().
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = width;
        params.height = height;

        dialog.getWindow().setAttributes(params);
        dialog.show();

        closeBnt.setOnClickListener(vv -> cancelDialog(dialog, vv));

        saveBtn.setOnClickListener(vv -> saveNotes(notesEdit, dialog, vv));
    }

    /**
     * Bound as the popup's item-click listener. The position indexes both soilAdapter and the
     * dictionaries used by AppUtils.codeAt and describeSoil.
     */
    private void onSoilItemSelected(AdapterView parent, View item, int pos, long id) {
        soilSpinnerBtn.setText(soilAdapter.getItem(pos));
        // The soil group is looked up by the code at the chosen position. Organic soils select
        // type 2, fills (nasypy) type 3, any other known group type 1, and a soil with no group
        // leaves the type spinner as it was. These positions refer to GeoDictionaries.soilTypeIso,
        // which both adapter branches show.
        String soilGroups = GeoDictionaries.typeByShortName.get(AppUtils.codeAt(pos));
        if (soilGroups != null) {
            if (soilGroups.equals("organiczne")) {
                typGruntuSpinner.setSelection(2);
            } else {
                if (soilGroups.equals("nasypy")) {
                    typGruntuSpinner.setSelection(3);
                } else {

                    typGruntuSpinner.setSelection(1);
                }

            }
        }


        // Reuses the same position, so the button and the other-norm description stay in step.
        anotherNormDescription.setText(describeSoil(pos));
        // Dismissed by hand because the popup does not close on its own after the selection is
        // handled here.
        soilPopup.dismiss();
    }

    /**
     * The arguments may hold a "layer" parcelable, which puts the form in edit mode, and the
     * GeoDictionaries.positionKey index. With neither, the form starts a new layer showing the
     * first soil.
     */
    public static NewISOLayer newInstance(Bundle data) {
        NewISOLayer newLayer = new NewISOLayer();
        newLayer.setArguments(data);
        return newLayer;
    }

    /**
     * Converts layer data in EditView to {@link ISOQuabebexLayer} object
     *
     * @return filled {@link ISOQuabebexLayer} object
     */
    private ISOQuabebexLayer readLayerFromForm() {
        // parseDouble throws NumberFormatException on an empty or non-numeric field; onSaveInstanceState and
        // saveLayer both catch it. The method fills and returns currentLayer itself, so the
        // returned object and the fragment's layer are the same instance.
        currentLayer.strop = Double
                .parseDouble(stropEdit.getText().toString());
        // If the button text is not in soilAdapter, getPosition returns -1, and that value is what
        // goes to codeAt.
        currentLayer.frakcja_g = AppUtils.codeAt(soilAdapter
                .getPosition(soilSpinnerBtn.getText().toString()));
        // Every spinner position indexes a GeoDictionaries array that is kept parallel to the
        // adapter's list. In the non-default-label branch of setupSpinnerAdapters many spinners
        // show the long arrays, while these lines always store entries from the short ones, so
        // both must keep the same order and length.
        currentLayer.typ_gruntu = GeoDictionaries.soilTypeIso[typGruntuSpinner
                .getSelectedItemPosition()];
        // Free text. The colour adapter only suggests values and does not restrict them.
        currentLayer.kolor = kolorEdit.getText().toString();
        currentLayer.wilgotnosc = GeoDictionaries.moistureIsoShort[wilgotnoscSpinner
                .getSelectedItemPosition()];
        currentLayer.konsystencja = GeoDictionaries.consistencyIsoShort[konsystencjaSpinner
                .getSelectedItemPosition()];
        currentLayer.organika = GeoDictionaries.organicIsoShort[organikaSpinner
                .getSelectedItemPosition()];
        currentLayer.hcl = GeoDictionaries.hclIsoShort[hclSpinner
                .getSelectedItemPosition()];
        currentLayer.plastycznosc = GeoDictionaries.plasticityIso[plastycznoscSpinner
                .getSelectedItemPosition()];
        currentLayer.spojnosc = GeoDictionaries.cohesionIsoShort[spojnoscSpinner
                .getSelectedItemPosition()];
        currentLayer.dylatancja = GeoDictionaries.dilatancyIso[dylantacjaSpinner
                .getSelectedItemPosition()];
        currentLayer.zwiezlosc = GeoDictionaries.compactnessIso[zwiezloscSpinner
                .getSelectedItemPosition()];
        currentLayer.dotyk = GeoDictionaries.feelIsoShort[odczucieSpinner
                .getSelectedItemPosition()];
        currentLayer.forma = GeoDictionaries.shapeIsoShort[formaSpinner
                .getSelectedItemPosition()];
        currentLayer.obtoczenie = GeoDictionaries.roundnessIsoShort[obtoczenieSpinner
                .getSelectedItemPosition()];
        currentLayer.powierzchnia = GeoDictionaries.surfaceIsoShort[charakterystykaPowierzchniSpinner
                .getSelectedItemPosition()];

        currentLayer.zapach = smellEdit.getText().toString();
        // Always stored from stratigraphy, although without default labels the spinner shows
        // stratigraphyShort, so the two arrays are read as parallel lists.
        currentLayer.stratygrafia = GeoDictionaries.stratigraphy[stratygrafiaSpinner
                .getSelectedItemPosition()];
        currentLayer.geneza = GeoDictionaries.originShort[genezaSpinner
                .getSelectedItemPosition()];
        return currentLayer;
    }

    /**
     * Gives suggestions from R.array.colors_array for the auto-complete colour field, while any
     * typed text is still kept.
     */
    private void setupColorAdapter() {
        // Create an ArrayAdapter using the string array and a default spinner
        // element layout
        ArrayAdapter<CharSequence> colorsAdapter = ArrayAdapter
                .createFromResource(getActivity(), R.array.colors_array,
                        R.layout.spinner_dropdown_item);

        kolorEdit.setAdapter(colorsAdapter);
    }


    /**
     * Must run after ButterKnife.bind and after onCreate has set appPrefs and pnMode. It must also
     * run before fillForm or resetSoilSelection, which read soilAdapter and soilPopup.
     */
    private void setupSpinnerAdapters() {
        soilPopup = new ListPopupWindow(getActivity());
        soilPopup.setAnchorView(soilSpinnerBtn);

        soilAdapter = new ArrayAdapter<>(AppController.appContext,
                R.layout.spinner_element_layout_soil, pnMode ? GeoDictionaries.entryShortNames : GeoDictionaries.entryNames);
        soilAdapter
                .setDropDownViewResource(R.layout.spinner_element_layout_soil);
        soilPopup.setAdapter(soilAdapter);
        soilPopup.setOnItemClickListener(this::onSoilItemSelected);

        // With default labels the spinners show the short arrays, matching what readLayerFromForm
        // stores. Otherwise they show the long forms. Plasticity, dilatancy, compactness, origin
        // and soil type use the same array in both branches.
        if (appPrefs.useDefaultLabels()) {
            wilgotnoscAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.moistureIsoShort);

            konsystencjaAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.consistencyIsoShort);

            plastycznoscAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.plasticityIso);

            spojnoscAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.cohesionIsoShort);

            dylatancjaAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.dilatancyIso);

            zwiezloscAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.compactnessIso);

            odczucieAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.feelIsoShort);
            formaAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.shapeIsoShort);
            obtoczenieAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.roundnessIsoShort);
            powierzchniaAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.surfaceIsoShort);

            genezaAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.originShort);

            stratygrafiaAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.stratigraphy);

            organikaAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.organicIsoShort);

            hclAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.hclIsoShort);
            typGruntuAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.soilTypeIso);
        } else {

            wilgotnoscAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.moistureIso);

            konsystencjaAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.consistencyIso);

            plastycznoscAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.plasticityIso);

            spojnoscAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.cohesionIso);

            dylatancjaAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.dilatancyIso);

            zwiezloscAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.compactnessIso);

            odczucieAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.feelIso);
            formaAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.shapeIso);
            obtoczenieAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.roundnessIso);
            powierzchniaAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.surfaceIso);
            genezaAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.originShort);
            stratygrafiaAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.stratigraphyShort);
            organikaAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.organicIso);
            hclAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.hclIso);
            typGruntuAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.soilTypeIso);
        }

        // Every spinner uses the soil element layout for its drop-down rows.
        wilgotnoscAdapter
                .setDropDownViewResource(R.layout.spinner_element_layout_soil);
        konsystencjaAdapter
                .setDropDownViewResource(R.layout.spinner_element_layout_soil);
        plastycznoscAdapter
                .setDropDownViewResource(R.layout.spinner_element_layout_soil);
        spojnoscAdapter
                .setDropDownViewResource(R.layout.spinner_element_layout_soil);
        dylatancjaAdapter
                .setDropDownViewResource(R.layout.spinner_element_layout_soil);
        zwiezloscAdapter
                .setDropDownViewResource(R.layout.spinner_element_layout_soil);
        odczucieAdapter
                .setDropDownViewResource(R.layout.spinner_element_layout_soil);
        formaAdapter
                .setDropDownViewResource(R.layout.spinner_element_layout_soil);
        obtoczenieAdapter
                .setDropDownViewResource(R.layout.spinner_element_layout_soil);
        powierzchniaAdapter
                .setDropDownViewResource(R.layout.spinner_element_layout_soil);
        genezaAdapter
                .setDropDownViewResource(R.layout.spinner_element_layout_soil);
        stratygrafiaAdapter
                .setDropDownViewResource(R.layout.spinner_element_layout_soil);
        organikaAdapter
                .setDropDownViewResource(R.layout.spinner_element_layout_soil);
        hclAdapter
                .setDropDownViewResource(R.layout.spinner_element_layout_soil);
        typGruntuAdapter
                .setDropDownViewResource(R.layout.spinner_element_layout_soil);

        // The adapters must be attached before fillForm calls setSelection on these spinners.
        wilgotnoscSpinner.setAdapter(wilgotnoscAdapter);
        konsystencjaSpinner.setAdapter(konsystencjaAdapter);
        plastycznoscSpinner.setAdapter(plastycznoscAdapter);
        spojnoscSpinner.setAdapter(spojnoscAdapter);
        dylantacjaSpinner.setAdapter(dylatancjaAdapter);
        zwiezloscSpinner.setAdapter(zwiezloscAdapter);
        odczucieSpinner.setAdapter(odczucieAdapter);
        formaSpinner.setAdapter(formaAdapter);
        obtoczenieSpinner.setAdapter(obtoczenieAdapter);
        charakterystykaPowierzchniSpinner.setAdapter(powierzchniaAdapter);
        genezaSpinner.setAdapter(genezaAdapter);
        stratygrafiaSpinner.setAdapter(stratygrafiaAdapter);
        organikaSpinner.setAdapter(organikaAdapter);
        hclSpinner.setAdapter(hclAdapter);
        typGruntuSpinner.setAdapter(typGruntuAdapter);
    }

    /**
     * Validates layer object read from fields
     *
     * @param layer layer read from the form
     * @param loaction position of the edited layer, -1 for a new layer
     * @return true if the layer may be saved
     */
    private boolean validateLayer(ISOQuabebexLayer layer, int loaction) {
        // The host activity must be a QuabebexActivity; the quabebex read here supplies the depth
        // and the existing layers for all checks.
        Quabebex quabebex = ((QuabebexActivity) getActivity()).getQuabebex();

        if (loaction == -1) {

            // quabebex depth cannot be 0
            if (quabebex.glebokoscProfilu == 0) {
                AppUtils.showErrorToast("Głebokość odwiertu nie moze wynosić 0");
                return false;
            }
            // first layer has to start at 0
            if (quabebex.isoLayers.isEmpty()) {

                // When the quabebex has no layers yet, the new layer must start exactly at 0.
                if (Double.compare(layer.strop.doubleValue(), 0) != 0) {
                    AppUtils.showErrorToast("Strop pierwszej warstwy powinien wynosić 0");
                    return false;
                }
            }
            // This rejects only a strop deeper than the profile. The later !(strop < depth) check
            // also rejects a strop equal to it, so with depth 5.0 a strop of 5.0 passes here but
            // fails there.
            if (layer.strop > quabebex.glebokoscProfilu) {

                AppUtils.showErrorToast("Strop warstwy musi być powyżej całkowitej głebokości odwiertu["
                        + quabebex.glebokoscProfilu + "]");
                return false;
            }

            // no two layers may share the same top
            if (!quabebex.isoLayers.isEmpty()) {
                // Duplicates are matched exactly with Double.compare, so 1.5 and 1.50 clash while
                // 1.5 and 1.5001 do not.
                for (ISOQuabebexLayer otherLayer : quabebex.isoLayers) {

                    if (Double.compare(layer.strop.doubleValue(), otherLayer.strop.doubleValue()) == 0) {

                        AppUtils.showErrorToast("Wydzielenie od zadanym stropie " + layer.strop
                                + " już istnieje");

                        return false;
                    }
                }
            }
            if (!(layer.strop < quabebex.glebokoscProfilu)) {

                AppUtils.showErrorToast("Dodawana warstwa ma strop poniżej całkowitej głębokości odwiertu");

                return false;
            }
        }

        if (loaction == -1) {

            // A new layer that passed the depth and strop checks is accepted only once a soil is
            // chosen.
            if (!validateSoilSelected(layer)) {
                return false;
            } else {

                return true;
            }
        } else if (loaction == 0) {

            // The first layer keeps the profile top, so editing it must not move its strop away
            // from 0.
            if (layer.strop.doubleValue() != 0) {
                AppUtils.showErrorToast("Strop pierwszej warstwy powinien wynosić 0");
                return false;
            }
            if (!validateSoilSelected(layer)) {
                return false;
            }
        } else if (layer.strop.doubleValue() <= quabebex.isoLayers.get(loaction - 1).strop.doubleValue()) {

            // Reached for an edited layer after the first whose strop is not strictly deeper than
            // the previous layer's.
            AppUtils.showErrorToast("Strop modyfikowanej warstwy musi być poniżej warstwy poprzedniej");

            return false;
        } else if (loaction < quabebex.isoLayers.size() - 1 && layer.strop >= quabebex.isoLayers.get(loaction + 1).strop) {

            // The next-layer bound applies only when a next layer exists, so the last layer is
            // limited by the profile depth alone.
            AppUtils.showErrorToast("Strop modyfikowanej warstwy musi być powyżej następnej warstwy");

            return false;
        } else if (layer.strop >= quabebex.glebokoscProfilu) {

            // Equality is rejected as well, so an edited layer's strop must be strictly above the
            // profile depth.
            AppUtils.showErrorToast("Strop warstwy musi być powyżej całkowitej głebokości odwiertu["
                    + quabebex.glebokoscProfilu + "]");
            return false;
        } else if (!validateSoilSelected(layer)) {
            return false;
        } else return true;

        // Reached only when the index-0 branch has passed both of its checks.
        return true;
    }

    private boolean validateSoilSelected(ISOQuabebexLayer layer) {
        // AppUtils.EM_DASH marks that no soil is chosen in frakcja_g.
        if (layer.frakcja_g.equals(AppUtils.EM_DASH)) {
            AppUtils.showErrorToast("Nie wybrano gruntu");
            return false;
        } else
            return true;
    }

    /**
     * Sets every control from the given layer, and for each dictionary field a null value selects
     * position 0. The soil may not be in the primary list. In that case the soil is added to
     * recent soils, the soil adapter is rebuilt and attached to the popup, and the index is looked
     * up again, with a still-negative result falling back to 0.
     */
    void fillForm(ISOQuabebexLayer layer) {
        // The form works on a new ISOQuabebexLayer built from the given layer, so edits stay in
        // currentLayer until saveLayer returns them.
        currentLayer = new ISOQuabebexLayer(layer);
        // strop is a boxed Double, so a whole value such as 2 appears as "2.0".
        stropEdit.setText(String.valueOf(layer.strop));
        kolorEdit.setText(layer.kolor);
        String soilS = layer.frakcja_g;
        if (soilS != null) {
            int soilPosition = AppUtils
                    .findPrimaryIndex(soilS);

            // soil isn't in the primary list
            if (soilPosition == -1) {

                AppUtils.addToRecentSoils(layer.frakcja_g);
                soilAdapter = new ArrayAdapter<>(
                        AppController.appContext, R.layout.spinner_element_layout_soil,
                        pnMode ? GeoDictionaries.entryShortNames : GeoDictionaries.entryNames);

                soilAdapter
                        .setDropDownViewResource(R.layout.spinner_dropdown_item);

                soilPopup.setAdapter(soilAdapter);
                soilPosition = AppUtils.findPrimaryIndex(layer.frakcja_g);
                if (soilPosition < 0)
                    soilPosition = 0;
            }
            // The button text and the description come from the same resolved position.
            soilSpinnerBtn.setText(soilAdapter.getItem(soilPosition));
            anotherNormDescription.setText(describeSoil(soilPosition));
        } else {
            soilSpinnerBtn.setText(soilAdapter.getItem(0));
            anotherNormDescription.setText(describeSoil(0));
        }

        String sS = layer.typ_gruntu;
        int optionIndex;
        if (sS != null) {
            // Each value is looked up in the same array that readLayerFromForm stores from, so a
            // saved layer reopens with the same selections.
            optionIndex = AppUtils.indexOf(GeoDictionaries.soilTypeIso, sS);
            typGruntuSpinner.setSelection(optionIndex);
        } else
            typGruntuSpinner.setSelection(0);

        sS = layer.wilgotnosc;
        if (sS != null) {
            optionIndex = AppUtils.indexOf(GeoDictionaries.moistureIsoShort, sS);
            wilgotnoscSpinner.setSelection(optionIndex);
        } else
            wilgotnoscSpinner.setSelection(0);

        sS = layer.konsystencja;
        if (sS != null) {
            optionIndex = AppUtils.indexOf(GeoDictionaries.consistencyIsoShort, sS);
            konsystencjaSpinner.setSelection(optionIndex);
        } else
            konsystencjaSpinner.setSelection(0);

        sS = layer.organika;
        if (sS != null) {
            optionIndex = AppUtils.indexOf(GeoDictionaries.organicIsoShort, sS);
            organikaSpinner.setSelection(optionIndex);
        } else
            organikaSpinner.setSelection(0);

        sS = layer.hcl;
        if (sS != null) {
            optionIndex = AppUtils.indexOf(GeoDictionaries.hclIsoShort, sS);
            hclSpinner.setSelection(optionIndex);
        } else
            hclSpinner.setSelection(0);

        sS = layer.plastycznosc;
        if (sS != null) {
            optionIndex = AppUtils.indexOf(GeoDictionaries.plasticityIso, sS);
            plastycznoscSpinner.setSelection(optionIndex);
        } else
            plastycznoscSpinner.setSelection(0);

        sS = layer.spojnosc;
        if (sS != null) {
            optionIndex = AppUtils.indexOf(GeoDictionaries.cohesionIsoShort, sS);
            spojnoscSpinner.setSelection(optionIndex);
        } else
            spojnoscSpinner.setSelection(0);

        sS = layer.dylatancja;
        if (sS != null) {
            optionIndex = AppUtils.indexOf(GeoDictionaries.dilatancyIso, sS);
            dylantacjaSpinner.setSelection(optionIndex);
        } else
            dylantacjaSpinner.setSelection(0);

        sS = layer.zwiezlosc;
        if (sS != null) {
            optionIndex = AppUtils.indexOf(GeoDictionaries.compactnessIso, sS);
            zwiezloscSpinner.setSelection(optionIndex);
        } else
            zwiezloscSpinner.setSelection(0);

        sS = layer.dotyk;
        if (sS != null) {
            optionIndex = AppUtils.indexOf(GeoDictionaries.feelIsoShort, sS);
            odczucieSpinner.setSelection(optionIndex);
        } else
            odczucieSpinner.setSelection(0);

        sS = layer.forma;
        if (sS != null) {
            optionIndex = AppUtils.indexOf(GeoDictionaries.shapeIsoShort, sS);
            formaSpinner.setSelection(optionIndex);
        } else
            formaSpinner.setSelection(0);

        sS = layer.obtoczenie;
        if (sS != null) {
            optionIndex = AppUtils.indexOf(GeoDictionaries.roundnessIsoShort, sS);
            obtoczenieSpinner.setSelection(optionIndex);
        } else
            obtoczenieSpinner.setSelection(0);

        sS = layer.powierzchnia;
        if (sS != null) {
            optionIndex = AppUtils.indexOf(GeoDictionaries.surfaceIsoShort, sS);
            charakterystykaPowierzchniSpinner.setSelection(optionIndex);
        } else
            charakterystykaPowierzchniSpinner.setSelection(0);

        // Free text, copied straight back.
        smellEdit.setText(layer.zapach);

        sS = layer.stratygrafia;
        if (sS != null) {
            // Matched against the full stratigraphy array, the one readLayerFromForm reads from,
            // whichever array the spinner shows.
            optionIndex = AppUtils.indexOf(GeoDictionaries.stratigraphy, sS);
            stratygrafiaSpinner.setSelection(optionIndex);
        } else
            stratygrafiaSpinner.setSelection(0);

        sS = layer.geneza;
        if (sS != null) {
            optionIndex = AppUtils.indexOf(GeoDictionaries.originShort, sS);
            genezaSpinner.setSelection(optionIndex);
        } else
            genezaSpinner.setSelection(0);
    }

    /**
     * Waits for the first layout pass, so that the strop field has a real height, and then sizes
     * the text and icons from it.
     */
    void setupImageSizing() {

        ViewTreeObserver viewTreeObserver = stropEdit.getViewTreeObserver();
        viewTreeObserver
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the body runs once. The width changes and requestLayout
                        // calls below start new layout passes that would otherwise call it again.
                        stropEdit.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);

                        int sizePx = stropEdit.getHeight();
                        // The text is 55% of the field height, truncated to whole pixels. For
                        // example, a height of 81 gives 44.55, which becomes 44.
                        float textSizePx = (int) (sizePx * 0.55);
                        stropEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                textSizePx);
                        kolorEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                textSizePx);
                        smellEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                textSizePx);

                        // Each icon column is made as wide as the strop field is high.
                        wysokoscImg.getLayoutParams().width = sizePx;
                        wysokoscImg.requestLayout();
                        kolorImg.getLayoutParams().width = sizePx;
                        kolorImg.requestLayout();
                        soilImg.getLayoutParams().width = sizePx;
                        soilImg.requestLayout();

                        soilButtonLayout.getLayoutParams().width = sizePx;
                        soilButtonLayout.requestLayout();

                        wilgotnoscImg.getLayoutParams().width = sizePx;
                        wilgotnoscImg.requestLayout();
                        typGruntuImg.getLayoutParams().width = sizePx;
                        typGruntuImg.requestLayout();
                        konsystencjaImg.getLayoutParams().width = sizePx;
                        konsystencjaImg.requestLayout();
                        genezaImg.getLayoutParams().width = sizePx;
                        genezaImg.requestLayout();
                        stratygrafiaImg.getLayoutParams().width = sizePx;
                        stratygrafiaImg.requestLayout();
                        organikaImg.getLayoutParams().width = sizePx;
                        organikaImg.requestLayout();
                        hclImg.getLayoutParams().width = sizePx;
                        hclImg.requestLayout();

                        smellImg.getLayoutParams().width = sizePx;
                        smellImg.requestLayout();
                    }
                });
    }

    /**
     * Hands the dialog currentLayer and the code of the soil on the button, found by the same text
     * lookup as readLayerFromForm.
     */
    @OnClick(R.id.mixBut)
    public void addMixtureButton() {
        new SoilMixtureDialog(getActivity(), getActivity(), currentLayer,
                AppUtils.codeAt(soilAdapter
                        .getPosition(soilSpinnerBtn.getText().toString())))
                .show();
    }

    public void cancel() {
        // The popup is closed first so it does not stay on screen after the step changes.
        if (soilPopup.isShowing()) {

            soilPopup.dismiss();
        }


        // The Bundle carries neither the "layer" nor the position key that saveLayer sets.
        layerCallback.onStepChanged(new Bundle());
    }

    /**
     * Also fetches the listener from the host activity. If a layer was saved, it returns a new
     * Bundle holding it and its position, which defaults to -1. Otherwise it returns the original
     * arguments. For example, rotating while editing layer 2 with a valid strop restores layer 2
     * with the edits. With an empty strop, the original arguments bring back the layer as first
     * passed in.
     */
    Bundle restoreState(Bundle savedInstanceState) {
        layerCallback = ((QuabebexActivity) getActivity())
                .getListener();
        if (savedInstanceState.getParcelable("layer") != null) {
            int location = savedInstanceState.getInt(GeoDictionaries.positionKey, -1);
            ISOQuabebexLayer layer = savedInstanceState.getParcelable("layer");

            if (layer != null) {
                Bundle dialogData = new Bundle();
                dialogData.putParcelable("layer", layer);
                dialogData.putInt(GeoDictionaries.positionKey, location);
                return dialogData;
            }
        }
        return getArguments();
    }

    /**
     * The order is: read the form, which shows a toast and stops if strop is empty; validate
     * against layerIndex; add the position only when editing; then notify layerCallback. Even when
     * validation fails, currentLayer already holds the form values, because readLayerFromForm
     * writes into it.
     */
    public void saveLayer() {
        ISOQuabebexLayer layer;
        try {
            layer = readLayerFromForm();
        } catch (NumberFormatException ex) {

            AppUtils.showErrorToast("Wysokość stropu jest wymagana!");

            return;
        }

        Bundle dataBundle = new Bundle();
        dataBundle.putParcelable("layer", layer);
        if (!validateLayer(layer, layerIndex)) {
            return;
        }
        if (layerIndex != -1) {
            dataBundle.putInt(GeoDictionaries.positionKey, layerIndex);
        }
        layerCallback.onStepChanged(dataBundle);
    }

    /**
     * Used when no layer is given, so a new layer starts showing the first soil entry.
     */
    void resetSoilSelection() {
        soilSpinnerBtn.setText(soilAdapter.getItem(0));
    }

    /**
     * The fragment lifecycle runs this before onCreateView, so appPrefs and pnMode are set before
     * the adapters are built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // options menu handling for this fragment
        appPrefs = new UserSession(getActivity().getApplicationContext());
        pnMode = appPrefs.isPnMode();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the menu_layers items to the options menu, which the toolbar shows once it is set
        // as the action bar.
        inflater.inflate(R.menu.menu_layers, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        // Without saved state the form uses the creation arguments. With saved state, restoreState
        // chooses the bundle and also sets layerCallback.
        Bundle args = getArguments();
        if (savedInstanceState != null) {
            args = restoreState(savedInstanceState);
        }
        View v = inflater.inflate(R.layout.edit_iso_layer_fragment, container,
                false);


        // All the @BindView fields are null until this call, so every view access must come after
        // it.
        ButterKnife.bind(this, v);

        layerToolbar = v.findViewById(R.id.layer_toolbar);
        // use the toolbar as the action bar
        ((AppCompatActivity) getActivity())
                .setSupportActionBar(layerToolbar);

        jumpToLayersBtn = layerToolbar.findViewById(R.id.jumpToLayers);
        jumpToLayersBtn.setOnClickListener(this::onJumpToLayersClick);
        setupSpinnerAdapters();
        // setup color selection adapter
        setupColorAdapter();

        // This new layer is kept only on the new-layer path, since fillForm replaces it with a
        // copy of the given layer.
        currentLayer = new ISOQuabebexLayer();
        setupImageSizing();

        // read the layer and its position from the arguments
        if (args != null) {

            ISOQuabebexLayer layer = args.getParcelable("layer");

            // With no position key the value stays -1, so a layer passed without a position is
            // prefilled but still validated and saved as a new layer.
            layerIndex = args.getInt(GeoDictionaries.positionKey, -1);

            // edit mode

            if (layer != null) {
                fillForm(layer);
            } else

            {
                resetSoilSelection();
            }

        } else {

            resetSoilSelection();
        }

        // The listeners are attached last, once the form holds its first values.
        soilSpinnerBtn.setOnClickListener(this::onSoilButtonClick);
        stropEdit.setOnFocusChangeListener(this::onStropFocusChanged);
        // The fragment's inflater is captured here so the notes dialog can inflate its layout
        // later.
        addNote.setOnClickListener(vv -> showNotesDialog(inflater, vv));

        return v;
    }
}
