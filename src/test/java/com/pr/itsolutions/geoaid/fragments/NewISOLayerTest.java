/*
 * Drives the ISO layer form (NewISOLayer) of QuabebexActivity for borehole "O-1" of an ISO
 * project. Layers are added through the same add, soil popup and jumpToLayers steps used by
 * NewLayerTest, whose static helpers are reused here. Saves reach the database asynchronously, so
 * storedLayers waits until the stored count matches the activity's own list. The tests cover the
 * soil type set by an organic soil, consistency, HCl, mixture and note dialogs, and keeping a
 * stored fraction description whose admixture is missing from the recent soils. They also cover
 * refused tops and a missing soil, and editing and removing layers from the list.
 */
package com.pr.itsolutions.geoaid.fragments;

import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.intent;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.open;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.project;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.stored;
import static com.pr.itsolutions.geoaid.fragments.NewLayerTest.click;
import static com.pr.itsolutions.geoaid.fragments.NewLayerTest.pick;
import static com.pr.itsolutions.geoaid.fragments.NewLayerTest.shown;
import static com.pr.itsolutions.geoaid.fragments.NewLayerTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.adapters.QuabebexLayersAdapterTest;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.ISOQuabebexLayer;
import com.pr.itsolutions.geoaid.types.Quabebex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.geo.dictionary.GeoDictionaries;

/** The ISO layer form (NewISOLayer) reached from the layer list of an ISO project's borehole. */
@RunWith(RobolectricTestRunner.class)
public class NewISOLayerTest extends TestEnv {
    RoomDBInstance db;
    long projectId;
    QuabebexActivity activity;
    View root;

    @Before
    public void setUp() {
        logIn();
        db = RoomDBInstance.getInstance();
        // project(true) creates the ISO variant, so the add button opens NewISOLayer rather than
        // NewLayer.
        projectId = project(true);
        activity = open(intent(projectId, "O-1", false));
        // Form views live in the activity's window, so text is typed through views found under the
        // decor view.
        root = activity.getWindow().getDecorView();
    }

    void addLayer(String top, String soil) {
        // Leaves the form on screen if validation refuses the layer, which the refusal test relies
        // on.
        click(activity, R.id.add_layer_button);
        type(root, R.id.strop, top);
        click(activity, R.id.soil_spinner_btn);
        // findPrimaryIndex turns the soil code into its position in the soil popup.
        pick(AppUtils.findPrimaryIndex(soil));
        click(activity, R.id.jumpToLayers);
    }

    List<ISOQuabebexLayer> storedLayers() throws InterruptedException {
        // q is null until the first save reaches the database. The wait ends once the stored layer
        // count equals the activity's count, since layers are written asynchronously.
        waitFor(() -> {
            Quabebex q = db.quabebexDao().getQuabebex(projectId, "O-1");
            return q != null && q.isoLayers.size() == activity.getQuabebex().isoLayers.size();
        });
        return db.quabebexDao().getQuabebex(projectId, "O-1").isoLayers;
    }

    @Test
    public void aFractionOutsideTheRecentSoilsKeepsTheStoredDescription() {
        Quabebex q = stored(projectId, "O-2", true, 0);
        // Fraction description 2 with admixture "Pd", which is left out of the recent soils by
        // mixtureOfAStoredLayer.
        q.isoLayers.get(0).opis_fr_d_1 = GeoDictionaries.fractionDescriptionIso[2];
        q.isoLayers.get(0).frakcja_d_1 = "Pd";
        Dialog mixture = NewLayerTest.mixtureOfAStoredLayer(q, R.id.mixBut);
        // The stored description must stay selected even though "Pd" is missing from the recent
        // soils list.
        assertEquals(2, ((Spinner) mixture.findViewById(R.id.frakcja_2_1_opis_spinner)).getSelectedItemPosition());
    }

