/*
 * Tests the new-project form. NewProjectActivity is built with or without a project id extra,
 * fields are filled and save is clicked, and the outcome is read from Room through projects() and
 * from the intent the activity started. Without an id the form creates a project and opens
 * ProjectActivity for it. With an id it loads that project, disables the name and type controls
 * and updates the same row. setUp logs in first, and projects() filters by USER_ID, so only that
 * user's projects are counted.
 */
package com.pr.itsolutions.geoaid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.geo.dictionary.GeoDictionaries;

@RunWith(RobolectricTestRunner.class)
public class NewProjectActivityTest extends TestEnv {
    private NewProjectActivity activity;

    @Before
    public void setUp() {
        logIn();
    }

    private NewProjectActivity open(Intent intent) {
        // The built activity is kept in the field so field() and the findViewById calls act on it.
        return activity = Robolectric.buildActivity(NewProjectActivity.class, intent).setup().get();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private static List<Project> projects() {
        // Every filter criterion except the user is an empty string; the tests rely on this
        // returning all of USER_ID's projects.
        return RoomDBInstance.getInstance().projectDao().getFilteredProjects(USER_ID, "", "", "", "");
    }

    @Test
    public void newProjectIsSavedAndOpensItsScreen() {
        open(null);
        // The date field is expected to be prefilled with today's date in yyyy-MM-dd form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), field(R.id.DataET).getText().toString());
        // All whitespace, including the inner newline, is expected to be removed, giving
        // OsiedlePółnoc.
        field(R.id.nazwaET).setText(" Osiedle\nPółnoc ");
        field(R.id.miejscowoscET).setText("Kraków");
        ((Spinner) activity.findViewById(R.id.projectTypeSpinner)).setSelection(0);
        // Clicking changeNorm is what the iso assertion below depends on.
        activity.findViewById(R.id.changeNorm).performClick();
        activity.findViewById(R.id.projectSave).performClick();

        Project project = projects().get(0);
        assertEquals("OsiedlePółnoc", project.nazwa);
        assertEquals("Kraków", project.miasto);
        // Spinner position 0 is expected to map to the type sl.
        assertEquals("sl", project.projectType);
        assertTrue(project.iso);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("OsiedlePółnoc", next.getStringExtra(GeoDictionaries.projectNameKey));
        assertEquals("sl", next.getStringExtra(GeoDictionaries.surveyTypeKey));
        // The intent carries the id the database assigned, so the next screen opens the row just
        // saved.
        assertEquals(project.id, next.getLongExtra(GeoDictionaries.projectIdKey, -1));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void saveButtonTextFitsTheButtonOnADenseScreen() {
        Button save = open(null).findViewById(R.id.projectSave);
        // At xhdpi the save button's text size must stay below half of its laid-out height.
        assertTrue(save.getTextSize() < save.getHeight() / 2f);
    }

    @Test
    public void refusedNamesAndTheHintTypeSaveNothing() {
        open(null);
        Spinner types = activity.findViewById(R.id.projectTypeSpinner);
        // Position 2 is a valid type, so only the name checks below can refuse these saves.
        types.setSelection(2);
        String quotes = "Nazwa projektu nie może zawierać znaków \" , ' oraz `";
        // Each pair is a refused name and the exact message expected: a blank name, a double
        // quote, a backslash, and a name ending in (g).
        String[][] cases = {{"  ", "Proszę podać nazwę projektu!"}, {"Dom \"A\"", quotes}, {"Dom\\A", quotes},
                {"Budowa(g)", "Końcówka nazwy(g) jest zarezerwowana dla projektów grupowych."}};
        for (String[] refused : cases) {
            field(R.id.nazwaET).setText(refused[0]);
            activity.findViewById(R.id.projectSave).performClick();
            assertEquals(refused[1], shownMessage(activity));
        }
        field(R.id.nazwaET).setText("Budowa");
        // The index equal to the adapter's count is the selection the screen reports as having no
        // survey type.
        types.setSelection(types.getAdapter().getCount());
        activity.findViewById(R.id.projectSave).performClick();
        assertEquals("Brak typu badania", shownMessage(activity));
        // None of the five refused saves left a row behind.
        assertTrue(projects().isEmpty());
    }

    @Test
    public void editModeLoadsAndLocksTheProjectAndUpdatesItKeepingTheGroupType() {
        // The stored project's name ends in (g) and its type is sg; the update must keep that
        // type.
        long id = RoomDBInstance.getInstance().projectDao().insertProject(new Project("Obwodnica(g)", USER_ID, "GDDKiA",
                "Geo", "Wadowice", "Wadowice", "Wadowice", "wadowicki", "2024-05-14", EMAIL, "sg",
                "anna.nowak@example.com", false, 101L, 101L));
        open(new Intent(RuntimeEnvironment.getApplication(), NewProjectActivity.class)
                .putExtra(GeoDictionaries.projectIdKey, id));
        assertEquals("Obwodnica(g)", field(R.id.nazwaET).getText().toString());
        assertEquals("2024-05-14", field(R.id.DataET).getText().toString());
        // Edit mode disables the name and the type spinner, so only the other fields can change.
        assertFalse(field(R.id.nazwaET).isEnabled());
        assertFalse(activity.findViewById(R.id.projectTypeSpinner).isEnabled());

        field(R.id.inwestorET).setText("Gmina Wadowice");
        activity.findViewById(R.id.projectSave).performClick();

        Project project = RoomDBInstance.getInstance().projectDao().getProject(id).get(0);
        assertEquals("Gmina Wadowice", project.inwestor);
        assertEquals("sg", project.projectType);
        // Still one project: the edit updated the existing row instead of inserting a new one.
        assertEquals(1, projects().size());
        assertEquals("sg", shadowOf(activity).getNextStartedActivity().getStringExtra(GeoDictionaries.surveyTypeKey));
    }
}
