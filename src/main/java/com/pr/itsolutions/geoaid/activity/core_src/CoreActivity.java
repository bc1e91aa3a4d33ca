/*
 * Runs the screen for editing one borehole core: onCreate builds a new core from the user's
 * session settings and intent extras, or reads a stored one from the database, and the pager's
 * fragments edit that same in-memory object through getCore. Database writes, loads and deletes
 * all go through one static single-thread executor, so they run in the order they were queued.
 * Leaving the screen through back, saveOrConfirmExit or the remove dialog returns to
 * ProjectActivity and finishes this activity. onSaveInstanceState stores the core's identity and
 * queues a save, and the next onCreate reads those values back.
 */
package com.pr.itsolutions.geoaid.activity.core_src;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.ProjectActivity;
import com.pr.itsolutions.geoaid.fragments.LockableViewPager;
import com.pr.itsolutions.geoaid.fragments.NewCore;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.KeyboardHelper;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.Core;
import com.pr.itsolutions.geoaid.types.CoreLevel;
import com.pr.itsolutions.geoaid.types.dao.CoreDao;

import app.geo.dictionary.GeoDictionaries;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Hosts one core's editing screens in a three-page pager; the core is loaded or created in
 * onCreate and written back through a single-thread executor that all instances share, so a
 * recreated activity's load runs after the save its predecessor queued.
 */
public class CoreActivity extends AppCompatActivity implements navigation.CoreHost {
    /**
     * Public depth ceiling of 150, in the same units as the core's depth field.
     */
    public static final Double MAX_DEPTH = 150d;
    /**
     * Found in onCreate and shared with the adapter, which locks or unlocks swiping on it.
     */
    LockableViewPager pager;
    private CorePagerAdapter pagerAdapter;
    private Core core = null;
    /**
     * Static, so it outlives any one activity instance. It is created on the first onCreate, and
     * because it has a single thread every queued task runs in order.
     */
    private static ExecutorService executor = null;
    /**
     * Room singleton, set once in onCreate and handed to callers through getDatabase.
     */
    private RoomDBInstance db = null;
    /**
     * Supplies the operator, supervisor, drilling type, rig type and user id for a newly created
     * core.
     */
    private UserSession settings = null;

    /**
     * Joins the soil name with each admixture that is not an em dash, placing that admixture's
     * layer type directly in front of it and adding no separators. For example, grunt "A",
     * typPrzewarstwienia "B", domieszka "C" and the other two admixtures set to em dash gives
     * "ABC".
     */
    public static String describeSoil(CoreLevel level) {
        StringBuilder builder = new StringBuilder();
        builder.append(level.grunt);
        if (!level.domieszka.equals(AppUtils.EM_DASH)) {
            builder.append(level.typPrzewarstwienia)
                    .append(level.domieszka);
        }
        if (!level.domieszka2.equals(AppUtils.EM_DASH)) {
            builder.append(level.typPrzewarstwienia2)
                    .append(level.domieszka2);
        }
        if (!level.domieszka3.equals(AppUtils.EM_DASH)) {
            builder.append(level.typPrzewarstwienia3)
                    .append(level.domieszka3);
        }
        return builder.toString();
    }

    /**
     * Opens the project screen for this core's project with the RL survey type and the upload flag
     * set, then finishes this activity, so back from the project does not return here.
     */
    private void returnToProject() {
        Intent projectActivity = new Intent(getApplicationContext(), ProjectActivity.class);
        // Without a core (its load failed) the project comes from the extras it was opened with.
        projectActivity.putExtra(GeoDictionaries.projectNameKey, core != null ? core.projectName
                : getIntent().getStringExtra(GeoDictionaries.projectNameKey));
        projectActivity.putExtra(GeoDictionaries.projectIdKey, core != null ? core.project_id
                : getIntent().getLongExtra(GeoDictionaries.projectIdKey, GeoDictionaries.unsetId));
        projectActivity.putExtra(GeoDictionaries.surveyTypeKey, GeoDictionaries.SoilCode.RL.toString());
        projectActivity.putExtra(GeoDictionaries.uploadProjectKey, true);
        startActivity(projectActivity);
        finish();
    }

    /**
     * Only queues the save and reports success straight away. The write happens later on the
     * shared executor.
     */
    private boolean saveCoreAsync(Core core) {
        executor.execute(() -> saveCore(core));
        return true;
    }

