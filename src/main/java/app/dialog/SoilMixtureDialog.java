/*
 * Shows a dialog that edits the admixture fields of one ISO quabebex layer. onCreate sets the
 * layout, finds the views, creates the three fraction popups anchored on their buttons, schedules
 * matchSpinnerWidths, builds the adapters and fills the two value labels from soilCode. Each
 * onStart then copies the layer values into the spinners and buttons through fillFromLayer, which
 * needs the adapters, so initAdapters must have run first. Only the save button copies the
 * selections back through saveToLayer. The fraction buttons hold adapter entry text, which
 * saveToLayer maps back to codes by position.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.ISOQuabebexLayer;

import static app.geo.dictionary.GeoDictionaries.discontinuityBeddingIso;
import static app.geo.dictionary.GeoDictionaries.discontinuityBeddingIsoShort;
import static app.geo.dictionary.GeoDictionaries.ecFd1;
import static app.geo.dictionary.GeoDictionaries.ecFd2;
import static app.geo.dictionary.GeoDictionaries.entryNames;
import static app.geo.dictionary.GeoDictionaries.entryShortNames;
import static app.geo.dictionary.GeoDictionaries.fractionDescriptionIso;
import static app.geo.dictionary.GeoDictionaries.interbeddingIsoShort;

/**
 * Edits the admixture fractions, their descriptions, bedding and interbedding codes of one ISO
 * quabebex layer. Changes reach the layer only through the save button.
 */
public class SoilMixtureDialog extends Dialog implements View.OnClickListener {

    /**
     * The three fraction pickers are buttons that open ListPopupWindows, not spinners; their text
     * is the only place the chosen fraction is kept until saving.
     */
    Button saveButton;
    Button cancelButton;
    Button domieszka1Button;
    Button domieszka2Button;
    Button frakcja3Button;
    Spinner frakcja2_1Spinner;
    Spinner frakcja2_2Spinner;

    Spinner warstwowanie2_1Spinner;
    Spinner domieszkaPn1Spinner;

    Spinner warstwowanie2_2Spinner;
    Spinner domieszkaPn2Spinner;

    /**
     * Adapters are replaced whenever initAdapters runs again, so code that reads them must not
     * keep an old reference.
     */
    ArrayAdapter<String> fraction3Adapter = null;
    ArrayAdapter<String> fraction12Adapter = null;
    ArrayAdapter<String> descriptionAdapter = null;

    ArrayAdapter<String> layer1Adapter = null;
    ArrayAdapter<String> layer2Adapter = null;

    ArrayAdapter<String> admixtureAdapter = null;

    /**
     * Each popup is anchored on its button in onCreate and gets its adapter and item listener in
     * initAdapters.
     */
    ListPopupWindow frakcja1Popup;
    ListPopupWindow domieszka2Popup;
    ListPopupWindow frakcja3Popup;
    UserSession prefsHelper;


    private final QuabebexActivity activity;
    /**
     * Used only to fill the two value labels in onCreate.
     */
    private final String soilCode;
    AppCompatTextView frakcja2_1TextView;
    AppCompatTextView frakcja2_2TextView;
    AppCompatTextView frakcja2_2ValueView;
    AppCompatTextView frakcja2_1ValueView;
    AppCompatTextView frakcja3TextView;
    ImageView warstwowanieImage1;
    ImageView warstwowanieImage2;

    AppCompatTextView domieszka1PnView;
    AppCompatTextView domieszka2PnView;
    /**
     * The caller's object is changed in place by saveToLayer; no copy is made.
     */
    ISOQuabebexLayer layer;

    /**
     * The activity argument is cast to QuabebexActivity, so passing any other Activity fails here
     * with ClassCastException.
     */
    public SoilMixtureDialog(Context context, Activity activity, ISOQuabebexLayer layer, String soilCode) {
        super(context);
        this.activity = (QuabebexActivity) activity;
        this.soilCode = soilCode;
        this.layer = layer;
    }

