/*
 * Lists the group projects fetched from the server, leaving out those the user has already added
 * locally, with the newest first. onCreate creates an empty list, hands it to the adapter, shows
 * the progress bar and runs loadGroupProjects on a background executor. That worker fetches the
 * remote projects. It filters them against the local master ids, sorts them, and then posts
 * showProjects to the UI thread. showProjects hides the progress bar and refills the list that the
 * adapter already holds. The home icon and the back key both open ProjectsSelector and finish this
 * screen.
 */
package com.pr.itsolutions.geoaid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.adapters.GroupProjectsAdapter;
import com.pr.itsolutions.geoaid.helper.KeyboardHelper;
import com.pr.itsolutions.geoaid.helper.ProjectRemoteManager;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.GroupProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class GroupProjectManager extends AppCompatActivity {
  private UserSession prefs;
  private RoomDBInstance database;
  private Toolbar toolbar;
  private ImageView jumpToHomeButton;
  private GroupProjectsAdapter adapter;


  /**
   * Runs the local database query for the current user's added projects; it is called only from
   * the task in getUserProjectMasterIds, so it runs off the main thread.
   */
  private List loadUserProjects() {
    return getDatabase().groupProjectDao().getUserAddedGroupProjects(prefs.getUserId());
  }

  private void onHomeButtonClick(View view) {
    openProjectsSelector();
  }

  /**
   * Filter predicate for loadGroupProjects: a fetched project is dropped when its masterId is in
   * the set.
   */
  private static boolean containsMasterId(Set set, GroupProject project) {
    return set.contains(project.masterId);
  }

  /**
   * The arguments are swapped to give descending order: for timestamps 200 and 100,
   * Integer.compare(100, 200) is -1, so the project stamped 200 sorts first.
   */
  private static int compareByCreationDesc(GroupProject first, GroupProject second) {
    return Integer.compare(second.creation_timestamp, first.creation_timestamp);
  }

  /**
   * Must run on the UI thread. projectList is the same instance the adapter was built with, so it
   * is refilled in place rather than replaced, and the adapter is then told the data changed.
   */
  private void showProjects(ProgressBar progressBar, List projectList, List sortedList) {
    progressBar.setVisibility(View.GONE);
    projectList.clear();
    projectList.addAll(sortedList);
    adapter.notifyDataSetChanged();
  }

  /**
   * Runs on the background worker started in onCreate. A null fetch shows an error toast and falls
   * back to an empty list, so the progress bar is still hidden and the list is cleared.
   */
  private void loadGroupProjects(ProgressBar progressBar, List projectList) {
    List<GroupProject> fetched = ProjectRemoteManager.fetchGroupProjects();
    if (fetched == null) {
      AppUtils.showErrorToast("Nie udało się pobrać projektów grupowych");
      fetched = new ArrayList<>();
    }
    // Blocks this worker until the local query finishes.
    Set set = getUserProjectMasterIds();
    fetched.removeIf(project -> containsMasterId(set, project));
    Collections.sort(fetched, (first, second) -> compareByCreationDesc(first, second) );
    List list = fetched;

    // Adapter and view changes are posted to the UI thread because this method runs on the worker.
    this.runOnUiThread(() -> showProjects(progressBar, projectList, list));
  }

  public RoomDBInstance getDatabase() {
    return database;
  }

  /**
   * Runs loadUserProjects on its own single-thread executor and blocks on get(), so it must not be
   * called on the main thread. The elements of the returned list are added to the set as they are.
   * Any of these cases gives an empty set, so nothing is filtered out: a null or empty result, an
   * interruption, or a failed query.
   */
  Set<Long> getUserProjectMasterIds() {
    FutureTask loadTask = new FutureTask<>(() -> loadUserProjects());
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(loadTask);
    // shutdown still lets the already queued task run; the thread then ends.
    executor.shutdown();
    try {
      List userProjects = (List) loadTask.get();
      if (userProjects != null && !userProjects.isEmpty()) {
        Set<Long> ids = new TreeSet<>();
        ids.addAll(userProjects);
        return ids;
      }
    } catch (InterruptedException | ExecutionException e) {
    }
    return new TreeSet<>();
  }


  /**
   * Finishes this activity after starting the selector, so back does not return here.
   */
  void openProjectsSelector() {
    Intent intent = new Intent(this.getApplicationContext(), ProjectsSelector.class);
    startActivity(intent);
    this.finish();
  }

  /**
   * Hides the soft keyboard on touch, then lets normal dispatch continue.
   */
  @Override
  public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
    KeyboardHelper.hideKeyboardOnTouch(this, ev);
    return super.dispatchTouchEvent(ev);
  }

  /**
   * Back goes to the project selector instead of the default back behaviour.
   */
  @Override
  public void onBackPressed() {
    openProjectsSelector();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_group_projects_manager);
    prefs = new UserSession(this.getApplicationContext());
    database = RoomDBInstance.getInstance();
    // This list instance is shared by the adapter and the worker's later showProjects call.
    List projects = new ArrayList<>();
    adapter = new GroupProjectsAdapter(projects);
    RecyclerView recyclerView = findViewById(R.id.projects_selector_recycle_view);
    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(mLayoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(adapter);
    toolbar = findViewById(R.id.projects_selector_toolbar);
    setSupportActionBar(toolbar);
    jumpToHomeButton = toolbar.findViewById(R.id.jumpToHome);
    jumpToHomeButton.setOnClickListener(view -> onHomeButtonClick(view));
    ProgressBar progressBar = findViewById(R.id.progressBar);
    // Stays visible until showProjects hides it on the UI thread.
    progressBar.setVisibility(View.VISIBLE);
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> loadGroupProjects(progressBar, projects));
    // The executor runs the single load task and then lets its thread end.
    executor.shutdown();
  }
}