    /**
     * Writes nothing when canEditProject refuses the core. The core is matched by its project id
     * and name.
     */
    private void saveCore(Core core) {
        if (AppUtils.canEditProject(core, false, GeoDictionaries.SoilCode.RL)) {
            db.coreDao().updateCore(core, core.project_id, core.name);
        }
    }

    /**
     * Looks the core up by the project id and quabebex name in the extras. The result can be null
     * when nothing matches, which onCreate handles.
     */
    private Core loadCore(Intent data) {
        return db.coreDao().getCore(
                data.getLongExtra(GeoDictionaries.projectIdKey, GeoDictionaries.unsetId)
                , data.getStringExtra(GeoDictionaries.quabebexNameKey));
    }

    /**
     * Saves the current core field. onSaveInstanceState queues it on the executor as a method
     * reference.
     */
    private void persistCore() {
        saveCore(core);
    }

    /**
     * Uses the DAO that the caller fetched on the UI thread, so the queued lambda needs nothing
     * from the activity.
     */
    private static void deleteCore(CoreDao dao, Core core) {
        dao.deleteCore(core);
    }

    /**
     * The delete is only queued, and the activity returns to the project without waiting for it.
     * Because the executor has a single thread, any save queued earlier still finishes before the
     * delete runs.
     */
    private void onRemoveConfirmed(Core core, AlertDialog dialog, View btnAlertPositive) {
        CoreDao dao = RoomDBInstance.getInstance().coreDao();
        executor.execute(() -> deleteCore(dao, core));
        returnToProject();
        dialog.dismiss();
    }

    private static void dismissDialog(AlertDialog dialog, View dismissView) {
        dialog.dismiss();
    }

