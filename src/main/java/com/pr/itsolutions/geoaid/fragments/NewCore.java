/*
 * Provides the form for adding or editing one layer (CoreLevel) of the Core held by the hosting
 * CoreActivity. onCreateView binds the views, builds the spinner adapters, then fills the form
 * from a layer found in the arguments or saved state, or starts blank in rock mode. The isRockType
 * flag decides which names the soil popup lists, which list stanWarstwySpinner uses, and whether
 * the rock-only fields are enabled. selectGrunt, toggleRockMode and applyRockMode keep these three
 * in step. saveLayer copies the views into currentLayer and checks depth order against the core's
 * existing layers and the required fields. It then passes a Bundle with "layer", plus its position
 * for edits, to layerSaver; cancelEditing passes an empty Bundle.
 */
package com.pr.itsolutions.geoaid.fragments;

import android.content.Intent;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.CameraActivity;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.Core;
import com.pr.itsolutions.geoaid.types.CoreLevel;
import com.pr.itsolutions.geoaid.types.enums.TypGruntu;

import app.geo.dictionary.GeoDictionaries;
import app.dialog.CoreSoilMixtureDialog;
import navigation.BoreholeNavigator;

import java.util.ArrayList;
import java.util.List;

public class NewCore extends Fragment {
	/**
	 * Receives the results of saveLayer and cancelEditing through onStepChanged. In this class it
	 * is assigned only in restoreState, so it must be non-null before either method runs.
	 */
	public BoreholeNavigator layerSaver;
	private Toolbar layerToolbar;
	/**
	 * Created in onCreate and read through useShortNames, which decides whether spinners and the
	 * soil label show short or full names. onCreate therefore has to run before onCreateView.
	 */
	private UserSession appSettings;
	/**
	 * The single layer object the form edits. onCreateView replaces it, then the focus listeners,
	 * the note dialog and readLevelFromViews update it in place, so the Bundle that saveLayer
	 * sends carries this same instance.
	 */
	private CoreLevel currentLayer;
	/**
	 * -1 marks a new layer. Any other value is the edited layer's position in core.coreLevels and
	 * selects the ordering checks in validateLevel.
	 */
	private int layerIndex = -1;

	/**
	 * Set by selectGrunt and toggleRockMode. It is also true when nothing is selected (EM_DASH),
	 * so a blank form starts with the rock-only fields enabled.
	 */
	private boolean isRockType = true;   // default: rock mode active
	/**
	 * Display names shown in rockPopup, rebuilt by filterGruntList. Its first entry is always
	 * entry 0 of GeoDictionaries.selectedNames.
	 */
	List<String> rockItems = new ArrayList<>();
	/**
	 * Popup list anchored under rockSpinnerBtn; setupSpinners creates it, and selectGrunt and
	 * toggleRockMode swap its adapter.
	 */
	ListPopupWindow rockPopup;
	ArrayAdapter<String> rockPopupAdapter = null;
	/**
	 * Replaced by setStanWarstwyOptions whenever the soil type changes, so fillViewsFromLevel
	 * looks up positions in whichever list the current type installed.
	 */
	ArrayAdapter<String> stanWarstwyAdapter = null;
	ArrayAdapter<String> wilgotnoscAdapter = null;
	ArrayAdapter<String> twardoscAdapter = null;
	ArrayAdapter<String> charakterystykaAdapter = null;
	ArrayAdapter<String> zwietrzenieAdapter = null;
	ArrayAdapter<String> thielAdapter = null;
	ArrayAdapter<String> hclAdapter = null;
	ArrayAdapter<String> stratygrafiaAdapter = null;
	ArrayAdapter<String> genezaAdapter = null;

	ImageView jumpToLayersButton;

	@BindView(R.id.stanImg) ImageView stanImg;
	@BindView(R.id.stanWarstwySpinner) Spinner stanWarstwySpinner;
	@BindView(R.id.stropEdit) AppCompatEditText stropEdit;
	@BindView(R.id.kolorEdit) AppCompatAutoCompleteTextView kolorEdit;
	@BindView(R.id.katZapadaniaImg) ImageView katZapadaniaImg;
	@BindView(R.id.katZapadaniaET) AppCompatEditText katZapadaniaET;
	@BindView(R.id.rockSpinnerBtn) Button rockSpinnerBtn;
	@BindView(R.id.rockImg) ImageView rockImg;
	@BindView(R.id.rockAdditionsButton) ImageButton rockAdditionsButton;
	@BindView(R.id.rockAdditionsButtonLayout) LinearLayout rockAdditionsButtonLayout;
	@BindView(R.id.wilgotnoscImg) ImageView wilgotnoscImg;
	@BindView(R.id.wilgotnoscSpinner) Spinner wilgotnoscSpinner;
	@BindView(R.id.genezaImg) ImageView genezaImg;
	@BindView(R.id.genezaSpinner) Spinner genezaSpinner;
	@BindView(R.id.stratygrafiaImg) ImageView stratygrafiaImg;
	@BindView(R.id.stratygrafiaSpinner) Spinner stratygrafiaSpinner;
	@BindView(R.id.twardoscImg) ImageView twardoscImg;
	@BindView(R.id.twardoscSpinner) Spinner twardoscSpinner;
	@BindView(R.id.zwietrzenieImg) ImageView zwietrzenieImg;
	@BindView(R.id.stopienZwietrzeniaSpinner) Spinner stopienZwietrzeniaSpinner;
	@BindView(R.id.charakterystykaImg) ImageView charakterystykaImg;
	@BindView(R.id.charakterystykaSpinner) Spinner charakterystykaSpinner;
	@BindView(R.id.odlegloscSpekanET) AppCompatEditText odlegloscSpekanET;
	@BindView(R.id.ucieczaPluczkiCB) CheckBox ucieczaPluczkiCB;
	@BindView(R.id.ucieczaPluczkiIloscET) AppCompatEditText ucieczaPluczkiIloscET;
	@BindView(R.id.thielImg) ImageView thielImg;
	@BindView(R.id.thielSpinner) Spinner thielSpinner;
	@BindView(R.id.hclImg) ImageView hclImg;
	@BindView(R.id.hclSpinner) Spinner hclSpinner;
	@BindView(R.id.rqdET) EditText rqdET;
	@BindView(R.id.rqdValue) AppCompatTextView rqdValue;
	@BindView(R.id.heightImg) ImageView heightImg;
	@BindView(R.id.barwaImg) ImageView barwaImg;
	@BindView(R.id.addPhotosCore) ImageView addPhotosCore;
	@BindView(R.id.addNote) ImageView addNote;
	@BindView(R.id.odlegloscImg) ImageView odlegloscImg;
	@BindView(R.id.scrET) EditText scrET;
	@BindView(R.id.scrValue) AppCompatTextView scrValue;
	@BindView(R.id.tcrET) EditText tcrET;
	@BindView(R.id.tcrValue) AppCompatTextView tcrValue;