    /**
     * Restores the layer values into the views; a null field leaves a spinner unchanged, while a
     * null fraction shows adapter entry 0 on its button.
     */
    private void fillFromLayer() {


        // The position in fractionDescriptionIso is the spinner position, because that array backs
        // descriptionAdapter.
        if (layer.opis_fr_d_1 != null) {
            int index = AppUtils.indexOf(fractionDescriptionIso, layer.opis_fr_d_1);
            frakcja2_1Spinner.setSelection(index);
        }
        if (layer.frakcja_d_1 != null) {
            int index = AppUtils.findPrimaryIndex(layer.frakcja_d_1);
            // A code missing from the list is added to the recent soils, and the adapters are
            // rebuilt before the code is searched for again.
            if (index == -1) {
                AppUtils.addToRecentSoils(layer.frakcja_d_1);
                initAdapters();
                index = AppUtils.findPrimaryIndex(layer.frakcja_d_1);
            }
            domieszka1Button.setText(fraction12Adapter.getItem(index));

        } else
            domieszka1Button.setText(fraction12Adapter.getItem(0));

        if (layer.opis_fr_d_2 != null) {
            int index = AppUtils.indexOf(fractionDescriptionIso, layer.opis_fr_d_2);
            frakcja2_2Spinner.setSelection(index);
        }
        if (layer.frakcja_d_2 != null) {
            int index = AppUtils.findPrimaryIndex(layer.frakcja_d_2);
            if (index == -1) {
                AppUtils.addToRecentSoils(layer.frakcja_d_2);
                initAdapters();
                index = AppUtils.findPrimaryIndex(layer.frakcja_d_2);
            }
            domieszka2Button.setText(fraction12Adapter.getItem(index));

        } else
            domieszka2Button.setText(fraction12Adapter.getItem(0));

        if (layer.frakcja_t != null) {
            int index = AppUtils.findPrimaryIndex(layer.frakcja_t);
            if (index == -1) {
                AppUtils.addToRecentSoils(layer.frakcja_t);
                initAdapters();
                index = AppUtils.findPrimaryIndex(layer.frakcja_t);
            }
            frakcja3Button.setText(fraction3Adapter.getItem(index));

        } else
            frakcja3Button.setText(fraction3Adapter.getItem(0));

        // The layer keeps short bedding codes, while the spinner may show long names; the shared
        // position links the two arrays.
        if (layer.warst_niec_fr_d_1 != null) {
            int index = AppUtils.indexOf(discontinuityBeddingIsoShort, layer.warst_niec_fr_d_1);
            warstwowanie2_1Spinner.setSelection(index);
        }
        if (layer.warst_niec_fr_d_2 != null) {
            int index = AppUtils.indexOf(discontinuityBeddingIsoShort, layer.warst_niec_fr_d_2);
            warstwowanie2_2Spinner.setSelection(index);
        }
        if (layer.domieszka_pn_1 != null) {
            int index = AppUtils.indexOf(interbeddingIsoShort, layer.domieszka_pn_1);
            domieszkaPn1Spinner.setSelection(index);
        }
        if (layer.domieszka_pn_2 != null) {
            int index = AppUtils.indexOf(interbeddingIsoShort, layer.domieszka_pn_2);
            domieszkaPn2Spinner.setSelection(index);
        }

    }

    /**
     * The popup width is taken from the current display metrics on every open, so it spans the
     * full screen width.
     */
    private void showFraction1Popup(View view) {
        frakcja1Popup.setWidth(activity.getResources().getDisplayMetrics().widthPixels);
        frakcja1Popup.show();
    }

    private void showFraction2Popup(View view) {
        domieszka2Popup.setWidth(activity.getResources().getDisplayMetrics().widthPixels);
        domieszka2Popup.show();
    }

    private void showFraction3Popup(View view) {
        frakcja3Popup.setWidth(activity.getResources().getDisplayMetrics().widthPixels);
        frakcja3Popup.show();
    }

    /**
     * Only the button text changes here; the layer is written only in saveToLayer.
     */
    private void onFraction1Selected(AdapterView<?> parent, View view, int position, long id) {
        domieszka1Button.setText(fraction12Adapter.getItem(position));
        frakcja1Popup.dismiss();
    }

    private void onFraction2Selected(AdapterView<?> parent, View view, int position, long id) {
        domieszka2Button.setText(fraction12Adapter.getItem(position));
        domieszka2Popup.dismiss();
    }

