/*
 * Drives the core level form (NewCore) inside CoreActivity. The add button opens the form in
 * root_frame, and jumpToLayers validates it: it either stores the level and goes back to the
 * CoreLevels list, or shows a refusal message and keeps the form. The tests add a fully filled
 * rock level and check every stored field. They refuse tops below the core's depth, above the
 * previous level, or other than 0 for the first level, and refuse a level with no rock or soil.
 * They also check the level order, editing by tap, removal by long press, soil mode switching, and
 * recreating the activity while the form is open. The activity field is set by each test, and the
 * helpers read it.
 */
package com.pr.itsolutions.geoaid.fragments;

import static com.pr.itsolutions.geoaid.adapters.QuabebexLayersAdapterTest.longPress;
import static com.pr.itsolutions.geoaid.adapters.QuabebexLayersAdapterTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivity;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivityTest;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.CoreLevel;
import com.pr.itsolutions.geoaid.types.enums.TypGruntu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.geo.dictionary.GeoDictionaries;

/** The core level form: add, edit, refuse, cancel and remove levels. */
@RunWith(RobolectricTestRunner.class)
public class NewCoreTest extends TestEnv {
    /**
     * Shared by every test: the database singleton and the project created in setUp.
     */
    RoomDBInstance db;
    long projectId;
    /**
     * Set by each test after reopening, and replaced after a recreate; the helpers below always
     * read the current one.
     */
    CoreActivity activity;

    @Before
    public void setUp() {
        logIn();
        db = RoomDBInstance.getInstance();
        projectId = CoreActivityTest.project();
    }