	// Applies the density spinner and selects the soil icon
	private void applyDensityLayout() {
		setStanWarstwyOptions(GeoDictionaries.densityShort);
		stanImg.setImageDrawable(getResources().getDrawable(
				R.drawable.layer_density, null));
	}

	// Applies the rock condition spinner and selects the rock icon
	private void applyRockLayout() {
		setStanWarstwyOptions(GeoDictionaries.rockConditionShort);
		stanImg.setImageDrawable(getResources().getDrawable(
				R.drawable.stopien_spekania_skal_icon, null));
	}

	// Applies the plasticity spinner and selects the soil icon
	private void applyPlasticityLayout() {
		setStanWarstwyOptions(GeoDictionaries.plasticityShort);
		stanImg.setImageDrawable(getResources().getDrawable(
				R.drawable.layer_plasticity, null));
	}
	// ── Validation ────────────────────────────────────────────────────────────

	// Checks the depth order and the required fields of the layer before saving
	private boolean validateLevel(CoreLevel layer, int editedLayerIndex) {
		// The fragment must be attached to a CoreActivity, or this cast fails.
		Core core = ((CoreActivity) getActivity()).getCore();
		String msg;

		// New layer: the core depth must be non-zero, the first layer must start at 0, the top
		// must not equal any existing top, and it must lie above the core depth. With depth 10 and
		// tops 0 and 2.5: a top of 2.5 is a duplicate, 10 is too deep, 4 passes. A new layer is
		// not ordered against its neighbours.
		if(editedLayerIndex == -1) {
			if(core.glebokoscOdwiertu == 0) {
				AppUtils.showErrorToast("Głębokość odwiertu nie moze wynosić zero");
				return false;
			}
			// The first layer of an empty quabebex has to start at depth 0. Double.compare is
			// exact, so 0.0 passes but 0.0001 is rejected.
			if(core.coreLevels.isEmpty() && Double.compare(layer.strop, 0.0) != 0) {
				AppUtils.showErrorToast("Strop pierwszej warstwy powinien wynosić 0");
				return false;
			}
			if(!core.coreLevels.isEmpty()) {
				for(CoreLevel existing : core.coreLevels) {
					// The comparison is exact, so 2.5 and 2.50001 count as different tops.
					if (Double.compare(layer.strop, existing.strop) == 0) {
						msg = "Wydzielenie od zadanym stropie " + layer.strop + " już istnieje";
						AppUtils.showErrorToast(msg);
						return false;
					}
				}
			}
			// A new layer's top has to lie strictly above the total quabebex depth. A top equal to
			// that depth is rejected too.
			if(layer.strop >= core.glebokoscOdwiertu) {
				msg = "Dodawana warstwa ma strop poniżej całkowitej głębokości odwiertu";
				AppUtils.showErrorToast(msg);
				return false;
			}
		}
		if(editedLayerIndex == -1) {
			return validateLevelFields(layer);
		}

		else if (editedLayerIndex == 0) {
			if(layer.strop != 0.0) {
				AppUtils.showErrorToast("Strop pierwszej warstwy powinien wynosić 0");
				return false;
			}

			return validateLevelFields(layer);

		}
		else if(layer.strop <= core.coreLevels.get(editedLayerIndex - 1).strop) {
			AppUtils.showErrorToast("Strop modyfikowanej warstwy musi być poniżej warstwy poprzedniej");
			return false;
		}
		else if(editedLayerIndex < core.coreLevels.size() - 1) {
			if(layer.strop >= core.coreLevels.get(editedLayerIndex + 1).strop) {
				AppUtils.showErrorToast("Strop modyfikowanej warstwy musi być powyżej następnej warstwy");
				return false;
			}
		}
		// Only edited layers past index 0 reach this point; new layers were already checked
		// against the depth above.
		if(layer.strop >= core.glebokoscOdwiertu) {
			msg = "Strop warstwy musi być powyżej całkowitej głebokości odwiertu[" + core.glebokoscOdwiertu + "]";
			AppUtils.showErrorToast(msg);
			return false;
		}
		return validateLevelFields(layer);
	}

	// Checks soil name, colour and moisture fields
	private boolean validateLevelFields(CoreLevel layer) {
		// EM_DASH stands for "nothing chosen" in both grunt and wilgotnosc. A colour made only of
		// spaces counts as empty because of trim.
		if(layer.grunt.equals(AppUtils.EM_DASH)) {
			AppUtils.showErrorToast("Nie wybrano gruntu/skały");
			return false;
		}
		if(layer.barwa.trim().isEmpty()) {
			AppUtils.showErrorToast("Nie podano barwy gruntu/skały");
			return false;
		}
		if(layer.wilgotnosc.equals(AppUtils.EM_DASH)) {
			AppUtils.showErrorToast("Nie wybrano stopnia wilgotności");
			return false;
		}
		return true;
	}

	// ── Click listeners ───────────────────────────────────────────────────────

	@OnClick(R.id.rockAdditionsButton)
	public void addMixtureButton() {
		// Passes the live currentLayer instance rather than a snapshot, so anything the dialog
		// stores on it goes out with the next save.
		new CoreSoilMixtureDialog(getActivity(), getActivity(), currentLayer)
				.show();
	}

	// Saves the current layer
	private void onJumpToLayersClick(View v) {
		// The toolbar button behaves exactly like saveLayer, including validation and the hand-off
		// to layerSaver.
		saveLayer();
	}

