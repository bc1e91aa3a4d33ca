/*
 * Lists the signed-in user's projects in a RecyclerView and routes to the other screens. onCreate
 * sets up the database handle, the session and a single-thread executor, and wires the toolbar
 * buttons. It then runs the project query on the executor and waits for the result before filling
 * the adapter. A row tap calls openProject, and the edit icon calls editProject; both pass the
 * project's data on through Intent extras. Each navigation away from the list finishes this
 * activity, so coming back means a fresh onCreate and a fresh query. The public getters give
 * outside code that holds this activity the same database, session, executor and adapter.
 */
package com.pr.itsolutions.geoaid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.Project;

import app.dialogs.ProjectSearchDialog;
import app.geo.dictionary.GeoDictionaries;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * The user's projects: tapping one opens it, its edit icon opens the project form; the toolbar
 * leads to the search, the group projects and a new project.
 */
public class ProjectsSelector extends AppCompatActivity {
    private RoomDBInstance database;
    private UserSession account;
    /**
     * A single worker thread for database queries. It is shut down in onDestroy, so nothing may be
     * submitted to it after that.
     */
    private ExecutorService executor;
    /**
     * This is created in onCreate and stays null before then.
     */
    private ProjectsAdapter projectsAdapter;

    public RoomDBInstance getDatabase() {
        return database;
    }

    public UserSession getAccount() {
        return account;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public ProjectsAdapter getProjectsAdapter() {
        return projectsAdapter;
    }

    /**
     * Starts the given screen and finishes this one, so the list is not left under it on the back
     * stack.
     */
    private void open(Class<?> activity) {
        startActivity(new Intent(getApplicationContext(), activity));
        finish();
    }

    /**
     * Hands ProjectActivity the project's name, survey type and id, under the keys defined in
     * GeoDictionaries.
     */
    void openProject(Project project) {
        Intent intent = new Intent(getApplicationContext(), ProjectActivity.class);
        intent.putExtra(GeoDictionaries.projectNameKey, project.nazwa);
        intent.putExtra(GeoDictionaries.surveyTypeKey, project.projectType);
        intent.putExtra(GeoDictionaries.projectIdKey, project.id);
        startActivity(intent);
        finish();
    }

    /**
     * Only the id goes with this intent; the name and the survey type are not passed.
     */
    void editProject(Project project) {
        Intent intent = new Intent(getApplicationContext(), NewProjectActivity.class);
        intent.putExtra(GeoDictionaries.projectIdKey, project.id);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always leads to MainActivity, wherever the user came from, and closes this list.
        // The toolbar home button goes the same way.
        open(MainActivity.class);
    }

    @Override
    protected void onDestroy() {
        // shutdown lets tasks already queued finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projects_selector);
        database = RoomDBInstance.getInstance();
        account = new UserSession(getApplicationContext());
        executor = Executors.newSingleThreadExecutor();

        Toolbar toolbar = findViewById(R.id.projects_selector_toolbar);
        setSupportActionBar(toolbar);
        toolbar.findViewById(R.id.jumpToHome).setOnClickListener(view -> onBackPressed());
        toolbar.findViewById(R.id.search_projects).setOnClickListener(view -> new ProjectSearchDialog(this, this).show());
        toolbar.findViewById(R.id.group_projects).setOnClickListener(view -> open(GroupProjectManager.class));
        toolbar.findViewById(R.id.new_project).setOnClickListener(view -> open(NewProjectActivity.class));

        projectsAdapter = new ProjectsAdapter();
        RecyclerView recyclerView = findViewById(R.id.projects_selector_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(projectsAdapter);

        // All the user's projects: the search without conditions.
        FutureTask<List<Project>> query = new FutureTask<>(() -> database.projectDao()
                .getFilteredProjects(account.getUserId(), "", "", "", ""));
        // The query runs on the executor's thread, while get() holds onCreate until it returns.
        // This way the adapter has its list before the first layout.
        executor.execute(query);
        try {
            // setProjects does not notify the view. That is enough here because the list is set
            // before the RecyclerView lays out any rows.
            projectsAdapter.setProjects(query.get());
        } catch (InterruptedException | ExecutionException e) {
            // On failure or interruption, the adapter keeps its empty initial list and an error
            // toast is shown.
            e.printStackTrace();
            AppUtils.showErrorToast("Błąd podczas pozyskiwania projektów użytkownika");
        }
    }

    /**
     * Keeps the list it is given by reference. Code that replaces or changes the list calls
     * refresh() afterwards to redraw the rows.
     */
    public class ProjectsAdapter extends RecyclerView.Adapter<ProjectsAdapter.ProjectHolder> {
        private List<Project> projects = new ArrayList<>();

        /**
         * Swaps the list without notifying the view; follow this with refresh() once rows are on
         * screen.
         */
        public void setProjects(List<Project> projects) {
            this.projects = projects;
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public ProjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ProjectHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.project_row, parent, false));
        }

        @Override
        public void onBindViewHolder(ProjectHolder holder, int position) {
            Project project = projects.get(position);
            holder.name.setText(project.nazwa);
            // The city and the project date are joined by one space. A null field prints as the
            // text "null".
            holder.details.setText(project.miasto + " " + project.projectDate);
            // Listeners are set again on every bind because holders are reused for other projects.
            holder.itemView.setOnClickListener(view -> openProject(project));
            holder.edit.setOnClickListener(view -> editProject(project));
        }

        @Override
        public int getItemCount() {
            return projects.size();
        }

        class ProjectHolder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView details;
            final View edit;

            ProjectHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.project_name_tv);
                details = itemView.findViewById(R.id.project_details_tv);
                edit = itemView.findViewById(R.id.edit_project);
            }
        }
    }
}
