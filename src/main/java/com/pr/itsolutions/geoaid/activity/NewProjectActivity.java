/*
 * Provides a form that creates a new project or edits an existing one. Edit mode is chosen when
 * the launching intent carries a project id. The project is then loaded on saveExecutor, and its
 * name and survey type are locked. On save, the form is checked, a Project is built, and a
 * SaveProjectTask runs on the same single-thread executor while the UI thread waits for the
 * resulting id. It then opens ProjectActivity with the name, type and id. The executor is created
 * in onCreate and shut down in onDestroy.
 */
package com.pr.itsolutions.geoaid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.KeyboardHelper;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.Project;
import com.pr.itsolutions.geoaid.types.dao.ProjectDao;

import app.geo.dictionary.DateFormats;
import app.geo.dictionary.GeoDictionaries;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import tasks.SaveProjectTask;

public class NewProjectActivity extends AppCompatActivity {

    /**
     * Supplies the user name and user id that are stored on a newly created project.
     */
    UserSession projectDefaults;
    private RoomDBInstance database;
    /**
     * Set only in onCreate when the intent carries a project id. It switches saving from insert to
     * update and relaxes the "(g)" name check.
     */
    private boolean editMode;
    /**
     * Filled in onCreate in edit mode and used by saveProject for the update id and by the form
     * for the stored survey type.
     */
    private Project editedProject;
    /**
     * One thread is shared by the project load and the save, so they run in submission order.
     */
    private ExecutorService saveExecutor;

    @BindView(R.id.projectSave)
    Button projectSave;
    @BindView(R.id.DataET)
    EditText DataET;
    @BindView(R.id.nazwaET)
    EditText nazwaET;
    @BindView(R.id.inwestorET)
    EditText inwestorET;
    @BindView(R.id.zleceniodawcaET)
    EditText zleceniodawcaET;
    @BindView(R.id.rejonET)
    EditText rejonET;
    @BindView(R.id.miejscowoscET)
    EditText miejscowoscET;
    @BindView(R.id.gminaET)
    EditText gminaET;
    @BindView(R.id.powiatED)
    EditText powiatED;
    @BindView(R.id.projectTypeSpinner)
    Spinner projectTypeSpinner;
    @BindView(R.id.changeNorm)
    Button changeNorm;

    private ArrayAdapter<String> projectTypeAdapter = null;

    /**
     * Gives code outside this class, which takes the activity as an argument, a way to reach the
     * private saveProject.
     */
    public static Long saveProjectForTask(NewProjectActivity activity, ProjectDao dao, String name, String investor, String contractor, String district, String municipality, String community, String county, String date, String surveyType, Project project) {
        return activity.saveProject(dao, name, investor, contractor, district, municipality, community, county, date, surveyType, project);
    }

    private List loadProjectById(Long id) {
        return database.projectDao().getProject(id);
    }

    private void onSaveClicked(View view) {
        saveProjectFromForm();
    }

    private void onDateFieldClicked(View view) {
        showDatePicker();
    }

    private void toggleNormType(View view) {
        String current = changeNorm.getText().toString();
        // Flips between the two labels; any other text becomes "PN".
        String newNorm = current.equals("PN") ? "ISO" : "PN";
        changeNorm.setText(newNorm);
    }

    /**
     * In edit mode the project argument is not used: the fields are written by editedProject.id
     * and that id is returned. Otherwise the id comes from the DAO insert, and saveProjectFromForm
     * treats a negative value as failure.
     */
    private Long saveProject(ProjectDao dao, String name, String investor, String contractor, String district, String municipality, String community, String county, String date, String surveyType, Project project) {
        long result;
        if (editMode) {
            dao.updateProject(name, investor, contractor, district, municipality, community, county, date, surveyType, editedProject.id);
            result = editedProject.id;
        } else {
            result = dao.insertProject(project);
        }
        return result;
    }