	private void onAddPhotosClick(View v) {
		try {
			// Reads the top straight from the field, not from currentLayer.strop. An empty or
			// non-numeric field falls into the NumberFormatException handler below.
			Double strop = Double.parseDouble(stropEdit.getText().toString());
			String grunt = getSelectedGruntCode();
			// Photos need a chosen soil: the label has to resolve to a code other than
			// gruntShortNames[0].
			if (strop == null || grunt == null
					|| grunt.equals(GeoDictionaries.gruntShortNames[0])) {
				AppUtils.showWarningToast("Przed dodaniem zdjęć należy podać wysokość stropu i nazwę gruntu.");
				return;
			}
			// A layer without photosPath cannot receive photos; the same value is passed to the
			// camera under levelPhotosHashKey.
			String photosPath = currentLayer.photosPath;
			if (photosPath == null || photosPath.isEmpty()) {
				AppUtils.showWarningToast("Nie można dodawać zdjęć do projektów utworzonych na poprzednich wersjach aplikacji");
				return;
			}
			CoreActivity activity = (CoreActivity) getActivity();
			Intent cameraIntent = new Intent(activity, CameraActivity.class);
			// The camera activity receives the project name, the quabebex name, the project id, a
			// file name built from the top and the soil code, and the layer's photosPath.
			cameraIntent.putExtra(GeoDictionaries.projectNameKey, activity.getCore().projectName);
			cameraIntent.putExtra(GeoDictionaries.quabebexNameKey, activity.getCore().name);
			cameraIntent.putExtra(GeoDictionaries.projectIdKey, activity.getCore().project_id);
			cameraIntent.putExtra(GeoDictionaries.coreLevelKey,
					CameraActivity.sanitizeFileName(strop, grunt));
			cameraIntent.putExtra(GeoDictionaries.levelPhotosHashKey, currentLayer.photosPath);
			startActivity(cameraIntent);
		} catch (NumberFormatException ex) {
			AppUtils.showWarningToast("Przed dodaniem zdjęć należy podać poprawną wysokość stropu.");
		}
	}

	private void onStropFocusChanged(View v, boolean hasFocus) {
		// When focus is lost, a valid number is copied into currentLayer.strop. Anything
		// unparsable, including empty text, clears the field and leaves currentLayer.strop
		// unchanged.
		if (!hasFocus) {
			try {
				double value = Double.valueOf(stropEdit.getText().toString());
				currentLayer.strop = value;
			} catch (NumberFormatException e) {
				stropEdit.setText("");
			}
		}
	}

	// Opens a dialog where the user can add or edit a note for this layer
	private void showNotesDialog(LayoutInflater inflater, View v) {
		// The dialog size is a fraction of the screen: a 1080×2340 display gives 972×1170 pixels.
		int width  = (int)(getResources().getDisplayMetrics().widthPixels  * 0.90);
		int height = (int)(getResources().getDisplayMetrics().heightPixels * 0.50);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View noteView = inflater.inflate(R.layout.add_notes_layer, null);
		Button closeBtn = noteView.findViewById(R.id.close_btn);
		Button saveBtn  = noteView.findViewById(R.id.save_btn);
		EditText notesText = noteView.findViewById(R.id.notes_layer);
		notesText.setText(currentLayer.notatka);

		noteView.setMinimumHeight(height);
		noteView.setMinimumWidth(width);
		builder.setView(noteView);

		AlertDialog dialog = builder.create();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// The current window attributes are copied and only width and height are replaced before
		// they are applied.
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width  = width;
		lp.height = height;
		dialog.getWindow().setAttributes(lp);
		dialog.show();

		// Close discards the text. Save passes it through replaceInvalidChars and stores it in
		// currentLayer.notatka.
		closeBtn.setOnClickListener(v2 -> dismissDialog(dialog, v2));
		saveBtn.setOnClickListener(v2 -> saveNoteFromDialog(notesText, dialog, v2));
	}

	// Converts raw RQD field value into a percentage and updates the label
	private void onRqdFocusChanged(View v, boolean hasFocus) {
		if (!hasFocus) updatePercentValue(rqdET, rqdValue);
	}

	/**
	 * SCR and TCR follow the same rule as RQD: the label is recomputed only when the field loses
	 * focus.
	 */
	private void onScrFocusChanged(View v, boolean hasFocus) {
		if (!hasFocus) updatePercentValue(scrET, scrValue);
	}

	private void onTcrFocusChanged(View v, boolean hasFocus) {
		if (!hasFocus) updatePercentValue(tcrET, tcrValue);
	}

