/*
 * Drives the rock core editor under Robolectric against the shared Room database, starting from a
 * project of the logged-in user created before each test. The public static helpers build that
 * project, pick a rock code, store a core with levels, and reopen the editor with the extras the
 * project screen uses. Opening idles the main looper so work posted there has run. Tests that
 * check the database poll with waitFor, since a stored change may appear after the click that
 * caused it returns. The tests cover creating and saving a core, per-level water and sample data,
 * depth limits, the notes summary, another user's read-only core, recreation, and a core missing
 * from the database.
 */
package com.pr.itsolutions.geoaid.activity.core_src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.ProjectActivity;
import com.pr.itsolutions.geoaid.adapters.CoreLevelsAdapter;
import com.pr.itsolutions.geoaid.adapters.QuabebexLayersAdapterTest;
import com.pr.itsolutions.geoaid.fragments.NewCore;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.Core;
import com.pr.itsolutions.geoaid.types.CoreLevel;
import com.pr.itsolutions.geoaid.types.Project;
import com.pr.itsolutions.geoaid.types.enums.TypGruntu;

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

/** The rock core editor as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest extends TestEnv {
    RoomDBInstance db;
    long projectId;

    @Before
    public void setUp() {
        logIn();
        db = RoomDBInstance.getInstance();
        projectId = project();
    }

    /** A rock project of the logged-in user. */
    public static long project() {
        Project project = new Project();
        project.nazwa = "Budowa";
        project.user_id = USER_ID;
        // Stored with the RL survey code, the same type the project screen is opened with in the
        // first test.
        project.projectType = GeoDictionaries.SoilCode.RL.toString();
        return RoomDBInstance.getInstance().projectDao().insertProject(project);
    }

    /** The first rock code of the soil dictionary. */
    public static String rock() {
        for (String code : GeoDictionaries.gruntShortNames) {
            // Scans the short names in dictionary order and returns the first that TypGruntu
            // classifies as rock; a dictionary without one fails the test.
            if (TypGruntu.getType(code) == TypGruntu.Typ.SKALA) return code;
        }
        throw new AssertionError("no rock in the dictionary");
    }

    /** A stored core "R-1", 10 m deep with a 2 m step, and a rock level at each given top. */
    public static Core storedCore(long projectId, double... tops) {
        Core core = Core.createCore();
        core.name = "R-1";
        core.projectName = "Budowa";
        core.project_id = projectId;
        core.user_id = USER_ID;
        // A depth of 10 m: the water test's 11 m lies below it, and the depth test expects it
        // unchanged after refused input.
        core.glebokoscOdwiertu = 10;
        core.dlugoscKroku = 2;
        // Diameter and moisture use index 1 of their dictionaries, so tests compare against the
        // same index.
        core.srednica = GeoDictionaries.coreDiameter[1];
        for (double top : tops) {
            CoreLevel level = new CoreLevel();
            level.strop = top;
            level.grunt = rock();
            level.barwa = "szary";
            level.wilgotnosc = GeoDictionaries.moistureShort[1];
            core.coreLevels.add(level);
        }
        // updateCore with the project id and core name stores the core; tests call it again after
        // changing a stored core.
        RoomDBInstance.getInstance().coreDao().updateCore(core, projectId, core.name);
        return core;
    }

    /** The extras ProjectActivity sends to reopen a stored core. */
    public static Intent reopenIntent(long projectId) {
        return new Intent(RuntimeEnvironment.getApplication(), CoreActivity.class)
                .putExtra(GeoDictionaries.projectNameKey, "Budowa")
                .putExtra(GeoDictionaries.projectIdKey, projectId)
                .putExtra(GeoDictionaries.quabebexNameKey, "R-1")
                .putExtra(GeoDictionaries.quabebexExistsKey, true);
    }

    public static CoreActivity reopen(long projectId) {
        return open(reopenIntent(projectId));
    }

    public static CoreActivity open(Intent intent) {
        CoreActivity activity = Robolectric.buildActivity(CoreActivity.class, intent).setup().get();
        // Idling the main looper runs the work the activity has posted, so the loaded core and its
        // rows are ready when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static RecyclerView.ViewHolder row(CoreActivity activity, int position) {
        RecyclerView levels = activity.findViewById(R.id.layers_list);
        // Returns null for a position that is not laid out; the row after the last level is the
        // footer holding the core depth.
        return levels.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void newCoreFromTheProjectDialogOpensOnItsLevelsAndTheSaveIconStoresIt() throws Exception {
        Intent toProject = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity.class)
                .putExtra(GeoDictionaries.projectNameKey, "Budowa")
                .putExtra(GeoDictionaries.projectIdKey, projectId)
                .putExtra(GeoDictionaries.surveyTypeKey, GeoDictionaries.SoilCode.RL.toString());
        ProjectActivity project = Robolectric.buildActivity(ProjectActivity.class, toProject).setup().get();
        project.findViewById(R.id.addButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.quabebex_name)).setText("R-1");
        ((EditText) dialog.findViewById(R.id.quabebex_depth)).setText("12");
        ((Spinner) dialog.findViewById(R.id.diameter_spinner)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.step)).setText("1.5");
        dialog.findViewById(R.id.add_new_quabebex_with_name).performClick();
        Intent toCore = shadowOf(project).getNextStartedActivity();

        CoreActivity activity = open(toCore);
        // The editor opens on the page whose title is asserted, the page holding the level list.
        assertEquals("Warstwy", activity.pager.getAdapter().getPageTitle(activity.pager.getCurrentItem()));
        RecyclerView levels = activity.findViewById(R.id.layers_list);
        // A new core has no levels, so the single item is the footer row.
        assertEquals(1, levels.getAdapter().getItemCount());

        // The save icon stores the core and starts the project screen with the upload flag set,
        // then finishes.
        activity.findViewById(R.id.jumpToProject).performClick();
        waitFor(() -> db.coreDao().getCore(projectId, "R-1") != null);
        Core stored = db.coreDao().getCore(projectId, "R-1");
        assertEquals(12.0, stored.glebokoscOdwiertu, 0);
        assertEquals(1.5, stored.dlugoscKroku, 0);
        assertEquals(GeoDictionaries.coreDiameter[1], stored.srednica);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(GeoDictionaries.uploadProjectKey, false));
        assertTrue(activity.isFinishing());

        // Reopened from the project list: the stored core, and back stores it again.
        CoreActivity reopened = reopen(projectId);
        assertEquals(12.0, reopened.getCore().glebokoscOdwiertu, 0);
        reopened.getCore().komentarz = "po powrocie";
        // Back also stores the in-memory change before finishing.
        reopened.onBackPressed();
        waitFor(() -> "po powrocie".equals(db.coreDao().getCore(projectId, "R-1").komentarz));
        assertEquals("po powrocie", db.coreDao().getCore(projectId, "R-1").komentarz);
        assertTrue(reopened.isFinishing());
    }

    @Test
    public void waterAndSampleOnALevelAreStoredAndInvalidInputIsRefused() throws Exception {
        storedCore(projectId, 0.0);
        CoreActivity activity = reopen(projectId);
        // The extra-info button of the only level opens the water and sample dialog.
        ImageButton water = row(activity, 0).itemView.findViewById(R.id.additionalInfoButton);

        water.performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_nawiercone)).setText("11");
        // 11 m lies below the 10 m core depth, so the save is refused with a message and the
        // dialog stays open.
        dialog.findViewById(R.id.water_save_btn).performClick();
        assertEquals("Zwierciadło nawiercone poniżej głębokości odwiertu", shownMessage(activity));
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edit_nawiercone)).setText("2.5");
        ((EditText) dialog.findViewById(R.id.water_proba)).setText("P-7");
        ((Spinner) dialog.findViewById(R.id.kategoria_proby)).setSelection(1);
        // Category spinner index 1 is stored as sampleCategory[1], and the valid input closes the
        // dialog.
        dialog.findViewById(R.id.water_save_btn).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> "P-7".equals(db.coreDao().getCore(projectId, "R-1").coreLevels.get(0).proba));
        CoreLevel stored = db.coreDao().getCore(projectId, "R-1").coreLevels.get(0);
        assertEquals(2.5, stored.zwierciadloNawiercone, 0);
        // Only the drilled level was entered, so the steady water level keeps its default.
        assertEquals(CoreLevel.DOUBLE_DEFAULT, stored.zwierciadloUstalone, 0);
        // The entered sample is numbered 1.
        assertEquals(1, stored.nr_proby);
        assertEquals(GeoDictionaries.sampleCategory[1], stored.kategoriaProby);
    }

    @Test
    public void levelRowsFollowTheirLevelsWhenOneIsAddedAboveOrRemoved() {
        Core core = storedCore(projectId, 0.0, 4.0, 6.0);
        core.coreLevels.get(1).zwierciadloUstalone = 3.5;
        db.coreDao().updateCore(core, projectId, "R-1");
        RecyclerView list = reopen(projectId).findViewById(R.id.layers_list);
        // The new level's top of 2.0 falls between the first two levels, so it is inserted above
        // the level with water.
        CoreLevel added = new CoreLevel();
        added.strop = 2.0;
        added.grunt = rock();
        // The shared check receives the list and the action that inserts the level through the
        // adapter.
        QuabebexLayersAdapterTest.rowsFollowTheirLayers(list, () -> ((CoreLevelsAdapter) list.getAdapter()).addLevel(added));
    }

    @Test
    public void theCoreDepthIsRefusedOver150OrAboveTheLastLevelAndAValidOneIsStored() throws Exception {
        storedCore(projectId, 0.0, 4.0);
        CoreActivity activity = reopen(projectId);
        // Two levels put the footer at position 2.
        RecyclerView.ViewHolder footer = row(activity, 2);

        footer.itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText depth = dialog.findViewById(R.id.glebokosc_text);
        // 151 is over the 150 m limit. 4 equals the last level's top and is refused as not below
        // it. Neither value changes the core's 10 m.
        depth.setText("151");
        dialog.findViewById(R.id.add_glebokosc).performClick();
        assertEquals("Maksymalna głębokość odwiertu to 150.0m", shownMessage(activity));
        depth.setText("4");
        dialog.findViewById(R.id.add_glebokosc).performClick();
        assertEquals("Podana głębokość jest powyżej stropu ostatniej warstwy", shownMessage(activity));
        assertEquals(10.0, activity.getCore().glebokoscOdwiertu, 0);

        // 12.5 passes both checks: the dialog closes, the value is stored, and the footer shows
        // it.
        depth.setText("12.5");
        dialog.findViewById(R.id.add_glebokosc).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> db.coreDao().getCore(projectId, "R-1").glebokoscOdwiertu == 12.5);
        assertEquals(12.5, db.coreDao().getCore(projectId, "R-1").glebokoscOdwiertu, 0);
        assertEquals("Głębokość odwiertu: 12.5",
                ((TextView) footer.itemView.findViewById(R.id.glebokoscOdwiertu)).getText().toString());
    }

    @Test
    public void theNotesSummaryListsLevelsWithWaterSamplesAndNotes() throws Exception {
        Core core = storedCore(projectId, 0.0, 3.0, 6.0);
        core.coreLevels.get(1).zwierciadloUstalone = 3.5;
        // A sample value of -1.0 is left out of the summary, as an assertion below checks.
        core.coreLevels.get(1).proba = "-1.0";
        core.coreLevels.get(2).notatka = "spękana";
        core.coreLevels.get(2).proba = "P-2";
        core.coreLevels.get(2).nr_proby = 2;
        db.coreDao().updateCore(core, projectId, "R-1");
        CoreActivity activity = reopen(projectId);

        activity.findViewById(R.id.show_notes_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String notes = ((TextView) dialog.findViewById(R.id.notes_lookup_view)).getText().toString();
        assertTrue(notes, notes.contains("Długość kroku: 2.0m, Średnica: " + GeoDictionaries.coreDiameter[1]));
        // The first level has no water, sample or note, so it gets no entry.
        assertFalse(notes, notes.contains("Warstwa nr. 1("));
        assertTrue(notes, notes.contains("Warstwa nr. 2(" + rock() + ":3.0):\nWoda: [ZU:3.5]"));
        assertFalse(notes, notes.contains("-1.0"));
        // No category was set on this level, and the summary shows category index 0.
        assertTrue(notes, notes.contains("Próba nr 2(" + GeoDictionaries.sampleCategory[0] + "): P-2"));
        assertTrue(notes, notes.contains("Opis warstwy:\nspękana"));
    }

    @Test
    public void anotherUsersCoreIsReadOnly() throws Exception {
        Core core = storedCore(projectId, 0.0);
        // A global user id other than the logged-in user's makes the core read-only.
        core.global_user_id = 2;
        db.coreDao().updateCore(core, projectId, "R-1");
        CoreActivity activity = reopen(projectId);

        assertFalse(activity.findViewById(R.id.add_layer_button).isEnabled());
        row(activity, 0).itemView.findViewById(R.id.additionalInfoButton).performClick();
        // With one level, position 1 is the footer; neither it nor the level's button opens a
        // dialog.
        row(activity, 1).itemView.performClick();
        assertEquals(null, ShadowDialog.getLatestDialog());
        // Returning to the project stays possible on a read-only core.
        assertTrue(activity.findViewById(R.id.jumpToProject).isEnabled());
    }

    @Test
    public void aRecreatedEditorReloadsTheStoredCoreAndStillNavigates() throws Exception {
        storedCore(projectId, 0.0);
        ActivityController<CoreActivity> controller =
                Robolectric.buildActivity(CoreActivity.class, reopenIntent(projectId)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating builds a new activity instance, which must load the core again, as its single
        // level shows.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        CoreActivity activity = controller.get();

        assertEquals(1, activity.getCore().coreLevels.size());
        activity.findViewById(R.id.add_layer_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The add button still works after recreation and puts a NewCore fragment in the root
        // frame.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root_frame) instanceof NewCore);
    }

    @Test
    public void aRotationWhileASaveIsQueuedReloadsTheCoreAsSaved() {
        storedCore(projectId, 0.0);
        ActivityController<CoreActivity> controller =
                Robolectric.buildActivity(CoreActivity.class, reopenIntent(projectId)).setup();
        // Changed in memory only, just before recreation.
        controller.get().getCore().glebokoscOdwiertu = 12.5;
        // The executor is still busy (an earlier write) when the screen turns.
        controller.get().getExecutor().execute(() -> LockSupport.parkNanos(500_000_000L));
        controller.recreate();

        // The recreated activity holds 12.5, so the in-memory change survives recreation while the
        // executor is busy.
        assertEquals(12.5, controller.get().getCore().glebokoscOdwiertu, 0);
    }

    @Test
    public void aCoreMissingFromTheDatabaseReturnsToItsProject() {
        // No core was stored, and only create() is run; loading fails there.
        CoreActivity activity = Robolectric.buildActivity(CoreActivity.class, reopenIntent(projectId)).create().get();

        // The failed read shows this message, starts the project screen with its id and name, and
        // finishes.
        assertEquals("Odczyt odwiertu nie powiodl sie!", shownMessage(activity));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(projectId, next.getLongExtra(GeoDictionaries.projectIdKey, -1));
        assertEquals("Budowa", next.getStringExtra(GeoDictionaries.projectNameKey));
        assertTrue(activity.isFinishing());
    }
}