    /**
     * Idles first so that pending fragment transactions have run before the fragment shown in
     * root_frame is read.
     */
    Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_frame);
    }

    View row(int position) {
        return CoreActivityTest.row(activity, position).itemView;
    }

    /**
     * The list must be showing before the add button is clicked, so shown() is called first to
     * settle any pending navigation.
     */
    NewCore openForm() {
        shown();
        activity.findViewById(R.id.add_layer_button).performClick();
        return (NewCore) shown();
    }

    /** Fills a rock level at the given top, picking the first rock of the popup. */
    static void fill(NewCore form, String top) {
        // Sets only the fields a rock level needs to pass validation: top, colour, rock and
        // moisture.
        form.stropEdit.setText(top);
        form.kolorEdit.setText("szary");
        form.rockSpinnerBtn.performClick();
        // Position 1 is the first rock, so the popup has one entry ahead of the rocks.
        form.rockPopup.performItemClick(1);
        // Position 1 picks the first real moisture value.
        form.wilgotnoscSpinner.setSelection(1);
    }

    @Test
    public void aLevelIsAddedInDepthOrderEditedRefusedCancelledAndRemoved() throws Exception {
        CoreActivityTest.storedCore(projectId);
        activity = CoreActivityTest.reopen(projectId);
        // This is the core's live list. Later checks read it after edits without reloading, so
        // they depend on the activity changing this same list in place.
        List<CoreLevel> levels = activity.getCore().coreLevels;

        NewCore form = openForm();
        fill(form, "0");
        form.genezaSpinner.setSelection(1);
        form.stratygrafiaSpinner.setSelection(1);
        form.twardoscSpinner.setSelection(1);
        form.stopienZwietrzeniaSpinner.setSelection(1);
        form.charakterystykaSpinner.setSelection(1);
        form.thielSpinner.setSelection(1);
        form.hclSpinner.setSelection(1);
        form.katZapadaniaET.setText("30");
        form.rqdET.setText("1.5");
        // Losing focus converts the typed value into the RQD shown in rqdValue: here 1.5 gives
        // 75.0, the value later stored in the level.
        form.rqdET.getOnFocusChangeListener().onFocusChange(form.rqdET, false);
        assertEquals("75.0", form.rqdValue.getText().toString());
        // The fluid-loss box is ticked before its amount is typed; the amount 3 is then stored
        // with the level.
        form.ucieczaPluczkiCB.performClick();
        form.ucieczaPluczkiIloscET.setText("3");
        form.addNote.performClick();
        AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.notes_layer)).setText("spękania pionowe");
        // Saving the dialog puts the note on the form's level before the level itself is saved.
        notes.findViewById(R.id.save_btn).performClick();
        activity.findViewById(R.id.jumpToLayers).performClick();

        assertTrue(shown() instanceof CoreLevels);
        // The list is shown at once, but the database write is polled for because it finishes
        // later.
        waitFor(() -> db.coreDao().getCore(projectId, "R-1").coreLevels.size() == 1);
        CoreLevel stored = db.coreDao().getCore(projectId, "R-1").coreLevels.get(0);
        assertEquals(CoreActivityTest.rock(), stored.grunt);
        assertEquals(GeoDictionaries.moistureShort[1], stored.wilgotnosc);
        assertEquals(GeoDictionaries.originShort[1], stored.geneza);
        assertEquals(GeoDictionaries.rockHardness[1], stored.twardosc);
        assertEquals(GeoDictionaries.thielTest[1], stored.thiel);
        assertEquals(Integer.valueOf(30), stored.katZapadania);
        assertEquals(75.0, stored.rqd, 0);
        assertEquals(3.0, stored.ucieczkaPluczkiIlosc, 0);
        assertEquals("spękania pionowe", stored.notatka);

        // A level below the core's depth is refused and the form stays.
        form = openForm();
        fill(form, "10");
        activity.findViewById(R.id.jumpToLayers).performClick();
        // With the core from storedCore, a top of 10 is refused as below its total depth, while
        // the 6 and 3 used next are accepted.
        assertEquals("Dodawana warstwa ma strop poniżej całkowitej głębokości odwiertu", shownMessage(activity));
        // After a refusal the same form stays open, so it is filled again below without reopening.
        assertTrue(shown() instanceof NewCore);
        // A deeper level goes after the first, a shallower one between them.
        fill(form, "6");
        // Tops 0, then 6, then 3 must end up in depth order 0, 3, 6, so 3 is inserted between the
        // two existing levels.
        activity.findViewById(R.id.jumpToLayers).performClick();
        fill(openForm(), "3");
        activity.findViewById(R.id.jumpToLayers).performClick();
        shown();
        assertEquals(3.0, levels.get(1).strop, 0);
        assertEquals(6.0, levels.get(2).strop, 0);

        // Cancel (back) applies nothing.
        fill(openForm(), "8");
        // Back discards the form with its top of 8, so the list still has three levels.
        activity.onBackPressed();
        assertTrue(shown() instanceof CoreLevels);
        assertEquals(3, levels.size());

        // Tap edits the level; a top above the previous level is refused.
        tap(row(1));
        // Tapping row 1 opens the form on the level with top 3, pre-filled as "3.0".
        form = (NewCore) shown();
        assertEquals("3.0", form.stropEdit.getText().toString());
        // A top of 0 is not below the previous level's 0, so it is refused; 4 lies between 0 and 6
        // and is accepted, with the new colour.
        form.stropEdit.setText("0");
        activity.findViewById(R.id.jumpToLayers).performClick();
        assertEquals("Strop modyfikowanej warstwy musi być poniżej warstwy poprzedniej", shownMessage(activity));
        form.stropEdit.setText("4");
        form.kolorEdit.setText("czerwony");
        activity.findViewById(R.id.jumpToLayers).performClick();
        shown();
        assertEquals(4.0, levels.get(1).strop, 0);
        assertEquals("czerwony", levels.get(1).barwa);
        // Editing replaces the level in place; the count stays 3.
        assertEquals(3, levels.size());

        // Long press removes a level, though never the first.
        longPress(row(0));
        // Removing row 0 is ignored, so the count stays 3.
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_layer_btn).performClick();
        assertEquals(3, levels.size());
        longPress(row(2));
        // Removing row 2 (top 6) leaves 0 and 4, so the edited level stays at index 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_layer_btn).performClick();
        assertEquals(2, levels.size());
        assertEquals(4.0, levels.get(1).strop, 0);
    }

    @Test
    public void aNewLevelNeedsTopZeroAndASoilAndSoilModeSwitchesTheStateListAndClearsRockFields() throws Exception {
        CoreActivityTest.storedCore(projectId);
        activity = CoreActivityTest.reopen(projectId);
        NewCore form = openForm();
        // The first level must start at 0, so a top of 1 is refused before the soil is even
        // checked.
        form.stropEdit.setText("1");
        form.kolorEdit.setText("brązowy");
        form.wilgotnoscSpinner.setSelection(1);
        activity.findViewById(R.id.jumpToLayers).performClick();
        assertEquals("Strop pierwszej warstwy powinien wynosić 0", shownMessage(activity));
        form.stropEdit.setText("0");
        activity.findViewById(R.id.jumpToLayers).performClick();
        // With the top fixed, the next refusal is for a missing rock or soil.
        assertEquals("Nie wybrano gruntu/skały", shownMessage(activity));

        // The image switches the form to soil mode, which disables the rock-only hardness spinner.
        form.rockImg.performClick();
        assertFalse(form.twardoscSpinner.isEnabled());
        // Takes the first cohesive code in gruntShortNames, the one that switches the state list
        // to plasticity.
        String cohesive = null;
        for (String code : GeoDictionaries.gruntShortNames) {
            if (cohesive == null && TypGruntu.getType(code) == TypGruntu.Typ.SPOISTY) cohesive = code;
        }
        // The popup lists labels, so the code is mapped to its label through findSelectedIndex and
        // selectedNames, then to its popup position.
        String label = GeoDictionaries.selectedNames.get(com.pr.itsolutions.geoaid.helper.AppUtils.findSelectedIndex(cohesive));
        form.rockSpinnerBtn.performClick();
        form.rockPopup.performItemClick(form.rockItems.indexOf(label));
        // For a cohesive soil the state spinner holds exactly the plasticity list.
        assertEquals(GeoDictionaries.plasticityShort.length, form.stanWarstwySpinner.getAdapter().getCount());
        form.stanWarstwySpinner.setSelection(2);
        activity.findViewById(R.id.jumpToLayers).performClick();

        assertTrue(shown() instanceof CoreLevels);
        CoreLevel level = activity.getCore().coreLevels.get(0);
        assertEquals(cohesive, level.grunt);
        assertEquals(GeoDictionaries.plasticityShort[2], level.stanWarstwy);
        // Rock fields are reset on save in soil mode: hardness falls back to rockHardness[0] and
        // RQD to CoreLevel.DOUBLE_DEFAULT.
        assertEquals(GeoDictionaries.rockHardness[0], level.twardosc);
        assertEquals(CoreLevel.DOUBLE_DEFAULT, level.rqd, 0);
    }

    @Test
    public void aFormWithAnEmptyTopSurvivesRecreationAndStillSaves() throws Exception {
        CoreActivityTest.storedCore(projectId);
        ActivityController<CoreActivity> controller =
                Robolectric.buildActivity(CoreActivity.class, CoreActivityTest.reopenIntent(projectId)).setup();
        activity = controller.get();
        openForm();
        // recreate builds a new activity instance, so it is fetched again, and the restored form
        // is found through the new fragment manager.
        controller.recreate();
        activity = controller.get();
        NewCore form = (NewCore) shown();

        // The form was recreated with an empty top and must still accept the filled values and
        // save one level.
        fill(form, "0");
        activity.findViewById(R.id.jumpToLayers).performClick();
        assertTrue(shown() instanceof CoreLevels);
        assertEquals(1, activity.getCore().coreLevels.size());
    }
}
