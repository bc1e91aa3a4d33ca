/*
 * Lists the elements of one project in a RecyclerView and lets the user add a new element, open
 * the map or upload the project. onCreate reads the project name, id and survey type from the
 * launching Intent. That type string, tested through AppUtils predicates, decides which element
 * kind (Quabebex, DPX, CPT, LPD, VSS or Core) is observed, which add dialog opens and which DAO is
 * queried. Database work runs as FutureTasks on a three-thread executor, but each caller blocks on
 * get(), so results are used in order on the calling thread. Adding validates the dialog input,
 * checks that the name is unused in this project, then hands the values to CoreActivity,
 * QuabebexActivity or ProbeActivity and finishes; uploading loads the project row and its
 * elements, drops other users' elements in shared projects, escapes comments and passes the
 * project to ProjectRemoteManager.
 */
package com.pr.itsolutions.geoaid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.example.itsolutions.geotech.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivity;
import com.pr.itsolutions.geoaid.adapters.ProjectElementsAdapter;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.ProjectRemoteManager;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.CPT;
import com.pr.itsolutions.geoaid.types.Core;
import com.pr.itsolutions.geoaid.types.DPX;
import com.pr.itsolutions.geoaid.types.LPD;
import com.pr.itsolutions.geoaid.types.Project;
import com.pr.itsolutions.geoaid.types.ProjectElementBase;
import com.pr.itsolutions.geoaid.types.VSS;

import app.geo.dictionary.GeoDictionaries;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import viewmodels.BoreholeViewModel;
import viewmodels.CptViewModel;
import viewmodels.CoreViewModel;
import viewmodels.DpxViewModel;
import viewmodels.LpdViewModel;
import viewmodels.VssViewModel;

public class ProjectActivity extends AppCompatActivity {
    /**
     * Upper bound in metres for a new Quabebex or Core depth, checked inclusively in
     * confirmAddQuabebex and quoted in its error toast; public, so it is readable outside this
     * class.
     */
    public static final Double maxDepth = 150.0;

    private UserSession session;
    private Toolbar toolbar;
    ImageView jumpToHomeIcon;
    ImageView convertToPdfIcon;
    ImageView openMapIcon;
    /**
     * Created in onCreate with three threads and shut down in onDestroy; every DB query in this
     * class is submitted here and then awaited with get(), so the calling thread waits for each
     * result.
     */
    private ExecutorService executor;
    /**
     * Built once in onCreate for the element kind of projectType and later refilled by the show*
     * observers; setupRecyclerView must run after it is assigned.
     */
    private ProjectElementsAdapter adapter;
    /**
     * Only the view model matching projectType is obtained in onCreate; the other five stay null.
     */
    private BoreholeViewModel quabebexViewModel;
    private DpxViewModel dpxViewModel;
    private CptViewModel cptViewModel;
    private VssViewModel vssViewModel;
    private LpdViewModel lpdViewModel;
    private CoreViewModel coreViewModel;
    @BindView(R.id.addButton)
    FloatingActionButton addButton;
    @BindView(R.id.projectNameTV)
    TextView projectNameTV;
    /**
     * Survey type string from the Intent; the AppUtils predicates isSoilLayer, containsDp,
     * isCptType, isLpdType, isVssType and isRockType tested against it choose the element kind
     * throughout this class, and it is passed on to ProbeActivity and MapActivity.
     */
    public String projectType;
    private String projectName;
    /**
     * Holds GeoDictionaries.unsetId when the Intent carries no id; every name check and LiveData
     * query is scoped to this value.
     */
    private Long projectId;
    private RoomDBInstance database;
    /**
     * Set from the Intent's upload flag in onCreate, cleared when the activity is recreated from
     * saved state, and consumed once in onResume when the user is logged in.
     */
    private Boolean uploadPending = false;

    /**
     * Runs inside a FutureTask built by createProbeNameCheckTask; a null lookup means no VSS with
     * this name exists in projectId yet.
     */
    private Boolean isVssNameFree(String name) {
        return database.vssDao().getVSS(projectId, name) == null;
    }

    /**
     * Fallback body for the name check when projectType matches no probe kind, so confirmAddProbe
     * treats the name as taken and opens nothing.
     */
    private static Boolean alwaysFalse() {
        return false;
    }

    /**
     * The load* helpers return Object so they fit the FutureTask lambdas in loadProjectElements,
     * which cast the result back to the typed list; each returns its DAO's list for project.id.
     */
    private Object loadBoreholes(Project project) {
        return database.quabebexDao().getAllProjectBoreholesSimpleList(project.id);
    }

    private Object loadDpxs(Project project) {
        return database.dpxDao().getAllProjectDPXsSimpleList(project.id);
    }


    private Object loadCpts(Project project) {
        return database.cptDao().getAllProjectCPTsSimpleList(project.id);
    }

    private Object loadVsss(Project project) {
        return database.vssDao().getAllProjectVSSsSimpleList(project.id);
    }

    private Object loadLpds(Project project) {
        return database.lpdDao().getAllProjectLPDsSimpleList(project.id);
    }

