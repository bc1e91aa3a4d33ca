/*
 * Drives the project list screen under Robolectric against the shared Room database. Before the
 * activity starts, three projects are inserted: two for the logged-in user and one for user 2 in
 * the same town. Each test then reads the rows back from the RecyclerView. The tests cover what
 * the list shows, where a tap on a row or its edit button leads, the search dialog's four filters
 * and the toolbar's three links. Each started screen is checked through the intent Robolectric
 * records.
 */
package com.pr.itsolutions.geoaid.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.geo.dictionary.GeoDictionaries;

@RunWith(RobolectricTestRunner.class)
public class ProjectsSelectorTest extends TestEnv {
    private ProjectsSelector activity;
    private long krakowId;

    /**
     * Inserts a project through the DAO and returns the row id it assigns; only name, town, date,
     * owner and survey type vary, and the other constructor arguments are fixed blanks.
     */
    private static long project(String name, int userId, String town, String date, String type) {
        return RoomDBInstance.getInstance().projectDao().insertProject(new Project(name, "Jan Kowalski", "", "", "",
                town, "", "", date, userId, type, "", false, null, null));
    }

    @Before
    public void setUp() {
        logIn();
        // The id is kept because both the row intent and the edit-button intent must carry exactly
        // this value.
        krakowId = project("Osiedle", USER_ID, "Kraków", "2024-03-01", "dpl");
        project("Most", USER_ID, "Tarnów", "2024-07-15", "sl");
        // Same town as the first project but another owner, so it must stay out of the list and
        // out of the town search.
        project("Hala", 2, "Kraków", "2024-03-02", "sl");
        // setup() runs the activity through create, start and resume, so the list and its adapter
        // exist before any test reads them.
        activity = Robolectric.buildActivity(ProjectsSelector.class).setup().get();
    }

    private List<String> shownNames() throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.projects_selector_recycle_view);
        // Rows fill in after the activity starts, so this polls until every adapter item has a
        // child view; the loop then reads each child's name view in display order.
        waitFor(() -> list.getChildCount() == list.getAdapter().getItemCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.project_name_tv)).getText().toString());
        }
        return names;
    }

    @Test
    public void showsTheUsersProjectsAndTappingOneOpensIt() throws InterruptedException {
        // Only the logged-in user's two projects appear, in this order, so child 0 is the project
        // whose id was kept.
        assertEquals(List.of("Osiedle", "Most"), shownNames());
        RecyclerView list = activity.findViewById(R.id.projects_selector_recycle_view);
        list.getChildAt(0).performClick();
        // getNextStartedActivity removes the intent it returns, so the edit-button check below
        // sees only its own launch.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Osiedle", next.getStringExtra(GeoDictionaries.projectNameKey));
        assertEquals("dpl", next.getStringExtra(GeoDictionaries.surveyTypeKey));
        assertEquals(krakowId, next.getLongExtra(GeoDictionaries.projectIdKey, -1));

        list.getChildAt(0).findViewById(R.id.edit_project).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewProjectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(krakowId, next.getLongExtra(GeoDictionaries.projectIdKey, -1));
    }

    @Test
    public void searchFiltersByNamePlaceAndDates() throws InterruptedException {
        // Each row holds name, town, start date and end date, and every search overwrites all four
        // fields, so no earlier filter carries over. Both dates fall between the two user
        // projects' dates, so each date search keeps just one project. The last name matches
        // nothing.
        String[][] searches = {{"sied", "", "", ""}, {"", "rak", "", ""}, {"", "", "2024-07-01", ""},
                {"", "", "", "2024-06-30"}, {"x", "", "", ""}};
        // Compared with List.toString of the shown names, so an empty result reads as [].
        String[] expected = {"[Osiedle]", "[Osiedle]", "[Most]", "[Osiedle]", "[]"};
        for (int i = 0; i < searches.length; i++) {
            activity.findViewById(R.id.search_projects).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.search_nazwa_zawiera)).setText(searches[i][0]);
            ((EditText) dialog.findViewById(R.id.search_miejscowosc_zawiera)).setText(searches[i][1]);
            ((TextView) dialog.findViewById(R.id.search_date_start)).setText(searches[i][2]);
            ((TextView) dialog.findViewById(R.id.search_date_end)).setText(searches[i][3]);
            dialog.findViewById(R.id.search_start_btn).performClick();
            assertEquals(expected[i], shownNames().toString());
        }
    }

    @Test
    public void toolbarLeadsToGroupProjectsANewProjectAndBack() {
        // Parallel arrays: the icon at each index must start the screen at the same index of the
        // second array.
        int[] icons = {R.id.group_projects, R.id.new_project, R.id.jumpToHome};
        Class<?>[] screens = {GroupProjectManager.class, NewProjectActivity.class, MainActivity.class};
        for (int i = 0; i < icons.length; i++) {
            activity.findViewById(icons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
