/*
 * Tests the screen that lists group projects offered by the server and copies one into the local
 * database. Each test gets a stub server of its own, since adding a project changes what that
 * server offers on the next request. After logIn, the session is switched to user 2 (ANNA), so
 * projects are offered, filtered and stored for that id. open() builds the activity, waits for the
 * progress bar to go, then waits until every adapter item is bound as a child view.
 */
package com.pr.itsolutions.geoaid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.helper.ProjectRemoteManager;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.GroupProject;
import com.pr.itsolutions.geoaid.types.Project;
import com.pr.itsolutions.geoaid.types.Quabebex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class GroupProjectManagerTest extends TestEnv {
    private static final int ANNA = 2;
    private CompanyServer server;
    private GroupProjectManager activity;

    @Before
    public void setUp() throws Exception {
        server = useOwnStubServer();
        logIn();
        // Overwrites the session's user details with user 2, while the users row inserted by logIn
        // stays in the database.
        new UserSession(RuntimeEnvironment.getApplication()).saveUserDetails("anna.nowak@example.com", "2", "Anna Nowak", "Sonda#2024");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private RecyclerView open() throws InterruptedException {
        activity = Robolectric.buildActivity(GroupProjectManager.class).setup().get();
        View progress = activity.findViewById(R.id.progressBar);
        // The progress bar going away marks the server reply being handled, but the rows may not
        // be laid out yet.
        waitFor(() -> progress.getVisibility() == View.GONE);
        RecyclerView list = activity.findViewById(R.id.projects_selector_recycle_view);
        // Child count equals item count only when every row fits on screen, as with the two or
        // fewer entries here.
        waitFor(() -> list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<Project> projects() {
        // Empty filter strings, so every project of user 2 is returned.
        return RoomDBInstance.getInstance().projectDao().getFilteredProjects(ANNA, "", "", "", "");
    }

    @Test
    public void listsNewGroupProjectsAndAddingOneCreatesItsPoints() throws InterruptedException {
        RecyclerView list = open();
        // The stub offers this user two group projects not yet added.
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Hala magazynowa Kąty(g)", text(first, R.id.project_name_tv));
        assertEquals("Liczba badań: 2", text(first, R.id.points_number_tv));
        View second = list.getChildAt(1);
        assertTrue(text(second, R.id.project_city_tv).endsWith("(PN)"));
        assertEquals("Założył: jan.kowalski@example.com", text(second, R.id.master_tv));
        View details = second.findViewById(R.id.expandable_part);
        // Tapping the row header expands its details part.
        second.findViewById(R.id.projectElement).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());

        second.findViewById(R.id.addGroupProjectBtn).performClick();
        Project added = projects().get(0);
        assertEquals("Obwodnica Wadowic(g)", added.nazwa);
        assertEquals("sg", added.projectType);
        assertEquals("jan.kowalski@example.com", added.masterEmail);
        assertEquals(Long.valueOf(101), added.masterId);
        List<String> points = new ArrayList<>();
        for (Quabebex borehole : RoomDBInstance.getInstance().quabebexDao().getAllProjectBoreholesSimpleList(added.id)) {
            points.add(borehole.name + " " + borehole.glebokoscProfilu + " " + borehole.szerokosc_geo);
        }
        // Points come back in the server's order, and the third one is stored with a latitude of
        // 0.0.
        assertEquals(List.of("OW-1 6.0 5531820.4", "OW-2 8.0 5531905.1", "OW-3 5.0 0.0"), points);

        // Reopening fetches the list again, and the project just added is no longer offered.
        list = open();
        assertEquals(1, list.getChildCount());
        assertEquals("Hala magazynowa Kąty(g)", text(list.getChildAt(0), R.id.project_name_tv));
    }

    @Test
    public void isoOnANonSoilTypeAndADuplicateAreRefused() throws InterruptedException {
        open();
        GroupProject probes = new GroupProject();
        probes.project_name = "Sondy(g)";
        probes.type = "dplg";
        probes.iso = true;
        probes.masterId = 300L;
        probes.master = "jan.kowalski@example.com";
        // With iso set on this type, the add is refused and nothing is written.
        assertFalse(ProjectRemoteManager.addGroupProject(probes));
        assertTrue(projects().isEmpty());

        probes.iso = false;
        assertTrue(ProjectRemoteManager.addGroupProject(probes));
        // Adding the same project a second time is refused, leaving exactly one row.
        assertFalse(ProjectRemoteManager.addGroupProject(probes));
        assertEquals(1, projects().size());
    }
}