    private void onFraction3Selected(AdapterView<?> parent, View view, int position, long id) {
        frakcja3Button.setText(fraction3Adapter.getItem(position));
        frakcja3Popup.dismiss();
    }

    /**
     * Copies every selection into the layer, overwriting all nine fields even if they were never
     * touched.
     */
    private void saveToLayer() {

        layer.opis_fr_d_1 = fractionDescriptionIso[frakcja2_1Spinner.getSelectedItemPosition()];
        // The button text is mapped back to its adapter position, and that position to a code;
        // text missing from the adapter gives position -1 from ArrayAdapter.getPosition, which is
        // passed to codeAt unchanged.
        layer.frakcja_d_1 = AppUtils.codeAt(fraction12Adapter.getPosition(domieszka1Button.getText().toString()));

        layer.opis_fr_d_2 = fractionDescriptionIso[frakcja2_2Spinner.getSelectedItemPosition()];
        layer.frakcja_d_2 = AppUtils.codeAt(fraction12Adapter.getPosition(domieszka2Button.getText().toString()));

        // The fraction3 button text comes from fraction3Adapter, which may list short names, so it
        // must be looked up in that adapter and not in fraction12Adapter.
        layer.frakcja_t = AppUtils.codeAt(fraction3Adapter.getPosition(frakcja3Button.getText().toString()));

        // The spinner may list long names from discontinuityBeddingIso, but its position always
        // indexes the short array, so both arrays must keep the same order.
        layer.warst_niec_fr_d_1 = discontinuityBeddingIsoShort[warstwowanie2_1Spinner.getSelectedItemPosition()];
        layer.warst_niec_fr_d_2 = discontinuityBeddingIsoShort[warstwowanie2_2Spinner.getSelectedItemPosition()];

        layer.domieszka_pn_1 = interbeddingIsoShort[domieszkaPn1Spinner.getSelectedItemPosition()];
        layer.domieszka_pn_2 = interbeddingIsoShort[domieszkaPn2Spinner.getSelectedItemPosition()];

    }

    /**
     * Builds every adapter and binds it to its spinner or popup (the description spinners only on
     * the first run). fillFromLayer calls this again after adding a recent soil, so it must stay
     * safe to run more than once.
     */
    private void initAdapters() {

        // Only this adapter follows the short-names setting in UserSession; fraction12Adapter
        // below always lists the full entry names.
        fraction3Adapter = new ArrayAdapter<>(AppController.appContext,
                R.layout.spinner_element_layout_soil, prefsHelper.useShortNames() ? entryShortNames : entryNames);
        fraction3Adapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);

