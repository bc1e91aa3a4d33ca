/*
 * Drives the PN layer form (NewLayer) of QuabebexActivity for borehole "O-1" of a non-ISO project.
 * It also holds the static helpers that NewISOLayerTest reuses. click and pick idle the main
 * looper after each action, so fragment switches and popups have settled before the next lookup.
 * Every save goes through jumpToLayers, which either returns to QuabebexLayers or shows a refusal
 * and keeps the form. storedLayers waits for the asynchronous database write before fields are
 * compared. The tests cover cohesive and non-cohesive layers with their dialogs, depth order,
 * refused tops and missing soil, edit and removal from the list, recreating the activity while the
 * form is open, and keeping a stored interlayer type.
 */
package com.pr.itsolutions.geoaid.fragments;

import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.intent;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.open;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.project;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.adapters.QuabebexLayersAdapterTest;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.QuabebexLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import app.geo.dictionary.GeoDictionaries;

/** The PN layer form (NewLayer) reached from the layer list of a PN borehole. */
@RunWith(RobolectricTestRunner.class)
public class NewLayerTest extends TestEnv {
    RoomDBInstance db;
    long projectId;
    QuabebexActivity activity;

    @Before
    public void setUp() {
        logIn();
        db = RoomDBInstance.getInstance();
        // project(false) creates the PN variant, so the add button opens NewLayer.
        projectId = project(false);
        activity = open(intent(projectId, "O-1", false));
    }

    static Fragment shown(QuabebexActivity activity) {
        // root_frame holds either the layer list or the open form, whichever is shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_frame);
    }

