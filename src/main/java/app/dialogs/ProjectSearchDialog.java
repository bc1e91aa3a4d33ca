/*
 * Collects project search filters, namely name and location text plus a start and end date picked
 * through AppUtils.showDatePicker, and replaces the list shown by a ProjectsSelector with the
 * matching projects. The start button posts performSearch to the UI thread and then closes the
 * dialog. performSearch reads the fields, runs the DAO query on the selector's executor through a
 * FutureTask, waits for the result and then updates and refreshes the selector's adapter. All data
 * access goes through the selector, which supplies the database, account, executor and adapter.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.ProjectsSelector;
import com.pr.itsolutions.geoaid.helper.AppUtils;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ProjectSearchDialog extends Dialog implements View.OnClickListener {

    Button startButton, cancelButton;
    TextView titleView, dateStartView, dateEndView;
    EditText nameEdit, locationEdit;
    ProjectsSelector projectsSelector;

    public ProjectSearchDialog(Context context, ProjectsSelector selector) {
        super(context);
        projectsSelector = selector;
    }

    /**
     * Filters the current account's projects by the given texts and dates; it runs on the executor
     * thread as the body of the FutureTask below.
     */
    private List queryProjects(String title, String location, String startDate, String endDate) {
        return projectsSelector.getDatabase().projectDao()
                .getFilteredProjects(projectsSelector.getAccount().getUserId(), title, location, startDate, endDate);
    }

    private void performSearch() {
        // Field text is read here, on the UI thread, into locals that the task captures, so the
        // query itself never touches the views.
        String startDateStr = dateStartView.getText().toString();
        String endDateStr = dateEndView.getText().toString();
        String nameContains = nameEdit.getText().toString();
        String locationContains = locationEdit.getText().toString();

        FutureTask<List> projectQueryTask = new FutureTask<>(() -> queryProjects(nameContains, locationContains,
                startDateStr, endDateStr));

        projectsSelector.getExecutor().execute(projectQueryTask);

        List projects = null;
        try {
            // get blocks the calling thread until the executor has finished the query.
            projects = projectQueryTask.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        // A non-null but empty result replaces the list with no entries and shows no toast.
        if (projects != null) {
            projectsSelector.getProjectsAdapter().setProjects(projects);
        } else {
            AppUtils.showErrorToast("Brak projektów spełniających zadane kryteria");
        }

        // The adapter is refreshed in both branches, so a failed search still redraws the current
        // list.
        projectsSelector.getProjectsAdapter().refresh();
    }

    void startSearch() {
        // runOnUiThread runs the action at once when called on the UI thread, as from onClick, so
        // the search finishes before the dismiss that follows it.
        projectsSelector.runOnUiThread(this::performSearch);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_start_btn :
                startSearch();
                dismiss();
                break;
            case R.id.search_cancel_btn :
                dismiss();
                break;
            // Tapping a date view opens a picker that writes the chosen date into that view, and
            // performSearch later reads it back as text.
            case R.id.search_date_start :
                AppUtils.showDatePicker(projectsSelector, dateStartView);
                break;
            case R.id.search_date_end :
                AppUtils.showDatePicker(projectsSelector, dateEndView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_projects_layout);

        // The window takes 90% of the screen width and 40% of its height, e.g. 1080 × 2000 px
        // gives 972 × 800 px.
        int windowWidth = (int) (projectsSelector.getResources().getDisplayMetrics().widthPixels * 0.9);
        int windowHeight = (int) (projectsSelector.getResources().getDisplayMetrics().heightPixels * 0.4);

        startButton = findViewById(R.id.search_start_btn);
        cancelButton = findViewById(R.id.search_cancel_btn);
        titleView = findViewById(R.id.title_search);
        dateStartView = findViewById(R.id.search_date_start);
        dateEndView = findViewById(R.id.search_date_end);
        nameEdit = findViewById(R.id.search_nazwa_zawiera);
        locationEdit = findViewById(R.id.search_miejscowosc_zawiera);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = windowWidth;
        params.height = windowHeight;
        getWindow().setAttributes(params);

        // Scale the field text to the title size once the layout is measured
        titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Date texts get 60% and the edit fields 100% of the title's pixel size, e.g. a 40
                // px title gives 24 px and 40 px; the listener is removed first so this runs only
                // once.
                dateStartView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.6f * titleView.getTextSize());
                dateEndView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.6f * titleView.getTextSize());
                nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.f * titleView.getTextSize());
                locationEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.f * titleView.getTextSize());
            }
        });

        startButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        dateStartView.setOnClickListener(this);
        dateEndView.setOnClickListener(this);
    }
}