    private void saveProjectFromForm() {
        String rawName = nazwaET.getText().toString();
        // The name is trimmed before line breaks are removed, so inner breaks join the text. For
        // example, " A\nB " becomes "AB".
        String name = rawName.trim().replaceAll("[\\r\\n]", "");

        if (name.isEmpty()) {                               // Project name check
            AppUtils.showErrorToast("Proszę podać nazwę projektu!");
            return;
        }

        if (AppUtils.containsQuoteChars(name)) {                             //  Project name filter
            AppUtils.showErrorToast("Nazwa projektu nie może zawierać znaków \" , ' oraz `");
            return;
        }

        // Only new projects are blocked from ending in "(g)". An edited project keeps its locked
        // name even if it has that suffix.
        if (name.endsWith("(g)") && !editMode) {                           //  Name ends with (g)
            AppUtils.showErrorToast("Końcówka nazwy(g) jest zarezerwowana dla projektów grupowych.");
            return;
        }

        int selectedSpinnerItemIndex = projectTypeSpinner.getSelectedItemPosition();                  //  Spinner data
        // Edit mode reuses the stored type because the spinner is disabled then.
        String surveyType = editMode ? editedProject.projectType : AppUtils.typeNameByIndex(selectedSpinnerItemIndex);
        // The adapter's count is one less than the list length, so it equals the hint's index. For
        // example, with five entries the count is 4, and selecting position 4 means no type was
        // chosen.
        if (projectTypeSpinner.getSelectedItemPosition() == projectTypeSpinner.getAdapter().getCount()) {
            AppUtils.showWarningToast("Brak typu badania");
            return;
        }

        String investor = inwestorET.getText().toString().trim();                                   //  Fetching rest of the data
        String contractor = zleceniodawcaET.getText().toString().trim();
        String district = rejonET.getText().toString().trim();
        String municipality = miejscowoscET.getText().toString().trim();
        String community = gminaET.getText().toString().trim();
        String county = powiatED.getText().toString().trim();
        String date = DataET.getText().toString().trim();

        ProjectDao projectDao = database.projectDao();                                              //  Project creation
        // Reads the norm from the button label that toggleNormType maintains.
        boolean isIso = changeNorm.getText().equals("ISO");
        Project p = new Project(name, projectDefaults.getUserName(), investor, contractor, district, municipality, community,
                county, date, projectDefaults.getUserId(), surveyType, "", isIso, null, null);

        SaveProjectTask saveTask = new SaveProjectTask(this, projectDao, name, investor, contractor, district, municipality, community, county, date, surveyType, p);
        FutureTask<Long> insertProject = new FutureTask<>(saveTask);

        if (AppUtils.containsQuoteChars(name)) {
            AppUtils.showErrorToast("Nazwa projektu nie może zawierać znaków \" , \\, ' oraz `");
            return;    // Nie zapisuj i nie przechodź dalej
        }

        // The UI thread blocks on get() until the single executor thread has run the save.
        saveExecutor.execute(insertProject);

        Long projectId = GeoDictionaries.unsetId;
        try {
            projectId = insertProject.get();

            if (projectId < 0) {
                AppUtils.showErrorToast("Zapis projektu nie powiódł się");
                return;
            }
        } catch (InterruptedException | ExecutionException e) {
            AppUtils.showErrorToast("Błąd podczas dodawania projektu!");
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(getApplicationContext(), ProjectActivity.class);     //  Prepare redirect to Project activity
        intent.putExtra(GeoDictionaries.projectNameKey, name);
        intent.putExtra(GeoDictionaries.surveyTypeKey, surveyType);
        intent.putExtra(GeoDictionaries.projectIdKey, projectId);
        startActivity(intent);                                                                    //  Start Project Activity

        finish();
    }

    void showDatePicker() {
        AppUtils.showDatePicker(this, DataET);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        KeyboardHelper.hideKeyboardOnTouch(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        saveExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_project);

        ButterKnife.bind(this);
        database = RoomDBInstance.getInstance();
        saveExecutor = Executors.newSingleThreadExecutor();
        projectDefaults = new UserSession(AppController.appContext);

        // The last entry of GeoDictionaries.projectTypes acts as the hint. getCount hides it from
        // the dropdown, but it can still be selected by index.
        projectTypeAdapter = new ArrayAdapter<String>(this, R.layout.spiner_element_layout_align_left, GeoDictionaries.projectTypes) {
            @Override
            public int getCount() {
                // Don't display last item. It is used as hint.
                return super.getCount() - 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // The hint position shows the hint text
                if (position == this.getCount()) {
                    ((TextView) view.findViewById(R.id.spinner_element_textview)).setText(getItem(getCount()));
                    ((TextView) view.findViewById(R.id.spinner_element_textview)).setHint(getItem(getCount()));
                } else {
                    ((TextView) view.findViewById(R.id.spinner_element_textview)).setTextColor(getResources().getColor(R.color.primary_text, null));
                }
                return view;
            }
        };
        projectTypeAdapter.setDropDownViewResource(R.layout.spinner_element_layout_soil);
        projectTypeSpinner.setAdapter(projectTypeAdapter);
        // The initial selection is the hidden hint, so the user must actively choose a type before
        // saving a new project.
        projectTypeSpinner.setSelection(projectTypeAdapter.getCount()); // Last element is hint

        Intent intent = getIntent();

        ViewTreeObserver observer = nazwaET.getViewTreeObserver();
        // The field heights are known only after layout, so text sizes are set here. The listener
        // removes itself, which makes it run once. For example, a 100 px tall name field gives 45
        // px text in every field, and the button text is sized from its own height.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                nazwaET.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int height = nazwaET.getHeight();
                float newTextSize = (int) (height * 0.45);

                nazwaET.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                inwestorET.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                zleceniodawcaET.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                rejonET.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                miejscowoscET.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                gminaET.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                powiatED.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                DataET.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);

                newTextSize = (int) (projectSave.getHeight() * 0.45);
                projectSave.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
            }
        });


        changeNorm.setText("PN");

        // The mere presence of the id extra switches to edit mode, even before the id is checked.
        if (intent.hasExtra(GeoDictionaries.projectIdKey)) {                          //  Sprawdzamy czy otrzymaliśmy ID chcemy tryb edycji
            editMode = true;

            Long projId = intent.getLongExtra(GeoDictionaries.projectIdKey, GeoDictionaries.unsetId);

            if (projId.equals(GeoDictionaries.unsetId)) {
                AppUtils.showErrorToast("Błąd podczas pozyskiwania projektu [N]");
                return;
            }

            // The load runs on saveExecutor, and the UI thread waits for it. Anything other than
            // exactly one row sends the user back to ProjectsSelector.
            FutureTask<List> getProject = new FutureTask<>(() -> loadProjectById(projId));
            saveExecutor.execute(getProject);

            List<Project> p = null;
            try {
                p = getProject.get();
                if (p.size() != 1) {
                    AppUtils.showErrorToast("Błąd podczas pozyskiwania projektu");
                    Intent i = new Intent(this, ProjectsSelector.class);
                    startActivity(i);
                    finish();
                    return;
                }
                editedProject = p.get(0);
            } catch (InterruptedException | ExecutionException e) {
                AppUtils.showErrorToast("Błąd podczas pozyskiwania projektów użytkownika");
                e.printStackTrace();
                return;
            }

            nazwaET.setText(editedProject.nazwa);
            nazwaET.setEnabled(false);
            nazwaET.setClickable(false);

            projectTypeSpinner.setSelection(AppUtils.testTypeIndex(editedProject.projectType));
            nazwaET.setEnabled(false);
            nazwaET.setClickable(false);

            inwestorET.setText(editedProject.inwestor);
            zleceniodawcaET.setText(editedProject.zleceniodawca);
            rejonET.setText(editedProject.rejon);
            miejscowoscET.setText(editedProject.miasto);
            gminaET.setText(editedProject.gmina);
            powiatED.setText(editedProject.powiat);
            DataET.setText(editedProject.projectDate);
            projectTypeSpinner.setSelection(AppUtils.testTypeIndex(editedProject.projectType));
            projectTypeSpinner.setEnabled(false);
            projectTypeSpinner.setClickable(false);
            changeNorm.setText(editedProject.iso ? "ISO" : "PN");

        } else {
            // A new project starts with today's date in the app's date format; the date field
            // opens a picker on click.
            SimpleDateFormat dateFormat = DateFormats.dateFormat.get();          // Jeżeli nie jesteśmy w trybie edycji to uzupełnij datę sesji
            Date date = new Date();
            DataET.setText(dateFormat.format(date));
        }

        projectSave.setOnClickListener(this::onSaveClicked);
        DataET.setOnClickListener(this::onDateFieldClicked);

        projectTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The norm button is active only when position 0 is selected while creating a
                // project; every other selection, and edit mode, grey it out and make it
                // unclickable.
                if (position == 0 && !editMode) {
                    changeNorm.setClickable(true);
                    changeNorm.setBackgroundResource(R.color.primary);

                } else {
                    changeNorm.setClickable(false);
                    changeNorm.setBackgroundResource(R.color.secondary_text);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                changeNorm.setClickable(false);
                changeNorm.setBackgroundResource(R.color.secondary_text);
            }
        });

        changeNorm.setOnClickListener(this::toggleNormType);
    }
}