    static void click(QuabebexActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs the fragment transaction or shows the popup the click
        // started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item at position in the list popup shown last. */
    static void pick(int position) {
        // Only the most recently shown popup is used, so pick must follow the click that opened
        // the wanted popup.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    NewLayer openForm() {
        click(activity, R.id.add_layer_button);
        // The cast holds only if the click above left NewLayer in root_frame.
        return (NewLayer) shown(activity);
    }

    /** A layer of an organic soil, which needs only its top. */
    void addLayer(String top, String soil) {
        openForm();
        // Only top and soil are set; the save checks below expect these alone to pass for "T".
        type(activity.getWindow().getDecorView(), R.id.stropEdit, top);
        click(activity, R.id.soilSpinnerButton);
        pick(AppUtils.findPrimaryIndex(soil));
        click(activity, R.id.jumpToLayers);
    }

    List<QuabebexLayer> storedLayers() throws InterruptedException {
        // q is null until the first save. The wait lasts until the database holds as many layers
        // as the activity's own list.
        waitFor(() -> {
            Quabebex q = db.quabebexDao().getQuabebex(projectId, "O-1");
            return q != null && q.layers.size() == activity.getQuabebex().layers.size();
        });
        return db.quabebexDao().getQuabebex(projectId, "O-1").layers;
    }

    /** Stores q and, with "T" alone in the recent soils, shows the mixture dialog of its first layer. */
    static Dialog mixtureOfAStoredLayer(Quabebex q, int button) {
        // The changed borehole is written first, so the opened activity loads the values set by
        // the caller.
        RoomDBInstance.getInstance().quabebexDao().updateQuabebex(q, q.project_id, q.name);
        // Leaving only "T" in the recent soils makes the caller's admixture absent from the list
        // the dialog offers.
        AppUtils.updateSelectedLabels(new LinkedHashSet<>(Collections.singleton("T")), true);
        try {
            QuabebexActivity activity = open(intent(q.project_id, q.name, true));
            RecyclerView list = activity.findViewById(R.id.layers_list);
            // Tapping the first row opens the form for that stored layer, and the button then
            // opens its mixture dialog.
            QuabebexLayersAdapterTest.tap(list.findViewHolderForAdapterPosition(0).itemView);
            click(activity, button);
            return ShadowDialog.getLatestDialog();
        } finally {
            // The finally block resets the recent soils even if opening fails, so the restricted
            // list does not leak into later tests; the dialog stays open and is returned.
            AppUtils.updateSelectedLabels(null, false);
        }
    }

    @Test
    public void anAdmixtureOutsideTheRecentSoilsKeepsTheStoredInterlayerType() {
        Quabebex q = stored(projectId, "O-2", false, 0);
        // Interlayer type 2 with admixture "Pd", which is not among the recent soils.
        q.layers.get(0).typPrzewarstwienia = GeoDictionaries.interbeddingShort[2];
        q.layers.get(0).domieszka = "Pd";
        Dialog mixture = mixtureOfAStoredLayer(q, R.id.add_soil_btn);
        // The stored interlayer type must stay selected at position 2 even without "Pd" in the
        // offered list.
        assertEquals(2, ((Spinner) mixture.findViewById(R.id.przewarstwienie1_spinner)).getSelectedItemPosition());
    }

    @Test
    public void aCohesiveLayerWithItsDialogsIsSavedIntoTheList() throws Exception {
        NewLayer form = openForm();
        View root = activity.getWindow().getDecorView();
        type(root, R.id.stropEdit, "0");
        click(activity, R.id.soilSpinnerButton);
        // "Gp" is cohesive, so the checks that follow expect compaction and Id off and plasticity
        // and Il on.
        pick(AppUtils.findPrimaryIndex("Gp"));
        // a cohesive soil: compaction and Id off, plasticity and Il on
        assertFalse(root.findViewById(R.id.zageszczenieButton).isEnabled());
        assertFalse(root.findViewById(R.id.id).isEnabled());
        assertTrue(root.findViewById(R.id.plastycznoscButton).isEnabled());
        click(activity, R.id.wilgotnoscSpinnerButton);
        // The moisture position is looked up from code "mw", so the test does not depend on the
        // list's order.
        pick(AppUtils.indexOf(GeoDictionaries.moistureShort, "mw"));
        click(activity, R.id.genezaButton);
        // Position 1 is the first real entry of the origin and stratigraphy popups.
        pick(1);
        click(activity, R.id.stratygrafiaButton);
        pick(1);
        type(root, R.id.kolorEdit, "szara");

        // Il dialog: the plasticity class follows the index while none was chosen
        click(activity, R.id.il);
        // In the Il dialog, 0.3 is the plasticity index and "4" the rolling count; the count is
        // stored as text.
        Dialog il = ShadowDialog.getLatestDialog();
        type(il.getWindow().getDecorView(), R.id.stopien_plastycznosci_et, "0.3");
        type(il.getWindow().getDecorView(), R.id.waleczkowanie_et, "4");
        il.findViewById(R.id.save_il_info).performClick();
        // With no class picked earlier, the button shows the adapter label for
        // plasticityCode(0.3), looked up through plasticityShort.
        assertEquals(form.plasticityAdapter.getItem(AppUtils.indexOf(GeoDictionaries.plasticityShort,
                AppUtils.plasticityCode(0.3))), ((TextView) root.findViewById(R.id.plastycznoscButton)).getText().toString());

        click(activity, R.id.opis_btn);
        Dialog notes = ShadowDialog.getLatestDialog();
        type(notes.getWindow().getDecorView(), R.id.notes_layer, "wkładki piasku");
        // The note is copied into the layer when the dialog is saved.
        notes.findViewById(R.id.save_btn).performClick();

        click(activity, R.id.add_soil_btn);
        Dialog mixture = ShadowDialog.getLatestDialog();
        ((Spinner) mixture.findViewById(R.id.przewarstwienie1_spinner)).setSelection(1);
        mixture.findViewById(R.id.soil1_spinner).performClick();
        // The admixture popup is opened by the dialog's soil spinner, and "Pd" is picked by its
        // primary index.
        pick(AppUtils.findPrimaryIndex("Pd"));
        // Saving copies interbedding type 1 and admixture "Pd" into the layer.
        mixture.findViewById(R.id.save_soli_mixuture).performClick();

        click(activity, R.id.jumpToLayers);
        assertTrue(shown(activity) instanceof QuabebexLayers);
        QuabebexLayer stored = storedLayers().get(0);
        assertEquals("Gp", stored.grunt);
        assertEquals("mw", stored.wilgotnosc);
        assertEquals("szara", stored.kolor);
        assertEquals(0.3, stored.stPlast, 0);
        assertEquals("4", stored.waleczkowania);
        assertEquals("wkładki piasku", stored.notatka);
        assertEquals(GeoDictionaries.interbeddingShort[1], stored.typPrzewarstwienia);
        assertEquals("Pd", stored.domieszka);
        RecyclerView list = activity.findViewById(R.id.layers_list);
        // Idling lets the list bind its rows before the first row's view holder is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The row's soil text joins the soil, interbedding type and admixture: "Gp", then
        // interbeddingShort[1], then "Pd".
        assertEquals("Gp" + GeoDictionaries.interbeddingShort[1] + "Pd",
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.typGruntu)).getText().toString());
    }

    @Test
    public void layersAreKeptInDepthOrderAndWrongTopsOrNoSoilAreRefused() throws Exception {
        addLayer("0", "T");
        // Tops 0 and 3 come first, so the 1.5 layer added next has to land at index 1.
        addLayer("3", "T");
        // a non-cohesive soil: plasticity and Il off, compaction and Id on
        openForm();
        View root = activity.getWindow().getDecorView();
        type(root, R.id.stropEdit, "1.5");
        type(root, R.id.kolorEdit, "żółta");
        click(activity, R.id.soilSpinnerButton);
        // "Pd" is non-cohesive, so the checks that follow expect plasticity and Il off.
        pick(AppUtils.findPrimaryIndex("Pd"));
        assertFalse(root.findViewById(R.id.plastycznoscButton).isEnabled());
        assertFalse(root.findViewById(R.id.il).isEnabled());
        click(activity, R.id.wilgotnoscSpinnerButton);
        pick(AppUtils.indexOf(GeoDictionaries.moistureShort, "mw"));
        click(activity, R.id.id);
        Dialog id = ShadowDialog.getLatestDialog();
        // An Id of 0.5 is stored as stZag, and its class, from consistencyCode(0.5), as
        // zageszczenie.
        type(id.getWindow().getDecorView(), R.id.stopien_zageszczenia_et, "0.5");
        id.findViewById(R.id.save_id_info).performClick();
        click(activity, R.id.jumpToLayers);
        List<QuabebexLayer> layers = storedLayers();
        assertEquals(3, layers.size());
        assertEquals(1.5, layers.get(1).strop, 0);
        assertEquals("Pd", layers.get(1).grunt);
        assertEquals(0.5, layers.get(1).stZag, 0);
        assertEquals(AppUtils.consistencyCode(0.5), layers.get(1).zageszczenie);

        // After tops 0, 1.5 and 3, a top of 6 is refused as below the total depth, and the form
        // stays.
        addLayer("6", "T");
        assertEquals("Dodawana warstwa ma strop poniżej całkowitej głębokości odwiertu", shownMessage(activity));
        assertTrue(shown(activity) instanceof NewLayer);
        // Back drops the refused form before the next attempt, so each refusal starts from the
        // list.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // A top equal to an existing one, 3, is refused with a message quoting it as "3.0".
        addLayer("3", "T");
        assertEquals("Wydzielenie od zadanym stropie 3.0 już istnieje", shownMessage(activity));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        openForm();
        type(activity.getWindow().getDecorView(), R.id.stropEdit, "2");
        click(activity, R.id.jumpToLayers);
        // A top with no soil picked is refused.
        assertEquals("Nie wybrano gruntu", shownMessage(activity));
        // back cancels the form: nothing is added
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof QuabebexLayers);
        // The count stays 3 after the three refusals.
        assertEquals(3, activity.getQuabebex().layers.size());
    }

    @Test
    public void aTappedLayerIsEditedAndALongPressRemovesAllButTheFirst() throws Exception {
        addLayer("0", "T");
        addLayer("2", "T");
        RecyclerView list = activity.findViewById(R.id.layers_list);

        QuabebexLayersAdapterTest.tap(list.findViewHolderForAdapterPosition(1).itemView);
        View root = activity.getWindow().getDecorView();
        // Row 1 is the layer with top 2, shown as "2.0".
        assertEquals("2.0", ((TextView) root.findViewById(R.id.stropEdit)).getText().toString());
        type(root, R.id.stropEdit, "2.5");
        click(activity, R.id.jumpToLayers);
        // 2.5 stays below 0, so the layer keeps index 1 once stored.
        assertEquals(2.5, storedLayers().get(1).strop, 0);

        list = activity.findViewById(R.id.layers_list);
        QuabebexLayersAdapterTest.longPress(list.findViewHolderForAdapterPosition(0).itemView);
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_layer_btn).performClick();
        // Removing the first layer is refused, and the message quotes its top of 0.0.
        assertEquals("Nie można usunąć pierwszej warstwy (strop: 0.0)", shownMessage(activity));
        QuabebexLayersAdapterTest.longPress(list.findViewHolderForAdapterPosition(1).itemView);
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_layer_btn).performClick();
        // Row 1 is removed, leaving only the first layer.
        assertEquals(1, activity.getQuabebex().layers.size());
    }

    @Test
    public void aFormWithAnEmptyTopSurvivesRecreationAndStillSaves() throws Exception {
        // Stores borehole "O-2" and reopens it with the flag set to true, the same way
        // mixtureOfAStoredLayer opens a stored borehole.
        stored(projectId, "O-2", false);
        ActivityController<QuabebexActivity> controller =
                Robolectric.buildActivity(QuabebexActivity.class, intent(projectId, "O-2", true)).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        openForm();
        // recreate replaces the activity, so it is fetched again and the looper idled before the
        // restored fragment is checked.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof NewLayer);

        // The form was recreated with an empty top; it must still take "0" and "T" and save
        // exactly one layer.
        type(activity.getWindow().getDecorView(), R.id.stropEdit, "0");
        click(activity, R.id.soilSpinnerButton);
        pick(AppUtils.findPrimaryIndex("T"));
        click(activity, R.id.jumpToLayers);
        assertTrue(shown(activity) instanceof QuabebexLayers);
        assertEquals(1, activity.getQuabebex().layers.size());
    }
}
