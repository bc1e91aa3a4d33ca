/*
 * Tests ProjectActivity against a stub CompanyServer that is started before each test and stopped
 * after it, with the user logged in. Helpers write projects and Quabebex rows straight into Room,
 * open() builds the screen with name, type, id and upload extras, and confirm() fills an add
 * dialog, clicks its button and returns the message shown. Tests check the element list and the
 * intent a tap or a valid dialog starts, the dialog's refusal messages, and uploads. Uploads
 * finish asynchronously, so tests wait for the project's globalId or a merged value. The group
 * test switches the saved session to another user and back, so the order of its steps matters.
 */
package com.pr.itsolutions.geoaid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivity;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.DPX;
import com.pr.itsolutions.geoaid.types.Project;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.dao.ProjectDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.geo.dictionary.GeoDictionaries;
import server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest extends TestEnv {
    private ProjectActivity activity;
    private CompanyServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own stub server here, and stopServer stops it after the test.
        server = useOwnStubServer();
        logIn();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static ProjectDao projects() {
        return RoomDBInstance.getInstance().projectDao();
    }

    /**
     * Only name, user id, type, master email and masterId vary; the other text fields are empty,
     * the date is fixed and the last argument is null.
     */
    private static long project(String name, int userId, String type, String masterEmail, Long masterId) {
        return projects().insertProject(new Project(name, "", "", "", "", "", "", "", "2024-05-14", userId, type,
                masterEmail, false, masterId, null));
    }

    private static void borehole(long projectId, String name, Integer owner, String note) {
        Quabebex borehole = Quabebex.createQuabebex();
        borehole.project_id = projectId;
        borehole.name = name;
        borehole.global_user_id = owner;
        borehole.komentarz = note;
        // Inserts the single row as a one-element list through the batch insert.
        RoomDBInstance.getInstance().quabebexDao().insertMultiple(List.of(borehole));
    }

    private ProjectActivity open(long id, String type, boolean upload) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity.class)
                .putExtra(GeoDictionaries.projectNameKey, "Budowa").putExtra(GeoDictionaries.surveyTypeKey, type)
                .putExtra(GeoDictionaries.projectIdKey, id).putExtra(GeoDictionaries.uploadProjectKey, upload);
        // The name extra is always Budowa, so messages that name another project take the name
        // from somewhere other than this extra; the field is reassigned so helpers act on the
        // latest screen.
        return activity = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
    }

    private Dialog addDialog() {
        activity.findViewById(R.id.addButton).performClick();
        // The dialog opened by the add button is taken as the latest dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Fills the dialog's fields (id, text pairs), confirms and returns the message shown. */
    private String confirm(Dialog dialog, int button, Object... fields) {
        // fields must come in id/text pairs; views not named keep what an earlier call typed,
        // which the validation test relies on.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        dialog.findViewById(button).performClick();
        return shownMessage(activity);
    }

    @Test
    public void listsTheElementsAndTappingOneReopensItInItsEditor() throws InterruptedException {
        long soil = project("Budowa", USER_ID, "sl", "", null);
        borehole(soil, "B-1", null, "");
        borehole(soil, "B-2", null, "");
        long probes = project("Sondy", USER_ID, "dpl", "", null);
        DPX dpx = DPX.createDpx();
        dpx.project_id = probes;
        dpx.name = "DPL-1";
        RoomDBInstance.getInstance().dpxDao().insertMultiple(List.of(dpx));

        // Each case holds the project id, type, expected row count, editor class, exists key, name
        // key and the first row's name.
        Object[][] cases = {{soil, "sl", 2, QuabebexActivity.class, GeoDictionaries.quabebexExistsKey, GeoDictionaries.quabebexNameKey, "B-1"},
                {probes, "dpl", 1, ProbeActivity.class, GeoDictionaries.dpxExistsKey, GeoDictionaries.dpxNameKey, "DPL-1"}};
        for (Object[] c : cases) {
            open((Long) c[0], (String) c[1], false);
            RecyclerView list = activity.findViewById(R.id.project_recycle_view);
            // The list fills asynchronously, so the test waits until the expected child count
            // appears.
            waitFor(() -> list.getChildCount() == (Integer) c[2]);
            assertEquals(c[2], list.getChildCount());
            list.getChildAt(0).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) c[3]).getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra((String) c[4], false));
            assertEquals(c[6], next.getStringExtra((String) c[5]));
            assertEquals(c[0], next.getLongExtra(GeoDictionaries.projectIdKey, -1));
            // Opening an element also finishes the project screen.
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void newBoreholeNeedsAFreeNameAndADepthUpTo150() {
        long id = project("Budowa", USER_ID, "sl", "", null);
        borehole(id, "B-1", null, "");
        open(id, "sl", false);
        Dialog dialog = addDialog();
        int ok = R.id.add_new_quabebex_with_name;
        // One dialog is reused, so the -2 case keeps name B-2 and the B-1 case, with depth exactly
        // 150, is refused only for its duplicate name.
        assertEquals("Nazwa odwiertu nie może być pusta!", confirm(dialog, ok, R.id.quabebex_name, "", R.id.quabebex_depth, "5"));
        assertEquals("Maksymalna głębokość odwiertu to 150.0m", confirm(dialog, ok, R.id.quabebex_name, "B-2", R.id.quabebex_depth, "150.5"));
        assertEquals("Głębokość musi być większa niż zero", confirm(dialog, ok, R.id.quabebex_depth, "-2"));
        assertEquals("W aktywnym projekcie już istnieje odwiert o takiej nazwie", confirm(dialog, ok, R.id.quabebex_name, "B-1", R.id.quabebex_depth, "150"));
        // None of the refused inputs started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A fresh dialog is opened for the valid input.
        dialog = addDialog();
        confirm(dialog, ok, R.id.quabebex_name, "B-2", R.id.quabebex_depth, "6.5");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuabebexActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("B-2", next.getStringExtra(GeoDictionaries.quabebexNameKey));
        assertEquals(6.5, next.getDoubleExtra(GeoDictionaries.quabebexDepthKey, 0), 0);
        assertEquals("Budowa", next.getStringExtra(GeoDictionaries.projectNameKey));
        assertEquals(id, next.getLongExtra(GeoDictionaries.projectIdKey, -1));
    }

    @Test
    public void newCoreNeedsADiameterAndAStepFrom001To10() {
        long id = project("Skały", USER_ID, "rl", "", null);
        open(id, "rl", false);
        Dialog dialog = addDialog();
        int ok = R.id.add_new_quabebex_with_name;
        // Name, depth and step are all given, but with no diameter chosen the input is refused.
        assertEquals("Należy podać średnicę wiercenia", confirm(dialog, ok, R.id.quabebex_name, "R-1", R.id.quabebex_depth, "20", R.id.step, "1"));
        ((Spinner) dialog.findViewById(R.id.diameter_spinner)).setSelection(2);
        // The diameter spinner is set to position 2 just before this, so only the step of 10.5,
        // outside [0.01, 10], is refused.
        assertEquals("Długość kroku musi się mieścić w przedziale [0.01-10]m", confirm(dialog, ok, R.id.step, "10.5"));
        confirm(dialog, ok, R.id.step, "0.5");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoreActivity.class.getName(), next.getComponent().getClassName());
        // Diameter position 2 is expected to be handed over as 86 mm.
        assertEquals("86 mm", next.getStringExtra(GeoDictionaries.quabebexDiameterKey));
        assertEquals(0.5, next.getDoubleExtra(GeoDictionaries.stepLengthKey, 0), 0);
    }

    @Test
    public void newProbeOpensTheProbeEditorWithItsDepthOrVssType() {
        long dp = project("Sondy", USER_ID, "dpl", "", null);
        open(dp, "dpl", false);
        confirm(addDialog(), R.id.add_sondowanie, R.id.nazwa_sondowania, "DPL-1", R.id.dpx_depth, "8");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProbeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("DPL-1", next.getStringExtra(GeoDictionaries.dpxNameKey));
        assertEquals("dpl", next.getStringExtra(GeoDictionaries.surveyTypeKey));
        assertEquals(8.0, next.getDoubleExtra(GeoDictionaries.dpxDepthKey, 0), 0);

        long vss = project("Ścinanie", USER_ID, "vss", "", null);
        open(vss, "vss", false);
        Dialog dialog = addDialog();
        ((Spinner) dialog.findViewById(R.id.vss_type_spinner)).setSelection(1);
        // The VSS type spinner is set to position 1 just before this, which is expected to send
        // type 35; no depth is typed for a VSS.
        confirm(dialog, R.id.add_sondowanie, R.id.nazwa_sondowania, "VSS-1");
        assertEquals(35, shadowOf(activity).getNextStartedActivity().getIntExtra(GeoDictionaries.vssTypeKey, 0));
    }

    @Test
    public void uploadAfterAnEditStoresTheGlobalIdAndAnEmptyProjectIsNotSent() throws InterruptedException {
        long id = project("Budowa", USER_ID, "sl", "", null);
        // The element's note contains double quotes, and the upload still has to go through.
        borehole(id, "B-1", null, "glina \"piaszczysta\"");
        open(id, "sl", true);
        // With uploadProjectKey true, opening the screen starts the upload by itself; the test
        // waits until the global id is written back to the project row.
        waitFor(() -> projects().getProject(id).get(0).globalId != null);
        assertTrue(projects().getProject(id).get(0).globalId > 0);
        assertEquals("Przesłano projekt Budowa (badań: 1)", shownMessage(activity));

        long empty = project("Pusty", USER_ID, "sl", "", null);
        // For a project without elements, the convertToPdf button shows the no-data message.
        open(empty, "sl", false).findViewById(R.id.convertToPdf).performClick();
        assertEquals("Projekt nie zawiera żadnych danych", shownMessage(activity));
    }

    @Test
    public void homeOffersALoggedInUserToUploadBeforeLeaving() throws InterruptedException {
        long id = project("Budowa", USER_ID, "sl", "", null);
        borehole(id, "B-1", null, "");
        open(id, "sl", false).findViewById(R.id.jumpToHome).performClick();
        // Choosing upload in the leaving dialog uploads the project and moves on to MainActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.upload_project_btn).performClick();
        waitFor(() -> projects().getProject(id).get(0).globalId != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupProjectUploadSendsOwnElementsAndMergesTheOtherMembers() throws InterruptedException {
        // First, with the session saved as user 2, that user's copy of the group project with
        // masterId 101 is uploaded with OW-1 noted glina.
        UserSession session = new UserSession(RuntimeEnvironment.getApplication());
        session.saveUserDetails("anna.nowak@example.com", "2", "Anna Nowak", "Sonda#2024");
        long annas = project("Obwodnica(g)", 2, "sg", EMAIL, 101L);
        borehole(annas, "OW-1", 2, "glina");
        open(annas, "sg", false).findViewById(R.id.convertToPdf).performClick();
        waitFor(() -> projects().getProject(annas).get(0).globalId != null);

        // logIn switches the session back to the test user, who then stores the same group project
        // locally.
        logIn();
        long mine = project("Obwodnica(g)", USER_ID, "sg", EMAIL, 101L);
        // Here OW-1 has no owner and OW-2 is this user's; after upload, OW-1 must take the other
        // member's note and owner 2, OW-2 keeps its note, and no extra rows appear.
        borehole(mine, "OW-1", null, "");
        borehole(mine, "OW-2", USER_ID, "piasek");
        open(mine, "sg", false).findViewById(R.id.convertToPdf).performClick();
        waitFor(() -> "glina".equals(RoomDBInstance.getInstance().quabebexDao().getQuabebex(mine, "OW-1").komentarz));

        Quabebex merged = RoomDBInstance.getInstance().quabebexDao().getQuabebex(mine, "OW-1");
        assertEquals("glina", merged.komentarz);
        assertEquals(Integer.valueOf(2), merged.global_user_id);
        assertEquals("piasek", RoomDBInstance.getInstance().quabebexDao().getQuabebex(mine, "OW-2").komentarz);
        assertEquals(2, RoomDBInstance.getInstance().quabebexDao().getAllProjectBoreholesSimpleList(mine).size());
        // The message counts one element, and only OW-2 is this user's own.
        assertEquals("Przesłano projekt grupowy Obwodnica(g) (badań: 1)", shownMessage(activity));
    }

    @Test
    public void serverRefusalsShowTheirMessage() throws InterruptedException {
        // masterId 999 is a group the stub server does not offer, so its refusal message is shown.
        long unknownGroup = project("Obca(g)", USER_ID, "sg", EMAIL, 999L);
        borehole(unknownGroup, "X-1", USER_ID, "");
        open(unknownGroup, "sg", false).findViewById(R.id.convertToPdf).performClick();
        assertEquals("Projekt grupowy Obca(g) nie jest dostępny", awaitMessage(activity));

        // With the session's stored details replaced, the next upload is refused and the general
        // failure message is shown.
        new UserSession(RuntimeEnvironment.getApplication()).saveUserDetails(EMAIL, "1", "Jan Kowalski", "stare");
        activity.findViewById(R.id.convertToPdf).performClick();
        assertTrue(awaitMessage(activity).startsWith("Nie udało się przesłać projektu. Jeżeli"));
    }
}