    private Object loadCores(Project project) {
        return database.coreDao().getAllProjectCoresSimpleList(project.id);
    }

    /**
     * Returns the DAO result as Object; loadCurrentProject casts it to List<Project> and requires
     * exactly one entry.
     */
    private Object queryProject() {
        return database.projectDao().getProject(projectId);
    }

    /**
     * uploadProject runs first and blocks through its DB loads; MainActivity is then started, and
     * the dialog is dismissed after finish(), which does not destroy the activity at once, so the
     * dialog's window still exists.
     */
    private void onUploadAndLeave(AlertDialog uploadOrAbortDialog, View v) {
        uploadProject();
        startActivity(new Intent(this, MainActivity.class));
        finish();
        uploadOrAbortDialog.dismiss();
    }

    private void onLeaveWithoutUpload(AlertDialog uploadOrAbortDialog, View v) {
        startActivity(new Intent(ProjectActivity.this, MainActivity.class));
        finish();
        uploadOrAbortDialog.dismiss();
    }



    /**
     * A user who is not logged in leaves at once; a logged-in one is offered to upload before going
     * back to the main screen.
     */
    private void onHomeClicked(View v) {
        if (!session.isLoggedIn()) {
            startActivity(new Intent(ProjectActivity.this, MainActivity.class));
            finish();
        } else {
            // The dialog takes 90% of screen width and 17% of screen height, for example 972 x 326
            // px on a 1080 x 1920 px screen; the same values set both the view's minimum size and
            // the window layout params.
            int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            int dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.17);
            AlertDialog.Builder builder = new AlertDialog.Builder(ProjectActivity.this);
            View uploadOrAbortDialogView = ProjectActivity.this.getLayoutInflater().inflate(R.layout.ask_for_db_upload, null);
            Button cancelUploadButton = uploadOrAbortDialogView.findViewById(R.id.abort_upload_project_btn);
            Button projectUploadButton = uploadOrAbortDialogView.findViewById(R.id.upload_project_btn);
            uploadOrAbortDialogView.setMinimumHeight(dialogHeight);
            uploadOrAbortDialogView.setMinimumWidth(dialogWidth);
            builder.setView(uploadOrAbortDialogView);
            AlertDialog uploadOrAbortDialog = builder.create();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Copying the window's current attributes first keeps its other settings, so only
            // width and height are overridden.
            lp.copyFrom(uploadOrAbortDialog.getWindow().getAttributes());
            lp.width = dialogWidth;
            lp.height = dialogHeight;
            uploadOrAbortDialog.getWindow().setAttributes(lp);
            uploadOrAbortDialog.show();
            // setup onClick listeners
            projectUploadButton.setOnClickListener(view -> ProjectActivity.this.onUploadAndLeave(uploadOrAbortDialog, view));
            cancelUploadButton.setOnClickListener(view -> ProjectActivity.this.onLeaveWithoutUpload(uploadOrAbortDialog, view));
        }
    }

    /**
     * Wired to the convertToPdf toolbar icon in onCreate; it uploads and stays on this screen.
     */
    private void onUploadClicked(View view) {
        uploadProject();
    }

    /**
     * MapActivity receives the same three values this activity was started with: project id,
     * project name and survey type.
     */
    private void onOpenMapClicked(View view) {
        Intent intent = new Intent(ProjectActivity.this, MapActivity.class);
        intent.putExtra(GeoDictionaries.projectIdKey, projectId);
        intent.putExtra(GeoDictionaries.projectNameKey, projectName);
        intent.putExtra(GeoDictionaries.surveyTypeKey, projectType);
        startActivity(intent);
    }

    /**
     * Each show* observer replaces the whole adapter content with the latest LiveData list; only
     * the one matching projectType is registered in onCreate.
     */
    private void showBoreholes(List<Quabebex> boreholes) {
        adapter.setItems(boreholes);
    }

    private void showDpxs(List<DPX> dpxs) {
        adapter.setItems(dpxs);
    }

    private void showCpts(List<CPT> cpts) {
        adapter.setItems(cpts);
    }

    private void showLpds(List<LPD> lpds) {
        adapter.setItems(lpds);
    }

    private void showVsss(List<VSS> vsss) {
        adapter.setItems(vsss);
    }

    private void showCores(List<Core> cores) {
        adapter.setItems(cores);
    }

    /**
     * An element counts as foreign when it has no global_user_id or its value differs from the
     * session user id; for example a session id of 7 keeps an element with 7 and drops one with 9
     * or null.
     */
    private boolean isForeignElement(ProjectElementBase element) {
        return element.global_user_id == null || element.global_user_id.intValue() != session.getUserId();
    }

    private static void cancelDialog(AlertDialog addQuabebexDialog, View v) {
        addQuabebexDialog.cancel();
    }

    private Boolean isCoreNameFree(String name) {
        return database.coreDao().getCore(projectId, name) == null;
    }

    private Boolean isQuabebexNameFree(String name) {
        return database.quabebexDao().getQuabebex(projectId, name) == null;
    }

    /**
     * Validation runs top to bottom and stops at the first failure with an error toast, leaving
     * the dialog open: non-empty name, no quote characters, a depth that parses and lies in (0,
     * maxDepth], and for cores a chosen diameter and a step length in [0.01, 10]. The DB name
     * check runs only after all of these pass.
     */
    private void confirmAddQuabebex(EditText quabebexNameET,
                                    EditText quabebexMaxDepthET,
                                    boolean isCoreArg,
                                    Spinner diameterSpinnerArg,
                                    EditText stepLengthET,
                                    AlertDialog addQuabebexDialog,
                                    View view) {
        String quabebexName = quabebexNameET.getText().toString();
        String maxDepthStr = quabebexMaxDepthET.getText().toString();
        if (quabebexName.isEmpty()) {
            AppUtils.showErrorToast("Nazwa odwiertu nie może być pusta!");
            return;
        }
        if(AppUtils.containsQuoteChars(quabebexName)) {
            AppUtils.showErrorToast("Nazwa otworu nie może zawierać znaków \" , ' oraz `");
            return;
        }
        if(maxDepthStr.isEmpty()) {
            AppUtils.showErrorToast("Proszę podać głębokość profilu");
            return;
        }
        Double depth;
        try {
            depth = Double.valueOf(maxDepthStr);
            // Double.compare is used for both bounds: 0 and negatives fail the first test, 150.01
            // fails the second, and 150 passes; the text NaN parses, passes the first test because
            // compare ranks NaN above 0.0, and is then rejected by the second.
            if(Double.compare(depth, 0.0)<=0) {
                AppUtils.showErrorToast("Głębokość musi być większa niż zero");
                return;
            }
            if (Double.compare(depth, ProjectActivity.maxDepth)>0) {
                AppUtils.showErrorToast("Maksymalna głębokość odwiertu to " + ProjectActivity.maxDepth + "m");
                return;
            }
        } catch (NumberFormatException e){
            AppUtils.showErrorToast("Niepoprawna wartość głębokości");
            return;
        }
        // Non-core paths keep this 1.0, but only the core branch below puts stepLength into the
        // Intent.
        Double stepLength = 1.0;
        if(isCoreArg){
            String diameter = diameterSpinnerArg.getSelectedItem().toString();
            // Entry 0 of coreDiameter acts as the not-chosen value, so selecting it stops with an
            // error toast.
            if( diameter.equals(GeoDictionaries.coreDiameter[0])) {
                AppUtils.showErrorToast("Należy podać średnicę wiercenia");
                return;
            }
            try{
                stepLength = Double.valueOf(stepLengthET.getText().toString());
                // The range is inclusive: 0.01 and 10.0 pass, while 0.005 and 10.5 fail.
                if (stepLength < 0.01 || stepLength > 10.0) {
                    AppUtils.showErrorToast("Długość kroku musi się mieścić w przedziale [0.01-10]m");
                    return;
                }
            } catch (NumberFormatException nfE){
                AppUtils.showErrorToast("Długość kroku ma nieprawidłową wartość: " + stepLengthET.getText().toString());
                return;
            }
        }
        // The name check and target screen are chosen together: core names are looked up in the
        // core DAO and open CoreActivity, while other names use the Quabebex DAO and open
        // QuabebexActivity.
        FutureTask<Boolean> nameUniquenessQuery;
        Intent jumpToEntity;
        if (isCoreArg) {
            nameUniquenessQuery = new FutureTask<>(() -> isCoreNameFree(quabebexName));
            jumpToEntity = new Intent(getApplicationContext(), CoreActivity.class);
        } else {
            nameUniquenessQuery = new FutureTask<>(() -> isQuabebexNameFree(quabebexName));
            jumpToEntity = new Intent(getApplicationContext(), QuabebexActivity.class);
        }
        // The lookup runs on the executor while this thread blocks in get(); an
        // InterruptedException or ExecutionException lands in the catch below, which returns with
        // the dialog still open.
        executor.execute(nameUniquenessQuery);
        try {
            // A free name sends project name, project id, element name and depth, plus diameter
            // and step for cores, to the entity screen and finishes this activity; a taken name
            // only shows a toast, and execution still reaches the dismiss below.
            if (nameUniquenessQuery.get()) {
                jumpToEntity.putExtra(GeoDictionaries.projectNameKey, projectName);
                jumpToEntity.putExtra(GeoDictionaries.projectIdKey, projectId);
                jumpToEntity.putExtra(GeoDictionaries.quabebexNameKey, quabebexName);
                jumpToEntity.putExtra(GeoDictionaries.quabebexDepthKey, depth);
                if (isCoreArg) {
                    String quabebexDiameter = diameterSpinnerArg.getSelectedItem().toString();
                    jumpToEntity.putExtra(GeoDictionaries.quabebexDiameterKey, quabebexDiameter);
                    jumpToEntity.putExtra(GeoDictionaries.stepLengthKey, stepLength);
                }
                startActivity(jumpToEntity);
                finish();
            } else {
               AppUtils.showErrorToast("W aktywnym projekcie już istnieje odwiert o takiej nazwie");
            }
        } catch (InterruptedException | ExecutionException e) {
            AppUtils.showErrorToast("Błąd podczas dodawania odwiertu!");
            e.printStackTrace();
            return;
        }
        // Reached after a successful start or a taken name; the validation returns above and the
        // exception path skip it, keeping the dialog open.
        addQuabebexDialog.dismiss();
    }

    /**
     * Validates the name the same way as confirmAddQuabebex, checks uniqueness with the DAO chosen
     * by createProbeNameCheckTask, and starts ProbeActivity with the survey type and any VSS type
     * or stop depth.
     */
    private void confirmAddProbe(
            AppCompatEditText probeNameET,
            Spinner vssTypeSpinner,
            boolean isVssProject,
            boolean isStaticProbeProject,
            boolean isConePenProject,
            AppCompatEditText stopDepthET,
            AlertDialog addProbeDialog,
            View view
    ) {
        String probeName = probeNameET.getText().toString();
        if (probeName.isEmpty()) {
            AppUtils.showErrorToast("Nazwa sondowania nie może być pusta!");
            return;
        }
        if(AppUtils.containsQuoteChars(probeName)) {
            AppUtils.showErrorToast("Nazwa sondowania nie może zawierać znaków \" , ' oraz `");
            return;
        }
        String vssType = "";
        // The spinner is read only when it exists for a VSS project, and the parse below is
        // guarded by the same condition.
        if (vssTypeSpinner != null && isVssProject) {
            vssType = vssTypeSpinner.getSelectedItem().toString();
        }
        FutureTask<Boolean> nameUniquenessQuery = createProbeNameCheckTask(probeName);
        executor.execute(nameUniquenessQuery);
        try {
            if (nameUniquenessQuery.get()) {
                Intent jumpToEntity = new Intent(getApplicationContext(), ProbeActivity.class);
                jumpToEntity.putExtra(GeoDictionaries.projectNameKey, projectName);
                jumpToEntity.putExtra(GeoDictionaries.projectIdKey, projectId);
                jumpToEntity.putExtra(GeoDictionaries.dpxNameKey, probeName);
                jumpToEntity.putExtra(GeoDictionaries.surveyTypeKey, projectType);
                if (vssTypeSpinner != null && isVssProject) {
                    // The selected spinner text is parsed as an int, so each entry of
                    // GeoDictionaries.vssTypes must be a decimal integer string for this step to
                    // succeed.
                    jumpToEntity.putExtra(GeoDictionaries.vssTypeKey, Integer.parseInt(vssType));
                }
                // An empty or unparsable stop depth falls back to 0.0 and is still sent for DP and
                // CPT projects, for example empty text gives 0.0; other kinds send no depth extra.
                Double stopDepth = 0.0;
                if((isStaticProbeProject || isConePenProject) && stopDepthET != null) {
                    try {
                        stopDepth = Double.parseDouble(stopDepthET.getText().toString());
                    } catch (NumberFormatException ignored) {}

                    jumpToEntity.putExtra(GeoDictionaries.dpxDepthKey, stopDepth);
                }

                startActivity(jumpToEntity);
                finish();
            } else {
                // Also shown when createProbeNameCheckTask fell back to alwaysFalse, right after
                // that method's own error toast.
                AppUtils.showErrorToast("W aktywnym projekcie już istnieje sondowanie o takiej nazwie");
            }
        } catch (InterruptedException | ExecutionException e) {
            AppUtils.showErrorToast("Błąd podczas dodawania sondowania!");
            e.printStackTrace();
            return;
        }
        // Reached after a start or a taken name; only the exception path above keeps the dialog
        // open.
        addProbeDialog.dismiss();
    }

    private static void closeDialog(AlertDialog dialog, View v) {
        dialog.cancel();
    }

    /**
     * The adapter reference is handed to the RecyclerView here, so it must be assigned first;
     * later setItems calls on that same adapter update the list.
     */
    private void setupRecyclerView() {
        RecyclerView rv = findViewById(R.id.project_recycle_view);
        rv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(adapter);
    }


    /**
     * Builds the Quabebex or Core add dialog; createNewResearch calls it only when projectType is
     * a soil layer or rock type.
     */
    private void showAddQuabebexDialog() {
        boolean isSoilLayer = AppUtils.isSoilLayer(projectType);
        boolean isCoreDialog = AppUtils.isRockType(projectType);

        int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        // Quabebex dialogs use 26% of screen height and core dialogs 40%, for example 499 px
        // versus 768 px on a 1920 px tall screen.
        int dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.26);
        if(isCoreDialog) {
            dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.4);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The layout follows isSoilLayer while the extra widgets follow isRockType; the core
        // layout must provide step_icon, diameter_icon, diameter_spinner and step, which are
        // looked up only for core dialogs.
        int layoutId = isSoilLayer?R.layout.new_quabebex_alert:R.layout.new_core_alert;

        View addQuabebexDialogView = getLayoutInflater().inflate(layoutId, null);
        addQuabebexDialogView.setMinimumHeight(dialogHeight);
        addQuabebexDialogView.setMinimumWidth(dialogWidth);

        Button startQuabebexBut = addQuabebexDialogView.findViewById(R.id.add_new_quabebex_with_name);
        Button cancelQuabebexBut = addQuabebexDialogView.findViewById(R.id.cancel_new_quabebex);
        EditText quabebexNameET = addQuabebexDialogView.findViewById(R.id.quabebex_name);
        EditText quabebexMaxDepthET = addQuabebexDialogView.findViewById(R.id.quabebex_depth);

        ImageView depthIcon = addQuabebexDialogView.findViewById(R.id.depth_icon);

        builder.setView(addQuabebexDialogView);

        AlertDialog addQuabebexDialog = builder.create();

        // The depth icon is sized from the dialog height with a 0.6 width ratio, for example 124 x
        // 74 px on a 499 px dialog.
        depthIcon.getLayoutParams().height = (int) (dialogHeight*0.25);
        depthIcon.getLayoutParams().width = (int) (dialogHeight*0.25*0.6);
        depthIcon.setImageResource(R.drawable.depth_icon);

        Spinner diameterSpinner = null;
        EditText stepLengthET = null;
        if(isCoreDialog) {
            ImageView stepIcon = addQuabebexDialogView.findViewById(R.id.step_icon);
            stepIcon.getLayoutParams().height = (int) (dialogHeight*0.16);
            stepIcon.getLayoutParams().width = (int) (dialogHeight*0.25*0.6);
            stepIcon.setImageResource(R.drawable.step_icon);

            ImageView drillingDiameterIcon = addQuabebexDialogView.findViewById(R.id.diameter_icon);
            drillingDiameterIcon.getLayoutParams().height = (int) (dialogHeight*0.16);
            drillingDiameterIcon.getLayoutParams().width = (int) (dialogHeight*0.25*0.6);
            drillingDiameterIcon.setImageResource(R.drawable.diameter);

            // Core dialogs override the depth icon height to 20% of the dialog, 153 px on a 768 px
            // dialog, while its width stays 0.15 of the dialog height, 115 px.
            depthIcon.getLayoutParams().height = (int) (dialogHeight*0.2);
            depthIcon.getLayoutParams().width = (int) (dialogHeight*0.25*0.6);

            diameterSpinner = addQuabebexDialogView.findViewById(R.id.diameter_spinner);
            // Entries come from GeoDictionaries.coreDiameter, whose first entry confirmAddQuabebex
            // treats as no diameter chosen.
            ArrayAdapter<String> diameterTypeAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout_soil_centre, GeoDictionaries.coreDiameter);
            diameterTypeAdapter.setDropDownViewResource(R.layout.spinner_element_layout_soil_centre);
            diameterSpinner.setAdapter(diameterTypeAdapter);
            stepLengthET = addQuabebexDialogView.findViewById(R.id.step);
        }


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(addQuabebexDialog.getWindow().getAttributes());
        lp.width = dialogWidth;
        lp.height = dialogHeight;
        addQuabebexDialog.getWindow().setAttributes(lp);

        addQuabebexDialog.show();

        // Effectively-final copies let the lambda capture the spinner and step field, which stay
        // null for non-core dialogs; confirmAddQuabebex reads them only when isCoreDialog is true.
        Spinner finalDiameterSpinner = diameterSpinner;
        EditText finalStepLengthET = stepLengthET;
        startQuabebexBut.setOnClickListener(view -> ProjectActivity.this.confirmAddQuabebex(quabebexNameET,
                quabebexMaxDepthET,
                isCoreDialog,
                finalDiameterSpinner,
                finalStepLengthET, addQuabebexDialog, view));
        cancelQuabebexBut.setOnClickListener(view -> cancelDialog(addQuabebexDialog, view));
    }


    /**
     * Picks one of three layouts: VSS dialogs add a type spinner, DP and CPT dialogs add a
     * stop-depth field, and all other types show the plain name layout.
     */
    private void showAddProbeDialog() {
        boolean isVssProject = AppUtils.isVssType(projectType);
        boolean isStaticProbeProject = AppUtils.containsDp(projectType);
        boolean isConePenProject = AppUtils.isCptType(projectType);

        int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        // For example, on a 1920 px tall screen the plain dialog is 326 px tall and one with a
        // spinner or depth field is 422 px.
        int dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.17);
        if(isVssProject || isStaticProbeProject || isConePenProject) {
            dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.22);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int layoutId = isVssProject ? R.layout.add_vss_alert :
                ((isStaticProbeProject||isConePenProject) ? R.layout.add_dpx_alert : R.layout.add_sondowanie_alert);
        View addSondowanieView = getLayoutInflater().inflate(layoutId, null);
        addSondowanieView.setMinimumHeight(dialogHeight);
        addSondowanieView.setMinimumWidth(dialogWidth);
        Button startSondowanie = addSondowanieView.findViewById(R.id.add_sondowanie);
        Button cancelSondowanie = addSondowanieView.findViewById(R.id.cancel_sondowanie);

        AppCompatEditText probeNameET = addSondowanieView.findViewById(R.id.nazwa_sondowania);

        Spinner vssTypeSpinner = null;
        if (isVssProject) {
            vssTypeSpinner = (AppCompatSpinner) addSondowanieView.findViewById(R.id.vss_type_spinner);
            ArrayAdapter<String> vssTypeAdapter = new ArrayAdapter<>(AppController.appContext,
                    R.layout.spinner_element_layout, GeoDictionaries.vssTypes);
            vssTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            vssTypeSpinner.setAdapter(vssTypeAdapter);
        }
        AppCompatEditText stopDepthET = null;
        // stopDepthET stays null for other kinds, and confirmAddProbe checks for null before
        // reading it.
        if(isStaticProbeProject || isConePenProject) {
            stopDepthET = addSondowanieView.findViewById(R.id.dpx_depth);
            ImageView depthIcon = addSondowanieView.findViewById(R.id.depth_icon);
            depthIcon.getLayoutParams().height = (int) (dialogHeight*0.25);
            depthIcon.getLayoutParams().width = (int) (dialogHeight*0.25*0.6);
            depthIcon.setImageResource(R.drawable.depth_icon);
        }
        builder.setView(addSondowanieView);
        AlertDialog addProbeDialog = builder.create();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(addProbeDialog.getWindow().getAttributes());
        lp.width = dialogWidth;
        lp.height = dialogHeight;
        addProbeDialog.getWindow().setAttributes(lp);
        addProbeDialog.show();

        Spinner finalVssTypeSpinner = vssTypeSpinner;
        AppCompatEditText finalStopDepthET = stopDepthET;
        startSondowanie.setOnClickListener(view -> ProjectActivity.this.confirmAddProbe(probeNameET,
                finalVssTypeSpinner, isVssProject, isStaticProbeProject, isConePenProject, finalStopDepthET, addProbeDialog, view));
        cancelSondowanie.setOnClickListener(view -> closeDialog(addProbeDialog, view));
    }

    /**
     * Tests the probe kinds in the order DP, CPT, LPD, VSS, so the first matching predicate
     * decides which DAO is searched; an unmatched type shows an error toast at once and returns a
     * task that yields false.
     */
    private FutureTask<Boolean> createProbeNameCheckTask(String probeName) {
        FutureTask<Boolean> nameUniquenessQuery;
        if(AppUtils.containsDp(projectType)) {
            nameUniquenessQuery = new FutureTask<>(() -> isDpxNameFree(probeName));
        } else if (AppUtils.isCptType(projectType)) {
            nameUniquenessQuery = new FutureTask<>(() -> isCptNameFree(probeName));
        } else if (AppUtils.isLpdType(projectType)) {
            nameUniquenessQuery = new FutureTask<>(() -> isLpdNameFree(probeName));
        } else if (AppUtils.isVssType(projectType)) {
            nameUniquenessQuery = new FutureTask<>(() -> isVssNameFree(probeName));
        } else {
            AppUtils.showErrorToast("Nie udało się pobrać danych sondowania");
            nameUniquenessQuery = new FutureTask<>(ProjectActivity::alwaysFalse);
        }

        return nameUniquenessQuery;
    }

    private Boolean isDpxNameFree(String dpxName) {
        return database.dpxDao().getDPX(projectId, dpxName) == null;
    }
    private Boolean isCptNameFree(String cptName) {
        return database.cptDao().getCPT(projectId, cptName) == null;
    }
    private Boolean isLpdNameFree(String lpdName) {
        return database.lpdDao().getLPD(projectId, lpdName) == null;
    }


    /**
     * Only projects whose type contains "g" and whose masterEmail is non-empty are filtered;
     * removeIf changes the list in place, so rawData must be modifiable, and the Project field
     * holding it shrinks as well.
     */
    void filterForeignElements(List<? extends ProjectElementBase> rawData, Project currentProject) {
        if (currentProject.projectType.contains("g") && !currentProject.masterEmail.isEmpty()) {
            rawData.removeIf(this::isForeignElement);
        }
    }


    /**
     * Bound by ButterKnife to the add button; soil and rock projects get the Quabebex or Core
     * dialog, and every other type gets the probe dialog.
     */
    @OnClick(R.id.addButton)
    public void createNewResearch(){
        if(AppUtils.isSoilLayer(projectType) || AppUtils.isRockType(projectType)) {
            showAddQuabebexDialog();
        } else {
            showAddProbeDialog();
        }
    }