	// Enables or disables the flush escape quantity field based on checkbox state
	private void onUcieczaChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking clears the amount, so readLevelFromViews then stores DOUBLE_DEFAULT for
		// ucieczkaPluczkiIlosc.
		ucieczaPluczkiIloscET.setEnabled(isChecked);
		if (!isChecked) ucieczaPluczkiIloscET.setText("");
	}

	// Listener dla przycisku przełaczajacego Soil ↔ Rock
	private void onRockImgClick(View v) {
		// The toggle clears the soil label. applyRockMode then switches the icon, the stan spinner
		// and the rock-only fields to the new mode.
		toggleRockMode();
		applyRockMode(isRockType);
	}

	private void onRockSpinnerClick(View v) {
		// The width is reset to the full screen width before each show.
		rockPopup.setWidth(getResources().getDisplayMetrics().widthPixels);
		rockPopup.show();
	}

	private void onRockItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Popup items are display names, full or short depending on settings. translateGrunt turns
		// them into the short code that applyGruntStan expects, and applyGruntStan then resets the
		// stan spinner to its first entry.
		String selectedName = rockPopupAdapter.getItem(position);
		rockSpinnerBtn.setText(selectedName);
		applyGruntStan(translateGrunt(selectedName));
		rockPopup.dismiss();
	}

	private static void dismissDialog(AlertDialog dialog, View v) {
		dialog.cancel();
	}

	private void saveNoteFromDialog(EditText notesText, AlertDialog dialog, View v) {
		currentLayer.notatka = AppUtils.replaceInvalidChars(notesText.getText().toString());
		dialog.cancel();
	}

	/**
	 * The arguments may carry a CoreLevel under "layer" and its position under positionKey.
	 * Without a layer the form starts blank.
	 */
	public static NewCore newInstance(Bundle args) {
		NewCore fragment = new NewCore();
		fragment.setArguments(args);
		return fragment;
	}

	// ── State helpers ─────────────────────────────────────────────────────────

	// Reads all field values from the views into a CoreLevel object
	private final CoreLevel readLevelFromViews() {
		// The top is parsed first and without a catch, so an empty or bad top throws before any
		// other field changes. saveLayer and onSaveInstanceState catch that exception.
		currentLayer.strop = Double.parseDouble(stropEdit.getText().toString());
		currentLayer.grunt = getSelectedGruntCode();
		// Spinner positions index the short arrays even when setupSpinners filled a spinner with
		// the full list, so each full array has to keep the same order as its short one.
		currentLayer.wilgotnosc = GeoDictionaries.moistureShort[wilgotnoscSpinner.getSelectedItemPosition()];
		currentLayer.barwa = kolorEdit.getText().toString();
		currentLayer.stratygrafia = GeoDictionaries.stratigraphyShort[stratygrafiaSpinner.getSelectedItemPosition()];
		currentLayer.geneza = GeoDictionaries.originShort[genezaSpinner.getSelectedItemPosition()];
		// getStanWarstwy picks its list by the soil type just read, which matches the adapter
		// applyGruntStan installed for that type.
		currentLayer.stanWarstwy = getStanWarstwy(currentLayer.grunt, stanWarstwySpinner.getSelectedItemPosition());
		currentLayer.charakterystyka = GeoDictionaries.rockJointing[charakterystykaSpinner.getSelectedItemPosition()];
		currentLayer.twardosc = GeoDictionaries.rockHardness[twardoscSpinner.getSelectedItemPosition()];
		currentLayer.zwietrzenie = GeoDictionaries.rockWeathering[stopienZwietrzeniaSpinner.getSelectedItemPosition()];
		currentLayer.odlegloscSpekan = odlegloscSpekanET.getText().toString();
		currentLayer.thiel = GeoDictionaries.thielTest[thielSpinner.getSelectedItemPosition()];
		currentLayer.hcl = GeoDictionaries.hclReaction[hclSpinner.getSelectedItemPosition()];
		currentLayer.ucieczkaPluczki = ucieczaPluczkiCB.isChecked();
		// An empty flush amount and an unparsable one both become DOUBLE_DEFAULT.
		try {
			if(!ucieczaPluczkiIloscET.getText().toString().isEmpty())
				currentLayer.ucieczkaPluczkiIlosc = Double.valueOf(ucieczaPluczkiIloscET.getText().toString());
			else
				currentLayer.ucieczkaPluczkiIlosc = CoreLevel.DOUBLE_DEFAULT;
		}catch(NumberFormatException e) {
			currentLayer.ucieczkaPluczkiIlosc = CoreLevel.DOUBLE_DEFAULT;
		}
		try {
			// An empty dip angle resets katZapadania to INTEGER_DEFAULT. A bad one leaves the
			// previous value unchanged, and only a warning is logged.
			if(!katZapadaniaET.getText().toString().isEmpty())
				currentLayer.katZapadania = Integer.parseInt(katZapadaniaET.getText().toString());
			else
				currentLayer.katZapadania = CoreLevel.INTEGER_DEFAULT;
		}catch(NumberFormatException e) {
			Log.w("NewCore", "Integer conversion error");
		}
		try {
			// The percentage labels are parsed here, not the raw inputs. The label holds EM_DASH
			// when there is no value, and that case resets the field to DOUBLE_DEFAULT.
			if(!tcrValue.getText().toString().isEmpty() &&
					!tcrValue.getText().toString().equals(AppUtils.EM_DASH)){
				currentLayer.tcr = Double.parseDouble(tcrValue.getText().toString());
			} else
				currentLayer.tcr = CoreLevel.DOUBLE_DEFAULT;

		}catch (NumberFormatException ex){
			// On a badly formatted label the previous tcr stays and only a warning is shown. scr
			// and rqd below behave the same way.
			AppUtils.showWarningToast("Zapis współczynnika TCR się nie powiódł, zły format");
		}
		try {
			if(!scrValue.getText().toString().isEmpty() &&
					!scrValue.getText().toString().equals(AppUtils.EM_DASH))
				currentLayer.scr = Double.parseDouble(scrValue.getText().toString());
			else
				currentLayer.scr = CoreLevel.DOUBLE_DEFAULT;
		}catch (NumberFormatException ex){
			AppUtils.showWarningToast("Zapis współczynnika SCR się nie powiódł, zły format");
		}
		try {
			if(!rqdValue.getText().toString().isEmpty() &&
					!rqdValue.getText().toString().equals(AppUtils.EM_DASH))
				currentLayer.rqd = Double.parseDouble(rqdValue.getText().toString());
			else
				currentLayer.rqd = CoreLevel.DOUBLE_DEFAULT;
		}catch (NumberFormatException ex){
			AppUtils.showWarningToast("Zapis współczynnika RQD się nie powiódł, zły format");
		}



		// Returns currentLayer itself, not a new object.
		return currentLayer;
	}

	// Writes all CoreLevel values back into the corresponding views
	void fillViewsFromLevel(CoreLevel layer) {
		int position;

		// The note is copied only when non-empty, so an empty note never overwrites one already on
		// currentLayer.
		if (!layer.notatka.isEmpty()) this.currentLayer.notatka = layer.notatka;
		stropEdit.setText(String.valueOf(layer.strop));
		kolorEdit.setText(layer.barwa);
		// A soil missing from the selected list is added first, and selectGrunt then rebuilds the
		// popup and the mode. A known soil only updates the label. A null soil shows EM_DASH.
		if (layer.grunt != null){
			if (AppUtils.findSelectedIndex(layer.grunt) == -1){
				AppUtils.addToSelectedSoils(layer.grunt);
				selectGrunt(layer.grunt);
			}
			else showGruntName(layer.grunt);
		}
		else {
			rockSpinnerBtn.setText(AppUtils.EM_DASH);
		}
		if (layer.stanWarstwy != null) {
			// applyGruntStan installs the list for this soil type before the saved value is looked
			// up by position in that list.
			applyGruntStan(layer.grunt);
			if (layer.stanWarstwy.isEmpty() || layer.stanWarstwy.equals(AppUtils.EM_DASH))
				stanWarstwySpinner.setSelection(0);
			else
				stanWarstwySpinner.setSelection(stanWarstwyAdapter.getPosition(layer.stanWarstwy));
		}
		if (layer.wilgotnosc != null) {
			// indexOf maps each stored short value back to a spinner position in the same array
			// readLevelFromViews indexes.
			position = AppUtils.indexOf(GeoDictionaries.moistureShort, layer.wilgotnosc);
			wilgotnoscSpinner.setSelection(position);
		}
		if (layer.twardosc != null) {
			position = AppUtils.indexOf(GeoDictionaries.rockHardness, layer.twardosc);
			twardoscSpinner.setSelection(position);
		}
		if (layer.geneza != null) {
			position = AppUtils.indexOf(GeoDictionaries.originShort, layer.geneza);
			genezaSpinner.setSelection(position);
		}
		if (layer.charakterystyka != null) {
			position = AppUtils.indexOf(GeoDictionaries.rockJointing, layer.charakterystyka);
			charakterystykaSpinner.setSelection(position);
		}
		if (layer.zwietrzenie != null) {
			position = AppUtils.indexOf(GeoDictionaries.rockWeathering, layer.zwietrzenie);
			stopienZwietrzeniaSpinner.setSelection(position);
		}
		if (layer.thiel != null) {
			position = AppUtils.indexOf(GeoDictionaries.thielTest, layer.thiel);
			thielSpinner.setSelection(position);
		}
		if (layer.hcl != null) {
			position = AppUtils.indexOf(GeoDictionaries.hclReaction, layer.hcl);
			hclSpinner.setSelection(position);
		}
		odlegloscSpekanET.setText(layer.odlegloscSpekan);
		if (layer.stratygrafia != null) {
			// Stratigraphy is looked up in the short list first, then in the full list, and falls
			// back to the first entry when neither contains it.
			position = AppUtils.indexOf(GeoDictionaries.stratigraphyShort, layer.stratygrafia);
			if (position != -1)
				stratygrafiaSpinner.setSelection(position);
			else {
				position = AppUtils.indexOf(GeoDictionaries.stratigraphy, layer.stratygrafia);
				stratygrafiaSpinner.setSelection(position != -1 ? position : 0);
			}
		}
		// The checkbox reads currentLayer, which onCreateView built from this same layer before
		// calling this method.
		ucieczaPluczkiCB.setChecked(currentLayer.ucieczkaPluczki);
		ucieczaPluczkiIloscET.setEnabled(currentLayer.ucieczkaPluczki);
		// Only a positive amount is written to the field; otherwise the field keeps its current
		// text.
		if(layer.ucieczkaPluczkiIlosc > 0)
			ucieczaPluczkiIloscET.setText(layer.ucieczkaPluczkiIlosc.toString());

		// A negative coefficient is shown as EM_DASH, and readLevelFromViews turns EM_DASH back
		// into DOUBLE_DEFAULT. tcr and scr below follow the same rule.
		if(layer.rqd < 0.0) {
			rqdValue.setText(AppUtils.EM_DASH);
		}
		else {
			rqdValue.setText(layer.rqd.toString());
		}

		if(layer.tcr < 0.0) {
			tcrValue.setText(AppUtils.EM_DASH);
		}
		else {
			tcrValue.setText(layer.tcr.toString());
		}

		if(layer.scr < 0.0) {
			scrValue.setText(AppUtils.EM_DASH);
		}
		else {
			scrValue.setText(layer.scr.toString());
		}
		// The dip angle field is left untouched when the value is INTEGER_DEFAULT.
		if(!layer.katZapadania.equals(CoreLevel.INTEGER_DEFAULT))
			katZapadaniaET.setText(layer.katZapadania.toString());
		// These values have no view here, and readLevelFromViews never sets them. Copying them
		// into currentLayer keeps them in the layer that saveLayer hands on.
		currentLayer.odlegloscSpekan = layer.odlegloscSpekan;
		currentLayer.zwierciadloNawiercone = layer.zwierciadloNawiercone;
		currentLayer.zwierciadloUstalone = layer.zwierciadloUstalone;
		currentLayer.sacznie = layer.sacznie;

	}

	// ── UI builders ───────────────────────────────────────────────────────────

	private void setupSpinners() {
		// rockPopup is created here and anchored under the soil button. selectGrunt and
		// cancelEditing use it, so this method must run before bindRockListeners.
		rockPopup = new ListPopupWindow(getActivity());
		rockPopup.setAnchorView(rockSpinnerBtn);
		// Moisture, stratigraphy and origin show short or full names depending on the setting; the
		// other spinners here ignore the setting.
		if (appSettings.useShortNames()) {
			wilgotnoscAdapter = new ArrayAdapter<>(AppController.appContext,
					R.layout.spinner_element_layout, GeoDictionaries.moistureShort);
			stratygrafiaAdapter = new ArrayAdapter<>(AppController.appContext,
					R.layout.spinner_element_layout, GeoDictionaries.stratigraphyShort);
			genezaAdapter = new ArrayAdapter<>(AppController.appContext,
					R.layout.spinner_element_layout, GeoDictionaries.originShort);
		} else {
			wilgotnoscAdapter = new ArrayAdapter<>(AppController.appContext,
					R.layout.spinner_element_layout, GeoDictionaries.moistureFull);
			stratygrafiaAdapter = new ArrayAdapter<>(AppController.appContext,
					R.layout.spinner_element_layout, GeoDictionaries.stratigraphy);
			genezaAdapter = new ArrayAdapter<>(AppController.appContext,
					R.layout.spinner_element_layout, GeoDictionaries.originFull);
		}

		// The stan spinner starts with the rock condition list; applyRockMode and applyGruntStan
		// replace it later.
		stanWarstwyAdapter = new ArrayAdapter<>(AppController.appContext,
				R.layout.spinner_element_layout, GeoDictionaries.rockConditionShort);
		stanWarstwyAdapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);
		stanWarstwySpinner.setAdapter(stanWarstwyAdapter);

		wilgotnoscAdapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);
		wilgotnoscSpinner.setAdapter(wilgotnoscAdapter);

		twardoscAdapter = new ArrayAdapter<>(AppController.appContext,
				R.layout.spinner_element_layout, GeoDictionaries.rockHardness);
		twardoscAdapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);
		twardoscSpinner.setAdapter(twardoscAdapter);

		charakterystykaAdapter = new ArrayAdapter<>(AppController.appContext,
				R.layout.spinner_element_layout, GeoDictionaries.rockJointing);
		charakterystykaAdapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);
		charakterystykaSpinner.setAdapter(charakterystykaAdapter);

		zwietrzenieAdapter = new ArrayAdapter<>(AppController.appContext,
				R.layout.spinner_element_layout, GeoDictionaries.rockWeathering);
		zwietrzenieAdapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);
		stopienZwietrzeniaSpinner.setAdapter(zwietrzenieAdapter);

		thielAdapter = new ArrayAdapter<>(AppController.appContext,
				R.layout.spinner_element_layout, GeoDictionaries.thielTest);
		thielAdapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);
		thielSpinner.setAdapter(thielAdapter);

		hclAdapter = new ArrayAdapter<>(AppController.appContext,
				R.layout.spinner_element_layout, GeoDictionaries.hclReaction);
		hclAdapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);
		hclSpinner.setAdapter(hclAdapter);

		stratygrafiaAdapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);
		stratygrafiaSpinner.setAdapter(stratygrafiaAdapter);

		genezaAdapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);
		genezaSpinner.setAdapter(genezaAdapter);
	}

	/**
	 * Depends on rockPopup from setupSpinners and on currentLayer.grunt already being set. For a
	 * blank form onCreateView calls resetGrunt first.
	 */
	private void bindRockListeners() {
		selectGrunt(currentLayer.grunt);   // rock mode set after grunt list is filtered
		applyRockMode(isRockType);
		rockImg.setOnClickListener(this::onRockImgClick);
		rockSpinnerBtn.setOnClickListener(this::onRockSpinnerClick);
		rockPopup.setOnItemClickListener(this::onRockItemSelected);
	}


	/**
	 * Builds a fresh adapter for the given list, re-enables the spinner and resets it to index 0,
	 * so the previous selection is discarded. setStanDisabled undoes the enabling.
	 */
	private void setStanWarstwyOptions(String[] options) {
		stanWarstwyAdapter = new ArrayAdapter<>(AppController.appContext,
				R.layout.spinner_element_layout, options);
		stanWarstwyAdapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);
		stanWarstwySpinner.setEnabled(true);
		stanWarstwySpinner.setAdapter(stanWarstwyAdapter);
		stanWarstwySpinner.setSelection(0);
	}

	private void setupColorAdapter() {
		// Colour suggestions come from a string array resource. kolorEdit still accepts free text,
		// and validateLevelFields only requires it to be non-blank.
		ArrayAdapter<CharSequence> colorAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.colors_array, R.layout.spinner_dropdown_item);
		kolorEdit.setAdapter(colorAdapter);
	}

	// Rescales the text and all icon views so they match the EditText height
	void applyImageSizes() {
		// Sizes are known only after layout, so a one-shot global layout listener measures
		// stropEdit and removes itself before resizing anything.
		ViewTreeObserver observer = stropEdit.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				stropEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int h = stropEdit.getHeight();
				// Text is 55% of the field height: a 100 px field gives 55 px text.
				int textSize = (int) (h * 0.55);
				stropEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				kolorEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				scrET.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				tcrET.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				rqdET.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				odlegloscSpekanET.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				katZapadaniaET.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				ucieczaPluczkiIloscET.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				for (View icon : new View[]{
						heightImg, barwaImg, rockImg, rockAdditionsButtonLayout,
						stanImg, wilgotnoscImg, stratygrafiaImg, genezaImg,
						twardoscImg,
						charakterystykaImg, zwietrzenieImg,
						odlegloscImg, katZapadaniaImg,
						thielImg, hclImg}) {
					// Each icon's width is set to the field height, so a 100 px field gives 100 px
					// wide icons.
					icon.getLayoutParams().width = h;
					icon.requestLayout();
				}
			}
		});
	}

	String translateGrunt(String name) {
		// With short names on, popup items already are codes. Otherwise the full name's index in
		// gruntFullNames selects the code at the same index in gruntShortNames. An unknown name
		// shows an error and yields EM_DASH.
		if (appSettings.useShortNames()) return name;
		int index = AppUtils.indexOf(GeoDictionaries.gruntFullNames, name);
		if (index < 0) {
			AppUtils.showErrorToast("Błąd przy odczytywaniu gruntu");
			return AppUtils.EM_DASH;
		}
		return GeoDictionaries.gruntShortNames[index];
	}

	// Builds the fragment arguments from the saved instance state
	Bundle restoreState(Bundle savedState) {
		// After recreation, this is the only place in this class that sets layerSaver.
		layerSaver = ((CoreActivity) getActivity()).getNavListener();
		Bundle args = savedState;
		// When the saved state holds a layer, a new Bundle with just that layer and its position
		// (-1 for a new layer) replaces the original arguments. Otherwise the original arguments
		// are used.
		if (savedState.getParcelable("layer") != null) {
			int positionFromBundle = savedState.getInt(
					GeoDictionaries.positionKey, -1);
			CoreLevel layerFromBundle =
					savedState.getParcelable("layer");
			if (layerFromBundle != null) {
				args = new Bundle();
				args.putParcelable("layer", layerFromBundle);
				args.putInt(GeoDictionaries.positionKey, positionFromBundle);
				return args;
			} else return getArguments();
		} else return getArguments();
	}

	// ── Public methods ────────────────────────────────────────────────────────

	// Closes the rock popup and passes an empty result back
	public void cancelEditing() {
		// The empty Bundle has no "layer" key, which is what separates a cancel from saveLayer's
		// result.
		if (rockPopup.isShowing()) rockPopup.dismiss();
		layerSaver.onStepChanged(new Bundle());
	}

	// Validates the layer and passes it back to the parent activity
	public void saveLayer() {
		CoreLevel layer;
		// A bad top stops the save before validation. Other bad numbers only warn inside
		// readLevelFromViews, and the save continues.
		try {
			layer = readLevelFromViews();
		} catch (NumberFormatException e) {
			AppUtils.showErrorToast("Nie udało się zapisać wartstwy. Niepoprawna wartość stropu.");
			return;
		}

		Bundle result = new Bundle();
		result.putParcelable("layer", layer);

		// validateLevel shows its own error toast, so a failed check simply returns without a
		// hand-off.
		if (!validateLevel(layer, layerIndex)) return;

		// The position is added only for edits, so its absence marks a new layer.
		if (layerIndex != -1)
			result.putInt(GeoDictionaries.positionKey, layerIndex);

		layerSaver.onStepChanged(result);
	}

	/**
	 * Selects a soil by its short name, updates the dropdown list and label.
	 */
	void selectGrunt(String gruntName) {
		// An empty name is treated as no selection, and no selection counts as rock mode. A SKALA
		// code filters the popup to rocks; any other code filters it to non-rocks.
		if (gruntName.isEmpty()) gruntName = AppUtils.EM_DASH;
		isRockType = (TypGruntu.getType(gruntName) == TypGruntu.Typ.SKALA)
				|| gruntName.equals(AppUtils.EM_DASH);
		filterGruntList(isRockType);
		rockPopupAdapter = new ArrayAdapter<>(AppController.appContext,
				R.layout.spinner_element_layout_soil, rockItems);
		rockPopupAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		rockPopup.setAdapter(rockPopupAdapter);
		showGruntName(gruntName);
	}

	/**
	 * Restores the grunt display to default state (no selection).
	 */
	void resetGrunt() {
		// Puts the form in rock mode and clears the soil on currentLayer. The label is set later,
		// when bindRockListeners calls selectGrunt.
		isRockType = true;
		applyRockMode(true);
		currentLayer.grunt = AppUtils.EM_DASH;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Shows the current grunt name in the label.
	 */
	void showGruntName(String gruntName) {
		// The inverse of translateGrunt: the short code's index in gruntShortNames selects the
		// full name at the same index. An unknown code shows an error and an EM_DASH label.
		if (appSettings.useShortNames()) {
			rockSpinnerBtn.setText(gruntName);
		} else {
			int index = AppUtils.indexOf(GeoDictionaries.gruntShortNames, gruntName);
			if (index < 0) {
				AppUtils.showErrorToast("Błąd przy odczytywaniu gruntu");
				rockSpinnerBtn.setText(AppUtils.EM_DASH);
			} else {
				rockSpinnerBtn.setText(GeoDictionaries.gruntFullNames[index]);
			}
		}
	}

	/**
	 * Grays out or enables the form based on rock/soil mode.
	 */
	void applyRockMode(boolean rockMode) {
		// Soil mode disables the stan spinner and clears the rock-only fields. Rock mode installs
		// the rock condition list and enables those fields. Values cleared by disableFields are
		// not restored when switching back.
		if (!rockMode) {
			rockImg.setImageDrawable(getResources().getDrawable(R.drawable.layer_soil, null));
			setStanDisabled();
			disableFields(); //Disables rock dependent fields
		} else {
			rockImg.setImageDrawable(getResources().getDrawable(R.drawable.rock_icon, null));
			applyRockLayout();
			enableFields();
		}
	}

	/**
	 * Configures rock/soil representation of spinner based on grunt type.
	 */
	void applyGruntStan(String gruntCode) {
		// No selection leaves the stan spinner unchanged. BRAK and ORGANICZNE disable it, while
		// SKALA, SPOISTY and NIESPOISTY each install their own list, which resets the selection to
		// index 0. Any other type changes nothing.
		if (gruntCode.equals(AppUtils.EM_DASH)) {
			return;
		}
		TypGruntu.Typ type = TypGruntu.getType(gruntCode);
		switch (type) {
			case BRAK: case ORGANICZNE: setStanDisabled(); break;
			case SKALA: applyRockLayout(); break;
			case SPOISTY: applyPlasticityLayout(); break;
			case NIESPOISTY: applyDensityLayout(); break;
		}
	}

	private void setStanDisabled() {
		// Index 0 is selected so that a later read by position starts from the first entry.
		stanWarstwySpinner.setEnabled(false);
		stanWarstwySpinner.setSelection(0);
		stanImg.setImageDrawable(getResources().getDrawable(R.drawable.denided_icon, null));
	}

	/**
	 * Reads the grunt short name from the header label.
	 */
	final String getSelectedGruntCode() {
		// The label's position in selectedNames is turned into a soil code by soilCodeByIndex. An
		// unmatched label shows an error and -1 is passed on.
		String fullName = rockSpinnerBtn.getText().toString();
		int position = GeoDictionaries.selectedNames.indexOf(fullName);
		if (position < 0) AppUtils.showErrorToast("Internal: Could not save the soil type");
		return AppUtils.soilCodeByIndex(position);
	}

	/**
	 * Maps selected spinner index to a stan warstwy value.
	 */
	String getStanWarstwy(String grunt, int index) {
		// The index comes from stanWarstwySpinner and is read against the list that applyGruntStan
		// installed for the same type. A SPOISTY soil at position 2 yields plasticityShort[2].
		// Types without a list give EM_DASH.
		if (grunt.equals(AppUtils.EM_DASH)) {
			return AppUtils.EM_DASH;
		}
		TypGruntu.Typ type = TypGruntu.getType(grunt);
		switch (type) {
			case SKALA: return GeoDictionaries.rockConditionShort[index];
			case SPOISTY: return GeoDictionaries.plasticityShort[index];
			case NIESPOISTY: return GeoDictionaries.densityShort[index];
			default: return AppUtils.EM_DASH;
		}
	}

	/** Fills the rock list with all rock types or soil types.
	 */
	void filterGruntList(boolean rockMode) {
		// Entry 0 of selectedNames is kept in both modes. Each later entry goes to the rock list
		// when soilCodeByIndex of its position is SKALA, and to the soil list otherwise. With
		// entry 0, a rock and a soil, rock mode yields entry 0 and the rock.
		List<String> filtered = new ArrayList<>();
		filtered.add(GeoDictionaries.selectedNames.get(0)); // zawsze pierwszy
		for (int i = 1; i < GeoDictionaries.selectedNames.size(); i++) {
			TypGruntu.Typ type = TypGruntu.getType(AppUtils.soilCodeByIndex(i));
			boolean isRock = (type == TypGruntu.Typ.SKALA);
			if (rockMode ? isRock : !isRock) {
				filtered.add(GeoDictionaries.selectedNames.get(i));
			}
		}
		rockItems = filtered;
	}

	/**
	 * Toggles between Soil and Rock modes by swapping the isRockType flag
	 */
	void toggleRockMode() {
		// Rebuilds the popup for the new mode and resets the label to EM_DASH, so a soil from the
		// old mode is not left on screen. currentLayer.grunt changes only when the form is read on
		// save.
		isRockType = !isRockType;
		filterGruntList(isRockType);
		rockPopupAdapter = new ArrayAdapter<>(AppController.appContext,
				R.layout.spinner_element_layout_soil, rockItems);
		rockPopupAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		rockPopup.setAdapter(rockPopupAdapter);
		rockSpinnerBtn.setText(AppUtils.EM_DASH);
	}

	/**
	 * Clears and disables all rock-only fields.
	 */
	void disableFields() {
		// Spinners go back to their first entries, text fields are cleared and the percentage
		// labels return to EM_DASH. readLevelFromViews then stores first entries and default
		// numbers for all of them in soil mode.
		twardoscSpinner.setSelection(0);
		twardoscSpinner.setEnabled(false);
		twardoscSpinner.setClickable(false);

		charakterystykaSpinner.setSelection(0);
		charakterystykaSpinner.setEnabled(false);
		charakterystykaSpinner.setClickable(false);

		stopienZwietrzeniaSpinner.setSelection(0);
		stopienZwietrzeniaSpinner.setEnabled(false);
		stopienZwietrzeniaSpinner.setClickable(false);

		odlegloscSpekanET.setText("");
		odlegloscSpekanET.setEnabled(false);
		odlegloscSpekanET.setClickable(false);

		thielSpinner.setSelection(0);
		thielSpinner.setEnabled(false);
		thielSpinner.setClickable(false);

		hclSpinner.setSelection(0);
		hclSpinner.setEnabled(false);
		hclSpinner.setClickable(false);

		scrET.setText("");
		scrValue.setText(AppUtils.EM_DASH);
		scrET.setEnabled(false);
		scrET.setClickable(false);

		rqdET.setText("");
		rqdValue.setText(AppUtils.EM_DASH);
		rqdET.setEnabled(false);
		rqdET.setClickable(false);

		tcrET.setText("");
		tcrValue.setText(AppUtils.EM_DASH);
		tcrET.setEnabled(false);
		tcrET.setClickable(false);

		katZapadaniaET.setText("");
		katZapadaniaET.setEnabled(false);
		katZapadaniaET.setClickable(false);
	}

	/**
	 * Re-enables all rock-only fields.
	 */
	void enableFields() {
		// Only the enabled state is restored here; values cleared by disableFields stay cleared.
		twardoscSpinner.setEnabled(true);
		twardoscSpinner.setClickable(true);

		charakterystykaSpinner.setEnabled(true);
		charakterystykaSpinner.setClickable(true);

		stopienZwietrzeniaSpinner.setEnabled(true);
		stopienZwietrzeniaSpinner.setClickable(true);

		odlegloscSpekanET.setEnabled(true);
		odlegloscSpekanET.setClickable(true);

		thielSpinner.setEnabled(true);
		thielSpinner.setClickable(true);

		hclSpinner.setEnabled(true);
		hclSpinner.setClickable(true);

		tcrET.setEnabled(true);
		tcrET.setClickable(true);

		scrET.setEnabled(true);
		scrET.setClickable(true);

		rqdET.setEnabled(true);
		rqdET.setClickable(true);

		katZapadaniaET.setEnabled(true);
		katZapadaniaET.setClickable(true);
	}

	/**
	 * The raw length is divided by the core's dlugoscKroku and scaled to percent: 0.75 with a
	 * dlugoscKroku of 1.5 gives 50. A non-positive dlugoscKroku leaves the label unchanged. An
	 * unparsable entry, including empty text, only shows a warning.
	 */
	void updatePercentValue(EditText source, AppCompatTextView target) {
		try {
			Double val = Double.valueOf(source.getText().toString());
			Core core = ((CoreActivity) getActivity()).getCore();
			if (core.dlugoscKroku <= 0) return; // safety guard against divide-by-zero
			Double result = (val / core.dlugoscKroku) * 100.0;
			target.setText(AppUtils.oneDecimalFormat.format(result));
		} catch (NumberFormatException e) {
			AppUtils.showWarningToast("Niepoprawna wartość: " + source.getText().toString());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The position is saved only for edits; restoreState reads it back with -1 as the default.
		if (layerIndex != -1)
			outState.putInt(GeoDictionaries.positionKey, layerIndex);
		// The current form state is written into the saved state; an empty or non-numeric top
		// cannot be read, so then only the position is kept.
		try {
			outState.putParcelable("layer", readLevelFromViews());
		} catch (NumberFormatException e) {
			// empty top field
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Built from the application context. It must exist before onCreateView, where
		// setupSpinners reads it.
		appSettings = new UserSession(getActivity().getApplicationContext());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_layers, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without saved state the fragment arguments are used; after recreation, restoreState
		// supplies them.
		Bundle args = getArguments();
		if(savedInstanceState != null) {
			args = restoreState(savedInstanceState);
		}

		View view = inflater.inflate(
				R.layout.edit_core_layout, container, false);
		ButterKnife.bind(this, view);

		// Obsluga górnego toolbar'a

		this.layerToolbar = view.findViewById(R.id.layer_toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(layerToolbar);
		// The toolbar becomes the activity's action bar, so the menu from onCreateOptionsMenu is
		// placed on it; its jump button saves the layer.
		this.jumpToLayersButton = layerToolbar.findViewById(R.id.jumpToLayers);
		jumpToLayersButton.setOnClickListener(this::onJumpToLayersClick);

		// Tworzymy obiekt, ktory jest dynamicznei modyfikowany na formularzu
		currentLayer = new CoreLevel();

		// Order matters here: the spinners and rockPopup must exist before any mode is applied,
		// and currentLayer must be set before bindRockListeners reads its grunt.
		setupSpinners();
		setupColorAdapter();
		applyImageSizes();

		if(args != null) {
			CoreLevel layerFromBundle = args.getParcelable("layer");
			// getInt without a default returns 0 when the key is missing.
			int positionFromBundle = args.getInt(GeoDictionaries.positionKey);
			if (layerFromBundle != null) {
				this.currentLayer = new CoreLevel(layerFromBundle);
				this.layerIndex = positionFromBundle;
				// bindRockListeners runs before fillViewsFromLevel, so the mode switch, which can
				// clear rock-only fields, happens before the saved values are written into the
				// views.
				bindRockListeners();
				fillViewsFromLevel(this.currentLayer);
			} else {
				// A blank form: resetGrunt sets grunt to EM_DASH, so bindRockListeners starts in
				// rock mode with nothing selected.
				resetGrunt();
				bindRockListeners();
			}
		}
		else{
			resetGrunt();
			bindRockListeners();
		}

		addPhotosCore.setOnClickListener(this::onAddPhotosClick);
		// These focus-loss listeners keep currentLayer.strop and the percentage labels up to date
		// between saves.
		stropEdit.setOnFocusChangeListener(this::onStropFocusChanged);
		addNote.setOnClickListener(v -> showNotesDialog(inflater, v));
		rqdET.setOnFocusChangeListener(this::onRqdFocusChanged);
		scrET.setOnFocusChangeListener(this::onScrFocusChanged);
		tcrET.setOnFocusChangeListener(this::onTcrFocusChanged);
		ucieczaPluczkiCB.setOnCheckedChangeListener(this::onUcieczaChanged);

		return view;
	}

}