    /**
     * The dialog offers two choices: remove the core (delete it and leave) or return to editing
     * (just dismiss).
     */
    private void showRemoveDialog(Core core) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View drillDialogView = getLayoutInflater().inflate(R.layout.remove_drill_alert, null);
        Button dontSaveDrillBtn = drillDialogView.findViewById(R.id.dont_save_drill_btn);
        Button returnToDrillBtn = drillDialogView.findViewById(R.id.return_to_drill_btn);
        dialogBuilder.setView(drillDialogView);
        final AlertDialog drillAlertDialog = dialogBuilder.create();
        drillAlertDialog.show();
        dontSaveDrillBtn.setOnClickListener(btnAlertPositive -> onRemoveConfirmed(core, drillAlertDialog, btnAlertPositive));
        returnToDrillBtn.setOnClickListener(btnAlertPositive -> dismissDialog(drillAlertDialog, btnAlertPositive));
    }

    /**
     * Starts with one line giving step length and diameter. It then adds a block for each level
     * that has a real sample, a note, or any water reading of zero or more; negative readings
     * count as absent. Layer numbers come from list positions, so skipped levels still use up
     * numbers. For example, if the third level has only zwierciadloNawiercone 1.5, its block is
     * "\nWarstwa nr. 3(<soil>:<strop>):\nWoda: [ZN:1.5]\n".
     */
    public String describeCore() {
        StringBuilder builder = new StringBuilder();
        builder.append("Długość kroku: ")
                .append(core.dlugoscKroku).append("m, ")
                .append("Średnica: ").append(core.srednica).append('\n');
        for (int i = 0; i < core.coreLevels.size(); i++) {
            CoreLevel level = core.coreLevels.get(i);
            // A sample of "-1.0" counts as empty.
            if (!level.proba.isEmpty() && !level.proba.equals("-1.0")
                    || !level.notatka.isEmpty()
                    || (level.zwierciadloNawiercone >= 0) || level.zwierciadloUstalone >= 0
                    || (level.sacznie >= 0)) {
                builder.append("\nWarstwa nr. ").append(i + 1).append('(')
                        .append(describeSoil(level))
                        .append(":").append(level.strop).append(')')
                        .append(':');
                if (level.zwierciadloNawiercone >= 0 || level.zwierciadloUstalone >= 0 || level.sacznie >= 0) {
                    builder.append("\nWoda: ");
                    if (level.zwierciadloNawiercone >= 0) {
                        builder.append("[ZN:").append(level.zwierciadloNawiercone).append(']');
                    }
                    if (level.zwierciadloUstalone >= 0) {
                        builder.append("[ZU:").append(level.zwierciadloUstalone).append(']');
                    }
                    if (level.sacznie >= 0) {
                        builder.append("[S:").append(level.sacznie).append(']');
                    }
                }
                if (!level.proba.isEmpty() && !level.proba.equals("-1.0")) {
                    builder.append(" - Próba nr ")
                            .append(level.nr_proby)
                            .append('(').append(level.kategoriaProby).append(')').append(':')
                            .append(' ').append(level.proba);
                }
                // Mud loss is printed only for a level that already qualified above; on its own it
                // does not make a block appear.
                if (level.ucieczkaPluczki && level.ucieczkaPluczkiIlosc > 0.0) {
                    builder.append(" - Ucieczka płuczki: ")
                            .append(level.ucieczkaPluczkiIlosc)
                            .append("kg");
                }
                if (!level.notatka.isEmpty()) {
                    builder.append("\nOpis warstwy:\n").append(level.notatka);
                }
                builder.append('\n');
            }
        }
        return builder.toString();
    }

    public RoomDBInstance getDatabase() {
        return db;
    }

    /**
     * Any work queued here runs in order with this activity's loads, saves and deletes.
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Queues a save and goes back to the project. The dialog branch runs only when saveCoreAsync
     * reports failure.
     */
    public void saveOrConfirmExit() {
        if (!saveCoreAsync(core)) {
            showRemoveDialog(core);
        } else {
            returnToProject();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Hides the soft keyboard for each touch first, then lets normal dispatch handle the
        // event.
        KeyboardHelper.hideKeyboardOnTouch(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public Core getCore() {
        return core;
    }

    public CorePagerAdapter.CoreNavListener getNavListener(){
        return this.pagerAdapter.navListener;
    }

    @Override
    public void onBackPressed() {
        // Outside the new-core form going back saves the core and returns to the project
        if(!pagerAdapter.currentFragment.getTag().equals("NEW_CORE")) {
            if (!saveCoreAsync(core)) {
                AppUtils.showErrorToast("Nie udało się zapisać danych");
                return;
            }
            returnToProject();
            return;
        }
        // In the new-core form, back cancels the edit in that fragment and consumes the event, so
        // the activity stays open.
        if(pagerAdapter.currentFragment.getTag().equals("NEW_CORE")){
            if(pagerAdapter.currentFragment instanceof NewCore){
                ((NewCore)pagerAdapter.currentFragment).cancelEditing();
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout and pager are set up before super.onCreate, which runs last in this method.
        setContentView(R.layout.activity_quabebex_and_core);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        pager = findViewById(R.id.quabebex_activity_pager);
        pagerAdapter = new CorePagerAdapter(getSupportFragmentManager(), pager);
        pager.setAdapter(pagerAdapter);
        // Opens on the middle page, the layers frame.
        pager.setCurrentItem(1);
        // Made only once per process. Later instances reuse it, which is what orders their loads
        // after earlier saves.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        if (db == null) {
            db = RoomDBInstance.getInstance();
        }
        if (settings == null) {
            settings = new UserSession(getApplicationContext());
        }
        if (core == null) {
            Intent intent = getIntent();
            // After recreation the saved bundle is copied into the intent, so the rest of onCreate
            // reads only the intent. The copy is skipped without both a project id and a quabebex
            // name.
            if (savedInstanceState != null) {
                String quabebexName = savedInstanceState
                        .getString(GeoDictionaries.quabebexNameKey, null);
                Long projectId = savedInstanceState
                        .getLong(GeoDictionaries.projectIdKey, GeoDictionaries.unsetId);
                boolean coreExists = savedInstanceState
                        .getBoolean(GeoDictionaries.quabebexExistsKey, false);
                Double coreDepth = savedInstanceState
                        .getDouble(GeoDictionaries.quabebexDepthKey, 1.0d);
                Double step = savedInstanceState.getDouble(GeoDictionaries.stepLengthKey, 1.0d);
                String diameter = savedInstanceState
                        .getString(GeoDictionaries.quabebexDiameterKey, null);
                // The unset id and a missing name both mean the saved state carries no core, and
                // the intent is then left as it was.
                if(projectId != GeoDictionaries.unsetId && quabebexName != null) {
                    intent.putExtra(GeoDictionaries.quabebexNameKey,quabebexName);
                    intent.putExtra(GeoDictionaries.projectIdKey, projectId);
                    intent.putExtra(GeoDictionaries.quabebexExistsKey, coreExists);
                    intent.putExtra(GeoDictionaries.quabebexDepthKey, coreDepth);
                    intent.putExtra(GeoDictionaries.stepLengthKey, step);
                    intent.putExtra(GeoDictionaries.quabebexDiameterKey, diameter);
                }
            }
            // A new core is built when the exists flag is missing or false. A recreated activity
            // always has it true because onSaveInstanceState sets it.
            if (!intent.hasExtra(GeoDictionaries.quabebexExistsKey)
                    || !intent.getBooleanExtra(GeoDictionaries.quabebexExistsKey, false)) {
                core = Core.createCore();
                core.operator = settings.getOperator();
                core.nadzor = settings.getSupervisor();
                core.typWiercenia = settings.getDrillingType();
                core.typWiertnicy = settings.getRigType();
                core.coreLevels = new ArrayList<>();
                // Project, name and sizes are filled in only when all three identity extras are
                // present; otherwise the new core keeps what createCore gave it. Step length and
                // depth default to 1.0 when their extras are missing.
                if (intent.hasExtra(GeoDictionaries.projectNameKey)
                        && intent.hasExtra(GeoDictionaries.quabebexNameKey)
                        && intent.hasExtra(GeoDictionaries.projectIdKey)) {
                    core.projectName = intent.getStringExtra(GeoDictionaries.projectNameKey);
                    core.name = intent.getStringExtra(GeoDictionaries.quabebexNameKey);
                    core.project_id = intent.getLongExtra(GeoDictionaries.projectIdKey, GeoDictionaries.unsetId);
                    core.dlugoscKroku = intent.getDoubleExtra(GeoDictionaries.stepLengthKey, 1.0);
                    core.srednica = intent.getStringExtra(GeoDictionaries.quabebexDiameterKey);
                    core.glebokoscOdwiertu = intent.getDoubleExtra(GeoDictionaries.quabebexDepthKey, 1.0);
                    core.user_id = settings.getUserId();
                }
            } else {
                // The load runs on the same executor as saves (shared with earlier instances) and
                // this thread blocks on it. A queued save therefore finishes before the read, so a
                // recreated activity sees the stored core.
                FutureTask<Core> load = new FutureTask<>(() -> loadCore(intent));
                executor.execute(load);
                try {
                    core = load.get();
                    if (core == null) {
                        // Handled below like a failed read: a message and back to the project.
                        throw new NullPointerException("Nie udało sie odszukac odwiertu  bazie");
                    }
                } catch (InterruptedException | ExecutionException | NullPointerException e) {
                    AppUtils.showErrorToast("Odczyt odwiertu nie powiodl sie!");
                    e.printStackTrace();
                    // onCreate still goes on after this, with core left null.
                    returnToProject();
                }
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // The adapter built in onCreate starts with no current fragment. Taking the fragment
        // restored into root_frame keeps back handling, page positions and the swipe lock in line
        // with what is on screen.
        Fragment fr = getSupportFragmentManager().findFragmentById(R.id.root_frame);
        if(fr != null) {
            pagerAdapter.setCurrentFragment(fr);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {
        if (outState != null) {
            // These keys are the ones onCreate reads from savedInstanceState. The layers are not
            // bundled; a recreated activity gets them back by loading the core from the database.
            outState.putLong(GeoDictionaries.projectIdKey, core.project_id);
            outState.putString(GeoDictionaries.quabebexNameKey, core.name);
            outState.putDouble(GeoDictionaries.stepLengthKey, core.dlugoscKroku);
            outState.putString(GeoDictionaries.quabebexDiameterKey, core.srednica);
            outState.putDouble(GeoDictionaries.quabebexDepthKey, core.glebokoscOdwiertu);
            executor.execute(this::persistCore);
            // The core is stored now, so a recreated activity loads it from the database
            outState.putBoolean(GeoDictionaries.quabebexExistsKey, true);
        }
        super.onSaveInstanceState(outState);
    }
}