/**
 * Back always opens MainActivity and finishes, without the upload prompt that the home icon shows
 * to logged-in users.
 */
@Override
public void onBackPressed() {
    startActivity(new Intent(ProjectActivity.this, MainActivity.class));
    finish();
}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project);

        // get data from intent
        Intent restartIntent = getIntent();
        projectName = restartIntent.getStringExtra(GeoDictionaries.projectNameKey);
        projectType = restartIntent.getStringExtra(GeoDictionaries.surveyTypeKey);
        // getLongExtra returns unsetId when the key is missing, and the queries below then run
        // against that id.
        projectId = restartIntent.getLongExtra(GeoDictionaries.projectIdKey, GeoDictionaries.unsetId);

        // The flag is only recorded here; onResume acts on it once the session has been created
        // below.
        uploadPending = restartIntent.hasExtra(GeoDictionaries.uploadProjectKey) &&
                restartIntent.getBooleanExtra(GeoDictionaries.uploadProjectKey, false);
        // a recreated activity does not repeat the pending upload
        if(savedInstanceState !=null) {
            // onSaveInstanceState always writes true, and the default here is also true, so any
            // non-null saved state clears the flag.
            if(savedInstanceState.getBoolean("PROJECT_SENT", true)) {
                uploadPending = false;
            }
        }
        // Must run before projectNameTV is used below and before the addButton click binding can
        // fire.
        ButterKnife.bind(this);

       // common functionality bindings
        session = new UserSession(getApplicationContext());
        database = RoomDBInstance.getInstance();
        executor = Executors.newFixedThreadPool(3);

        // setup toolbar
        toolbar = findViewById(R.id.info_toolbar);
        setSupportActionBar(toolbar);

        jumpToHomeIcon = toolbar.findViewById(R.id.jumpToHome);
        jumpToHomeIcon.setOnClickListener(this::onHomeClicked);
        convertToPdfIcon = toolbar.findViewById(R.id.convertToPdf);
        // The convertToPdf icon is wired to the upload handler.
        convertToPdfIcon.setOnClickListener(this::onUploadClicked);
        openMapIcon = toolbar.findViewById(R.id.openMap);
        openMapIcon.setOnClickListener(this::onOpenMapClicked);
        projectNameTV.setText(projectName);

        // setup recycler view

        if(AppUtils.isSoilLayer(projectType)) {
            quabebexViewModel = ViewModelProviders.of(this).get(BoreholeViewModel.class);
            List<Quabebex> boreholes = quabebexViewModel.getBoreholes(projectId).getValue();
            if(boreholes == null || boreholes.isEmpty()) {
                adapter = new ProjectElementsAdapter(new ArrayList<>(), this);
            } else {
                adapter = new ProjectElementsAdapter(boreholes, this);
            }
            setupRecyclerView();
            quabebexViewModel.getBoreholes(projectId).observe(this, this::showBoreholes);
        } else if(AppUtils.containsDp(projectType))  {
            dpxViewModel = ViewModelProviders.of(this).get(DpxViewModel.class);
            List<DPX> dpxs = dpxViewModel.getDpxs(projectId).getValue();
            if(dpxs == null || dpxs.isEmpty()) {
                adapter = new ProjectElementsAdapter(new ArrayList<>(), this);
            } else {
                adapter = new ProjectElementsAdapter(dpxs, this);
            }
            setupRecyclerView();
            dpxViewModel.getDpxs(projectId).observe(this, this::showDpxs);
        } else if(AppUtils.isCptType(projectType))  {
            cptViewModel = ViewModelProviders.of(this).get(CptViewModel.class);
            List<CPT> cpts = cptViewModel.getCpts(projectId).getValue();
            if(cpts == null || cpts.isEmpty()) {
                adapter = new ProjectElementsAdapter(new ArrayList<>(), this);
            } else {
                adapter = new ProjectElementsAdapter(cpts, this);
            }
            setupRecyclerView();
            cptViewModel.getCpts(projectId).observe(this, this::showCpts);
        } else if (AppUtils.isLpdType(projectType)) {
            lpdViewModel = ViewModelProviders.of(this).get(LpdViewModel.class);
            List<LPD> lpds = lpdViewModel.getLpds(projectId).getValue();
            if(lpds == null || lpds.isEmpty()) {
                adapter = new ProjectElementsAdapter(new ArrayList<>(), this);
            } else {
                adapter = new ProjectElementsAdapter(lpds, this);
            }
            setupRecyclerView();
            lpdViewModel.getLpds(projectId).observe(this, this::showLpds);
        } else if (AppUtils.isVssType(projectType)) {
            vssViewModel = ViewModelProviders.of(this).get(VssViewModel.class);
            List<VSS> vsss = vssViewModel.getVsss(projectId).getValue();
            if(vsss == null || vsss.isEmpty()) {
                adapter = new ProjectElementsAdapter(new ArrayList<>(), this);
            } else {
                adapter = new ProjectElementsAdapter(vsss, this);
            }
            setupRecyclerView();
            vssViewModel.getVsss(projectId).observe(this, this::showVsss);
        } else if (AppUtils.isRockType(projectType)) {
            coreViewModel = ViewModelProviders.of(this).get(CoreViewModel.class);
            List<Core> cores = coreViewModel.getCores(projectId).getValue();
            if(cores == null || cores.isEmpty()) {
                adapter = new ProjectElementsAdapter(new ArrayList<>(), this);
            } else {
                adapter = new ProjectElementsAdapter(cores, this);
            }
            setupRecyclerView();
            coreViewModel.getCores(projectId).observe(this, this::showCores);
        }
    }

    @Override
    protected void onDestroy() {
        // shutdown stops new submissions, while tasks already queued still run to completion.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the user is not logged in, the flag stays set, so a later resume after login still
        // uploads; once an upload starts, the flag is cleared.
        if (uploadPending && session.isLoggedIn()) {
            uploadProject();
            uploadPending = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // The flag records that the pending upload was already handled, regardless of
            // uploadPending; onCreate reads it back when the activity is recreated.
            outState.putBoolean("PROJECT_SENT", true);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Escapes each element's komentarz in place with AppUtils.escapeText and returns the same
     * list; an empty list passes through unchanged.
     */
    List<? extends ProjectElementBase> processComments(List<? extends ProjectElementBase> elements) {
        for(ProjectElementBase e: elements) {
            e.komentarz = AppUtils.escapeText(e.komentarz);
        }
        return elements;
    }

    /**
     * Loads the element list of the single kind that projectType selects, stores it on the
     * matching activeProject field and filters it there; an unrecognised type returns a new empty
     * list, which uploadProject reports as containing no data.
     */
    List<? extends ProjectElementBase> loadProjectElements(Project activeProject) throws InterruptedException, ExecutionException {
        if(AppUtils.isSoilLayer(activeProject.projectType)) {
            // The unchecked cast relies on the DAO returning List<Quabebex>; each branch below
            // depends on the same kind of match.
            FutureTask<List<Quabebex>> loadBoreholesQuery = new FutureTask<>(() ->  (List<Quabebex>) loadBoreholes(activeProject));
            executor.execute(loadBoreholesQuery);
            activeProject.boreholes = loadBoreholesQuery.get();
            filterForeignElements(activeProject.boreholes, activeProject);
            return activeProject.boreholes;
        } else if (AppUtils.containsDp(activeProject.projectType)) {
            FutureTask<List<DPX>> loadDPXsQuery = new FutureTask<>(() ->  (List<DPX>) loadDpxs(activeProject));
            executor.execute(loadDPXsQuery);
            activeProject.dpxs = loadDPXsQuery.get();
            filterForeignElements(activeProject.dpxs, activeProject);
            return activeProject.dpxs;
        } else if (AppUtils.isCptType(activeProject.projectType)) {
            FutureTask<List<CPT>> loadCPTsQuery = new FutureTask<>(() ->  (List<CPT>) loadCpts(activeProject));
            executor.execute(loadCPTsQuery);
            activeProject.cpts = loadCPTsQuery.get();
            filterForeignElements(activeProject.cpts, activeProject);
            return activeProject.cpts;
        } else if (AppUtils.isVssType(activeProject.projectType)) {
            FutureTask<List<VSS>> loadVSSsQuery = new FutureTask<>(() ->  (List<VSS>) loadVsss(activeProject));
            executor.execute(loadVSSsQuery);
            activeProject.vsss = loadVSSsQuery.get();
            filterForeignElements(activeProject.vsss, activeProject);
            return activeProject.vsss;
        } else if (AppUtils.isLpdType(activeProject.projectType)) {
            FutureTask<List<LPD>> loadLPDsQuery = new FutureTask<>(() ->  (List<LPD>) loadLpds(activeProject));
            executor.execute(loadLPDsQuery);
            activeProject.lpds = loadLPDsQuery.get();
            filterForeignElements(activeProject.lpds, activeProject);
            return activeProject.lpds;
        } else if (AppUtils.isRockType(activeProject.projectType)) {
            FutureTask<List<Core>> loadCoresQuery = new FutureTask<>(() ->  (List<Core>) loadCores(activeProject));
            executor.execute(loadCoresQuery);
            activeProject.cores = loadCoresQuery.get();
            filterForeignElements(activeProject.cores, activeProject);
            return activeProject.cores;
        } else return new ArrayList<>();
    }


    /**
     * Any row count other than one, whether zero or several, shows an error toast and returns
     * null, which uploadProject treats as nothing to send.
     */
    protected Project loadCurrentProject() throws InterruptedException, ExecutionException {
        FutureTask<List<Project>> loadProjectQuery = new FutureTask<>(() -> (List<Project>) queryProject());
        executor.execute(loadProjectQuery);
        List<Project> projectList = loadProjectQuery.get();

        if (projectList.size() != 1) {
            AppUtils.showErrorToast("Nie udało się odczytać projektu [DB]");
            return null;
        }
        return projectList.get(0);
    }


    /**
     * Runs on the calling thread and blocks on both DB loads; ProjectRemoteManager receives
     * activeProject itself, whose element field already holds the filtered list with escaped
     * comments.
     */
    protected void uploadProject() {
        Project activeProject;
        try {
            if( (activeProject = loadCurrentProject()) == null) {
                return;
            }
            List<? extends ProjectElementBase> processedElements = processComments(loadProjectElements(activeProject));
            if(processedElements.isEmpty()) {
                AppUtils.showWarningToast("Projekt nie zawiera żadnych danych");
                return;
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            AppUtils.showErrorToast("Nie udało się przesłać projektu.[U]");
            return;
        }
        // Reached only when the project row loaded and at least one element remains after
        // filtering.
        ProjectRemoteManager.uploadProject(activeProject);
    }
}