    @Test
    public void anIsoLayerWithFractionsAndNotesIsSavedIntoTheList() throws Exception {
        click(activity, R.id.add_layer_button);
        assertTrue(shown(activity) instanceof NewISOLayer);
        type(root, R.id.strop, "0");
        click(activity, R.id.soil_spinner_btn);
        // "T" is picked from the soil popup. The check that follows expects it to set the soil
        // type spinner to position 2.
        pick(AppUtils.findPrimaryIndex("T"));
        // an organic soil sets the soil type to organic
        assertEquals(2, ((Spinner) root.findViewById(R.id.typ_gruntu_edit)).getSelectedItemPosition());
        ((Spinner) root.findViewById(R.id.konsystencja_edit)).setSelection(3);
        ((Spinner) root.findViewById(R.id.hcl_edit)).setSelection(2);

        click(activity, R.id.mixBut);
        Dialog mixture = ShadowDialog.getLatestDialog();
        ((Spinner) mixture.findViewById(R.id.frakcja_2_1_opis_spinner)).setSelection(1);
        mixture.findViewById(R.id.domieszka_1_spinner).performClick();
        // The admixture is picked from a popup opened by the dialog's spinner button, with the
        // same helper as the main soil.
        pick(AppUtils.findPrimaryIndex("Pd"));
        // Saving the dialog copies fraction description 1 and "Pd" into the form's layer.
        mixture.findViewById(R.id.save_soli_mixuture).performClick();

        click(activity, R.id.add_note_incl);
        Dialog notes = ShadowDialog.getLatestDialog();
        type(notes.getWindow().getDecorView(), R.id.notes_layer, "z korzeniami");
        notes.findViewById(R.id.save_btn).performClick();

        // Saving goes back to the list; storedLayers then waits for the database before the fields
        // are compared.
        click(activity, R.id.jumpToLayers);
        ISOQuabebexLayer stored = storedLayers().get(0);
        assertEquals("T", stored.frakcja_g);
        assertEquals(GeoDictionaries.soilTypeIso[2], stored.typ_gruntu);
        assertEquals(GeoDictionaries.consistencyIsoShort[3], stored.konsystencja);
        assertEquals(GeoDictionaries.hclIsoShort[2], stored.hcl);
        assertEquals(GeoDictionaries.fractionDescriptionIso[1], stored.opis_fr_d_1);
        assertEquals("Pd", stored.frakcja_d_1);
        assertEquals("z korzeniami", stored.notatka);
    }

    @Test
    public void wrongTopsOrNoSoilAreRefusedAndLayersAreEditedAndRemovedFromTheList() throws Exception {
        addLayer("0", "T");
        addLayer("2", "NN");
        // After tops 0 and 2, a top of 5 is refused as below the total depth, so the form stays
        // open for the next steps.
        addLayer("5", "T");
        assertEquals("Dodawana warstwa ma strop poniżej całkowitej głębokości odwiertu", shownMessage(activity));
        type(root, R.id.strop, "1");
        click(activity, R.id.soil_spinner_btn);
        // Position 0 of the soil popup is not a soil, so saving is refused for having no soil.
        pick(0);
        click(activity, R.id.jumpToLayers);
        assertEquals("Nie wybrano gruntu", shownMessage(activity));
        // Back drops the refused form, leaving the two stored layers.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, storedLayers().size());

        RecyclerView list = activity.findViewById(R.id.layers_list);
        // Row 1 is the layer with top 2, which the form shows as "2.0".
        QuabebexLayersAdapterTest.tap(list.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("2.0", ((TextView) root.findViewById(R.id.strop)).getText().toString());
        type(root, R.id.strop, "3");
        click(activity, R.id.jumpToLayers);
        // Moving its top to 3 keeps it second, so index 1 holds the edited value.
        assertEquals(3.0, storedLayers().get(1).strop, 0);

        // The list view is fetched again after returning from the form before the next long press.
        list = activity.findViewById(R.id.layers_list);
        QuabebexLayersAdapterTest.longPress(list.findViewHolderForAdapterPosition(1).itemView);
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_layer_btn).performClick();
        // Only the in-memory list is checked after removal, not the database.
        assertEquals(1, activity.getQuabebex().isoLayers.size());
    }
}
