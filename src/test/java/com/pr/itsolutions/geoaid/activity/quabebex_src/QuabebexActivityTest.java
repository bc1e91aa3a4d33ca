/*
 * Drives the borehole editor activity under Robolectric against the app's Room database, the way a
 * user would. The static helpers create a project, build the launch intent, store a borehole with
 * layers, and start the activity with the main looper drained. QuabebexLayersAdapterTest imports
 * these helpers statically, so they stay public and static. Tests open a new or stored borehole,
 * press back or the save icon, then poll the database until the background write lands before
 * reading the row back. Further cases cover another user's borehole in a group project, a rotation
 * while a write is queued, a missing borehole and a project whose norm is unknown.
 */
package com.pr.itsolutions.geoaid.activity.quabebex_src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.ProjectActivity;
import com.pr.itsolutions.geoaid.adapters.QuabebexISOLayersAdapter;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.Project;
import com.pr.itsolutions.geoaid.types.ISOQuabebexLayer;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.QuabebexLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.locks.LockSupport;

import app.geo.dictionary.GeoDictionaries;

/** The soil borehole editor as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class QuabebexActivityTest extends TestEnv {
    /**
     * Assigned in setUp after logIn, then used by the tests to read back what the activity wrote
     * and to rewrite stored boreholes.
     */
    RoomDBInstance db;

    @Before
    public void setUp() {
        logIn();
        db = RoomDBInstance.getInstance();
    }

    /** A project of the logged-in user; iso chooses the norm. */
    public static long project(boolean iso) {
        // The iso flag is what later makes the editor pick QuabebexISOLayersAdapter instead of the
        // PN adapter. The returned row id serves as the projectId of every intent and stored
        // borehole in a test.
        Project project = new Project();
        project.nazwa = iso ? "Budowa ISO" : "Budowa";
        project.user_id = USER_ID;
        project.iso = iso;
        return RoomDBInstance.getInstance().projectDao().insertProject(project);
    }

    /** The extras ProjectActivity's new-borehole dialog sends, plus the flag of a stored one. */
    public static Intent intent(long projectId, String name, boolean exists) {
        // The depth 5.0 and project name "Budowa" go into every intent, even for the ISO project,
        // which is stored under a different name. The missing-borehole test expects that name to
        // come back in the return intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuabebexActivity.class)
                .putExtra(GeoDictionaries.projectNameKey, "Budowa")
                .putExtra(GeoDictionaries.projectIdKey, projectId)
                .putExtra(GeoDictionaries.quabebexNameKey, name)
                .putExtra(GeoDictionaries.quabebexDepthKey, 5.0);
        // The exists key is added only when the flag is true, so a new borehole's intent has no
        // such key at all rather than false.
        return exists ? intent.putExtra(GeoDictionaries.quabebexExistsKey, true) : intent;
    }

    /** A stored borehole 5 m deep of the logged-in user with a PN layer (or an ISO one) at each top. */
    public static Quabebex stored(long projectId, String name, boolean iso, double... tops) {
        Quabebex quabebex = Quabebex.createQuabebex();
        quabebex.project_id = projectId;
        quabebex.name = name;
        quabebex.projectName = "Budowa";
        quabebex.glebokoscProfilu = 5.0;
        // Layers are appended in the order of tops, each with soil code "T" (frakcja_g for ISO,
        // grunt for PN). For example, tops 0, 2 give two layers with strop 0.0 and 2.0.
        for (double top : tops) {
            if (iso) {
                ISOQuabebexLayer layer = new ISOQuabebexLayer();
                layer.strop = top;
                layer.frakcja_g = "T";
                quabebex.isoLayers.add(layer);
            } else {
                QuabebexLayer layer = new QuabebexLayer();
                layer.strop = top;
                layer.grunt = "T";
                quabebex.layers.add(layer);
            }
        }
        // Writes are keyed by project id and name. The returned object is still the caller's, so
        // tests mutate it and call updateQuabebex again with the same key.
        RoomDBInstance.getInstance().quabebexDao().updateQuabebex(quabebex, projectId, name);
        return quabebex;
    }

    public static QuabebexActivity open(Intent intent) {
        // setup() runs create, start and resume; idling the main looper then runs posted work so
        // the views show the loaded data.
        QuabebexActivity activity = Robolectric.buildActivity(QuabebexActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void newBoreholeShowsItsLayersAndBackStoresItAndReturnsToTheProject() throws Exception {
        long projectId = project(false);
        QuabebexActivity activity = open(intent(projectId, "O-1", false));

        RecyclerView list = activity.findViewById(R.id.layers_list);
        assertNotNull(list);
        // A new borehole has no layers, so its single item is the depth footer, which is always
        // last.
        assertEquals(1, list.getAdapter().getItemCount());

        // Back saves off the main thread, so waitFor polls until the row exists instead of reading
        // it at once.
        activity.onBackPressed();
        waitFor(() -> db.quabebexDao().getQuabebex(projectId, "O-1") != null);
        Quabebex stored = db.quabebexDao().getQuabebex(projectId, "O-1");
        // The stored depth comes from the intent's depth extra.
        assertEquals(5.0, stored.glebokoscProfilu, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(GeoDictionaries.uploadProjectKey, false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStoredIsoBoreholeReopensWithItsLayersAndNotesAndTheSaveIconStoresItOnce() throws Exception {
        long projectId = project(true);
        Quabebex quabebex = stored(projectId, "O-2", true, 0, 2);
        // Only layer 2 gets an HCL value, so only layer 2 appears in the notes.
        quabebex.isoLayers.get(1).hcl = GeoDictionaries.hclIsoShort[1];
        db.quabebexDao().updateQuabebex(quabebex, projectId, "O-2");
        QuabebexActivity activity = open(intent(projectId, "O-2", true));
        RecyclerView list = activity.findViewById(R.id.layers_list);
        assertTrue(list.getAdapter() instanceof QuabebexISOLayersAdapter);
        // Two stored ISO layers plus the footer give 3 items.
        assertEquals(3, list.getAdapter().getItemCount());
        activity.findViewById(R.id.show_notes_button).performClick();
        TextView notes = ShadowDialog.getLatestDialog().findViewById(R.id.notes_lookup_view);
        // An ISO layer's heading shows the soil through AppUtils.soilCodeLabel, whereas the PN
        // test below shows the raw code "T". The top is printed as 2.0.
        assertEquals("\nWarstwa nr. 2(" + AppUtils.soilCodeLabel("T") + ":2.0):\nHCL: " + GeoDictionaries.hclIsoShort[1] + "\n",
                notes.getText().toString());

        // The comment is changed on the live model only; the save icon must carry it to the
        // database.
        activity.getQuabebex().komentarz = "teren płaski";
        activity.findViewById(R.id.jumpToProject).performClick();
        waitFor(() -> "teren płaski".equals(db.quabebexDao().getQuabebex(projectId, "O-2").komentarz));
        // Saving an existing borehole updates it in place: the project still holds one borehole,
        // and its 2 layers stay 2 because the footer is not stored.
        assertEquals(1, db.quabebexDao().getAllProjectBoreholesSimpleList(projectId).size());
        assertEquals(2, db.quabebexDao().getQuabebex(projectId, "O-2").isoLayers.size());
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra(GeoDictionaries.uploadProjectKey, false));
    }

    @Test
    public void theNotesIconShowsTheLayersDescriptionAndTheBoreholesComment() {
        long projectId = project(false);
        Quabebex quabebex = stored(projectId, "O-1", false, 0, 2);
        // Layer 2 gets drilled water 2.5 and a note, and both appear under its heading. Layer 1
        // has neither, so it is left out, and the borehole's comment follows at the end.
        quabebex.layers.get(1).zwierciadloNawiercone = 2.5;
        quabebex.layers.get(1).notatka = "wkładki piasku";
        quabebex.komentarz = "teren płaski";
        db.quabebexDao().updateQuabebex(quabebex, projectId, "O-1");
        QuabebexActivity activity = open(intent(projectId, "O-1", true));

        activity.findViewById(R.id.show_notes_button).performClick();
        TextView notes = ShadowDialog.getLatestDialog().findViewById(R.id.notes_lookup_view);
        assertEquals("\nWarstwa nr. 2(T:2.0):\nWoda: [ZN:2.5]\nOpis warstwy:\nwkładki piasku\n"
                + "\nOpis odwiertu:\nteren płaski", notes.getText().toString());
    }

    @Test
    public void anotherUsersBoreholeInAGroupProjectOpensReadOnlyAndIsNotSaved() throws Exception {
        Project group = new Project();
        group.nazwa = "Wspólny";
        group.user_id = USER_ID;
        group.masterEmail = "anna.nowak@example.com";
        long projectId = db.projectDao().insertProject(group);
        Quabebex quabebex = stored(projectId, "O-3", false, 0);
        // global_user_id is set to 2 so the borehole belongs to someone other than the logged-in
        // user, inside a project that has a masterEmail.
        quabebex.global_user_id = 2;
        db.quabebexDao().updateQuabebex(quabebex, projectId, "O-3");
        QuabebexActivity activity = open(intent(projectId, "O-3", true));

        // Editing controls are disabled while the button back to the project stays enabled.
        assertFalse(activity.findViewById(R.id.add_layer_button).isEnabled());
        assertFalse(activity.findViewById(R.id.dane_odwiertu_wejsciowa_tw_operator).isEnabled());
        assertTrue(activity.findViewById(R.id.jumpToProject).isEnabled());
        RecyclerView list = activity.findViewById(R.id.layers_list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.additionalInfoButton).performClick();
        // The row's info button opens no dialog in read-only mode.
        assertNull(ShadowDialog.getLatestDialog());

        activity.getQuabebex().komentarz = "zmiana";
        activity.onBackPressed();
        // Waiting on an empty task submitted after back gives whatever back queued on the
        // activity's executor its turn before the database read.
        activity.getExecutor().submit(() -> { }).get();
        // The stored comment is still the empty one it was saved with, so the in-memory "zmiana"
        // was never written.
        assertEquals("", db.quabebexDao().getQuabebex(projectId, "O-3").komentarz);
    }

    @Test
    public void aRotationWhileASaveIsQueuedReloadsTheBoreholeAsSaved() {
        long projectId = project(false);
        stored(projectId, "O-1", false, 0);
        ActivityController<QuabebexActivity> controller =
                Robolectric.buildActivity(QuabebexActivity.class, intent(projectId, "O-1", true)).setup();
        // The depth is changed in memory only; the stored borehole still says 5.0.
        controller.get().getQuabebex().glebokoscProfilu = 7.5;
        // The executor is still busy (an earlier write) when the screen turns.
        controller.get().getExecutor().execute(() -> LockSupport.parkNanos(500_000_000L));
        controller.recreate();

        // The recreated activity must show 7.5, so its reload has to see the queued save rather
        // than the older stored row.
        assertEquals(7.5, controller.get().getQuabebex().glebokoscProfilu, 0);
    }

    @Test
    public void aBoreholeMissingFromTheDatabaseReturnsToItsProject() {
        long projectId = project(false);
        // Only create() runs, because the activity finishes itself while creating when no such
        // borehole is stored.
        QuabebexActivity activity = Robolectric.buildActivity(QuabebexActivity.class,
                intent(projectId, "O-9", true)).create().get();

        assertEquals("Odczyt odwiertu nie powiódł sie!", shownMessage(activity));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The return intent carries the project id and name from the launch extras.
        assertEquals(projectId, next.getLongExtra(GeoDictionaries.projectIdKey, -1));
        assertEquals("Budowa", next.getStringExtra(GeoDictionaries.projectNameKey));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBoreholeWhoseProjectNormIsUnknownOpensAndSaysSoOnAdd() {
        // Project 404 was never inserted in this test, so the norm cannot be found; the editor
        // still opens and only complains when a layer is added.
        QuabebexActivity activity = open(intent(404, "O-1", false));

        activity.findViewById(R.id.add_layer_button).performClick();
        assertEquals("Nieokreślona norma badania", shownMessage(activity));
    }
}