        fraction12Adapter = new ArrayAdapter<>(AppController.appContext,
                R.layout.spinner_element_layout_soil,
                entryNames);
        fraction12Adapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);

        // The description spinners show fractionDescriptionIso directly, so saveToLayer can index
        // the same array by spinner position.
        descriptionAdapter = new ArrayAdapter<>(AppController.appContext,
                R.layout.spinner_element_layout, fractionDescriptionIso);
        descriptionAdapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);

        admixtureAdapter = new ArrayAdapter<>(AppController.appContext,
                R.layout.spinner_element_layout, interbeddingIsoShort);
        admixtureAdapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);

        // The description spinners are bound once: binding them again would reset the
        // descriptions fillFromLayer has already restored.
        if (frakcja2_1Spinner.getAdapter() == null) {
            frakcja2_1Spinner.setAdapter(descriptionAdapter);
            frakcja2_2Spinner.setAdapter(descriptionAdapter);
        }

        // Popups are given the new adapters on every run, so their lists match the buttons after a
        // recent soil is added.
        frakcja3Popup.setAdapter(fraction3Adapter);

        frakcja1Popup.setAdapter(fraction12Adapter);
        domieszka2Popup.setAdapter(fraction12Adapter);

        frakcja1Popup.setOnItemClickListener((parent, view, position, id) -> onFraction1Selected(parent, view, position, id));
        domieszka2Popup.setOnItemClickListener((parent, view, position, id) -> onFraction2Selected(parent, view, position, id));
        frakcja3Popup.setOnItemClickListener((parent, view, position, id) -> onFraction3Selected(parent, view, position, id));

        // These two follow the activity user's short-form choice, unlike fraction3Adapter, which
        // uses the UserSession preference.
        layer1Adapter = new ArrayAdapter<>(AppController.appContext,
                R.layout.spinner_element_layout,
                activity.getUserInfo().isShortForm() ? discontinuityBeddingIsoShort : discontinuityBeddingIso);
        layer1Adapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);
        layer2Adapter = new ArrayAdapter<>(AppController.appContext,
                R.layout.spinner_element_layout,
                activity.getUserInfo().isShortForm() ? discontinuityBeddingIsoShort : discontinuityBeddingIso);
        layer2Adapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);
        warstwowanie2_1Spinner.setAdapter(layer1Adapter);
        warstwowanie2_2Spinner.setAdapter(layer2Adapter);
        // Both admixture spinners share one adapter built on interbeddingIsoShort, the array
        // saveToLayer indexes.
        domieszkaPn1Spinner.setAdapter(admixtureAdapter);
        domieszkaPn2Spinner.setAdapter(admixtureAdapter);

    }

    /**
     * Gives eleven views a width equal to the height of the first description spinner, once, after
     * its first layout. Example: a spinner 120 px high makes both images, the five fraction
     * labels, both admixture labels and both admixture spinners 120 px wide.
     */
    void matchSpinnerWidths() {
        // Use a ViewTreeObserver to wait until the first fraction spinner has been measured
        frakcja2_1Spinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Remove the listener to prevent the callback from firing more than once
                frakcja2_1Spinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Get the spinner's measured height
                int spinnerWidth = frakcja2_1Spinner.getHeight();


                // Set the widths of the images, labels and admixture spinners to that height
                ViewGroup.LayoutParams params1 = warstwowanieImage1.getLayoutParams();
                // Changing the layout params alone is not applied until requestLayout is called on
                // that view.
                params1.width = spinnerWidth;
                warstwowanieImage1.requestLayout();

                ViewGroup.LayoutParams p2 = warstwowanieImage2.getLayoutParams();
                p2.width = spinnerWidth;
                warstwowanieImage2.requestLayout();

                ViewGroup.LayoutParams p3 = frakcja2_1TextView.getLayoutParams();
                p3.width = spinnerWidth;
                frakcja2_1TextView.requestLayout();

                ViewGroup.LayoutParams p4 = frakcja2_1ValueView.getLayoutParams();
                p4.width = spinnerWidth;
                frakcja2_1ValueView.requestLayout();

                ViewGroup.LayoutParams p5 = frakcja2_2TextView.getLayoutParams();
                p5.width = spinnerWidth;
                frakcja2_2TextView.requestLayout();

                ViewGroup.LayoutParams p6 = frakcja2_2ValueView.getLayoutParams();
                p6.width = spinnerWidth;
                frakcja2_2ValueView.requestLayout();

                ViewGroup.LayoutParams p7 = frakcja3TextView.getLayoutParams();
                p7.width = spinnerWidth;
                frakcja3TextView.requestLayout();

                ViewGroup.LayoutParams p8 = domieszka1PnView.getLayoutParams();
                p8.width = spinnerWidth;
                domieszka1PnView.requestLayout();

                ViewGroup.LayoutParams p9 = domieszka2PnView.getLayoutParams();
                p9.width = spinnerWidth;
                domieszka2PnView.requestLayout();

                ViewGroup.LayoutParams p10 = domieszkaPn1Spinner.getLayoutParams();
                p10.width = spinnerWidth;
                domieszkaPn1Spinner.requestLayout();

                ViewGroup.LayoutParams p11 = domieszkaPn2Spinner.getLayoutParams();
                p11.width = spinnerWidth;
                domieszkaPn2Spinner.requestLayout();

            }
        });
    }

    @Override
    public void onClick(View view) {


        // The save case falls through to the cancel case's break, so save writes the layer first
        // and both buttons then close the dialog below.
        switch (view.getId()) {

            case R.id.save_soli_mixuture:
                saveToLayer();
            case R.id.cancel_mixtute:
                break;
        }

        dismiss();
        // Open popups are closed too, since they are separate windows anchored on the dialog's
        // buttons.
        if (frakcja1Popup.isShowing()) {

            frakcja1Popup.dismiss();
        }
        if (domieszka2Popup.isShowing()) {
            domieszka2Popup.dismiss();

        }
        if (frakcja3Popup.isShowing()) {
            frakcja3Popup.dismiss();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content view is set before any findViewById, because the views are looked up in this
        // layout.
        setContentView(R.layout.soil_mixture_layout_iso);
        LayoutInflater inflater = getLayoutInflater();
        View mainView = inflater.inflate(R.layout.soil_mixture_layout_iso, null);
        ButterKnife.bind(this, mainView);
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        // The dialog gets the full screen width and 70% of the height. Example: a 2000 px tall
        // screen gives 1400 px.
        int height = (int) (displayMetrics.heightPixels * 0.7);


        // Must exist before initAdapters, which reads the short-names preference from it.
        prefsHelper = new UserSession(activity.getApplicationContext());

        domieszka1Button = findViewById(R.id.domieszka_1_spinner);
        frakcja2_1Spinner = findViewById(R.id.frakcja_2_1_opis_spinner);
        domieszka2Button = findViewById(R.id.domieszka_2_spinner);
        frakcja2_2Spinner = findViewById(R.id.frakcja_2_2_opis_spinner);
        frakcja3Button = findViewById(R.id.frakcja_3_spinner);
        warstwowanie2_1Spinner = findViewById(R.id.warstwowanie_nieciaglosci_2_1_spinner);
        warstwowanie2_2Spinner = findViewById(R.id.warstwowanie_nieciaglosci_2_2_spinner);

        warstwowanieImage1 = findViewById(R.id.warstwowanie_image_1);
        warstwowanieImage2= findViewById(R.id.warstwowanie_image_2);

        saveButton = findViewById(R.id.save_soli_mixuture);
        cancelButton = findViewById(R.id.cancel_mixtute);

        domieszkaPn1Spinner = findViewById(R.id.frakcja_2_1_domieszka_pn);
        domieszkaPn2Spinner = findViewById(R.id.frakcja_2_2_domieszka_pn);

        // The popups must be created before initAdapters, which sets their adapters and listeners.
        frakcja1Popup = new ListPopupWindow(activity);
        frakcja1Popup.setAnchorView(domieszka1Button);

        domieszka2Popup = new ListPopupWindow(activity);
        domieszka2Popup.setAnchorView(domieszka2Button);

        frakcja3Popup = new ListPopupWindow(activity);
        frakcja3Popup.setAnchorView(frakcja3Button);

        frakcja2_1TextView = findViewById(R.id.frakcja_2_1_tv);
        frakcja2_2TextView = findViewById(R.id.frakcja_2_2_tv);
        frakcja2_2ValueView = findViewById(R.id.frakcja_2_2_wartosc);
        frakcja2_1ValueView = findViewById(R.id.frakcja_2_1_wartosc);
        frakcja3TextView = findViewById(R.id.frakcja_3_tv);

        domieszka1PnView = findViewById(R.id.opis_domieszka_1_pn);
        domieszka2PnView = findViewById(R.id.opis_domieszka_2_pn);

        // Only registers a layout listener; the widths change after the first layout pass, not
        // during this call.
        matchSpinnerWidths();
        // Runs after all views and popups are found, so every spinner and popup it touches already
        // exists.
        initAdapters();


        // The two value labels show entries looked up from the soil code in the ecFd1 and
        // ecFd2 dictionaries.
        frakcja2_1ValueView.setText(AppUtils.getByCode(soilCode, ecFd1));
        frakcja2_2ValueView.setText(AppUtils.getByCode(soilCode, ecFd2));
        domieszka1Button.setOnClickListener((view)->{showFraction1Popup(view);});
        domieszka2Button.setOnClickListener((view)->{showFraction2Popup(view);});
        frakcja3Button.setOnClickListener((view)-> showFraction3Popup(view));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // The current window attributes are copied first so only width and height are overridden.
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = width;
        layoutParams.height = height;
        getWindow().setAttributes(layoutParams);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a reopened dialog drops unsaved picks and shows the layer values
        // again.
        fillFromLayer();
    }

}
