/*
 * Drives the editor screen for one Quabebex record. onCreate either loads the record from Room on
 * the shared executor and blocks until the task returns, or builds a new record from the launch
 * extras and the UserSession defaults. A two-page pager then shows the editing fragments, which
 * reach the record, database, executor and session through the getters. Leaving by back or
 * saveAndExit queues a save that checks edit permission, then starts ProjectActivity and finishes.
 * onSaveInstanceState stores the record's identity and queues a save, so a recreated instance
 * reloads the record from the database. The static helpers turn layers into the plain-text
 * summaries returned by describeLayers and describeIsoLayers.
 */
package com.pr.itsolutions.geoaid.activity.quabebex_src;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.ProjectActivity;
import com.pr.itsolutions.geoaid.fragments.LockableViewPager;
import com.pr.itsolutions.geoaid.fragments.NewISOLayer;
import com.pr.itsolutions.geoaid.fragments.NewLayer;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.KeyboardHelper;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.QuabebexLayer;
import com.pr.itsolutions.geoaid.types.ISOQuabebexLayer;
import com.pr.itsolutions.geoaid.types.dao.QuabebexDao;

import app.geo.dictionary.GeoDictionaries;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import interfaces.BoreholeProvider;

/**
 * Hosts the quabebex editor pager; owns the loaded or newly created Quabebex and shares one
 * single-thread executor with all its instances, so loads and saves (also those of an instance
 * recreated after rotation) run one after another in submission order.
 */
public class QuabebexActivity extends AppCompatActivity implements BoreholeProvider {

    /**
     * Created in onCreate. Its currentFragment decides what back does, and getListener hands out
     * its listener.
     */
    private QuabebexPagerAdapter pagerAdapter;
    /**
     * Set in onCreate by a load or a create. It stays null when the load fails, and
     * openProjectActivity then reads the project from the intent.
     */
    private Quabebex quabebex = null;
    /**
     * Static and created lazily in the first onCreate. getExecutor hands the same instance to the
     * fragments.
     */
    private static ExecutorService executor = null;
    private RoomDBInstance roomDb = null;
    private UserSession userInfo = null;

    LockableViewPager viewPager;

    /**
     * Builds one sample entry. When both depths are set they are joined with '-'; otherwise
     * whichever depth is set is used alone. Non-empty proba text follows after '_' if something
     * precedes it, then a '_' suffix for each type bit. Example: strop 1.5, spag 2.0, nr 3, proba
     * "A", typProby 5 gives " - Próba nr 3: 1.5-2.0_A_GT_ŚR". A null nrProby prints nothing after
     * "nr ".
     */
    private static String buildProbeLabel(Double probaStrop,
                                          Double probaSpag,
                                          Integer typProby,
                                          Integer nrProby,
                                          String proba) {
        StringBuilder labels = new StringBuilder();
        // Kept apart and inserted at the front only at the end, so labels.length() below counts
        // only the values and decides whether proba needs a leading '_'.
        StringBuilder templ = new StringBuilder()
                .append(" - Próba nr ")
                .append(nrProby == null ? "" : nrProby)
                .append(": ");
        // A null or negative depth counts as unset, the same rule the hasProbe checks use.
        if (probaStrop != null && probaStrop >= 0 && probaSpag != null && probaSpag >= 0) {
            labels.append(probaStrop);
            labels.append("-");
            labels.append(probaSpag);
        } else {
            if (probaStrop != null && probaStrop >= 0)
                labels.append(probaStrop);
            if (probaSpag != null && probaSpag >= 0)
                labels.append(probaSpag);
        }
        if (proba != null && !proba.isEmpty()) {
            if (labels.length() > 0) {
                labels.append("_");
            }
            labels.append(proba);
        }
        // Sample type is a bit mask
        if (typProby != null && typProby != 0) {
            // Bits 1, 2, 4 and 8 are tested in that fixed order, and higher bits are ignored. The
            // '_' is added even when nothing precedes it, so typProby 2 alone gives ": _ZN".
            if ((typProby & 1) == 1) {
                labels.append('_');
                labels.append("GT");
            }
            if ((typProby & 2) == 2) {
                labels.append('_');
                labels.append("ZN");
            }
            if ((typProby & 4) == 4) {
                labels.append('_');
                labels.append("ŚR");
            }
            if ((typProby & 8) == 8) {
                labels.append('_');
                labels.append("W");
            }
        }
        labels.insert(0, templ.toString());
        return labels.toString();
    }

    /**
     * Concatenates up to three entries, one per sample slot that holds any data. Each entry starts
     * with " - " and no newline, so all entries run on after the previous line of the description.
     * With no filled slot the result is empty.
     */
    private static String buildProbeLabels(QuabebexLayer quabebexLayer) {
        StringBuilder labels = new StringBuilder();
        if (hasProbe(quabebexLayer)) {
            labels.append(buildProbeLabel(
                    quabebexLayer.probaStrop, quabebexLayer.probaSpag,
                    quabebexLayer.typProby, quabebexLayer.nr_proby, quabebexLayer.proba));
        }
        if (hasSecondProbe(quabebexLayer)) {
            labels.append(buildProbeLabel(
                    quabebexLayer.probaStrop2, quabebexLayer.probaSpag2,
                    quabebexLayer.typProby2, quabebexLayer.nr_proby2, quabebexLayer.proba2));

        }
        if (hasThirdProbe(quabebexLayer)) {
            labels.append(buildProbeLabel(
                    quabebexLayer.probaStrop3, quabebexLayer.probaSpag3,
                    quabebexLayer.typProby3, quabebexLayer.nr_proby3, quabebexLayer.proba3));
        }
        return labels.toString();
    }

    /**
     * Appends to grunt each admixture that is not AppUtils.EM_DASH, each preceded by its
     * typPrzewarstwienia. The three slots are checked independently, so a dash in slot one does
     * not hide slot two. Pieces are joined without separators, and all three domieszka fields must
     * be non-null because equals is called on them.
     */
    public static String buildSoilName(QuabebexLayer quabebexLayer) {
        StringBuilder soilNameBld = new StringBuilder();
        soilNameBld.append(quabebexLayer.grunt);
        if (!quabebexLayer.domieszka.equals(AppUtils.EM_DASH)) {
            soilNameBld.append(quabebexLayer.typPrzewarstwienia);
            soilNameBld.append(quabebexLayer.domieszka);
        }
        if (!quabebexLayer.domieszka2.equals(AppUtils.EM_DASH)) {
            soilNameBld.append(quabebexLayer.typPrzewarstwienia2);
            soilNameBld.append(quabebexLayer.domieszka2);

        }
        if (!quabebexLayer.domieszka3.equals(AppUtils.EM_DASH)) {
            soilNameBld.append(quabebexLayer.typPrzewarstwienia3);
            soilNameBld.append(quabebexLayer.domieszka3);
        }
        return soilNameBld.toString();
    }

    /**
     * Uses the label of frakcja_g as it is, then adds the lowercased label of each frakcja_d field
     * that is not EM_DASH. Both frakcja_d fields must be non-null.
     */
    public static String buildIsoSoilName(ISOQuabebexLayer quabebexLayer) {
        StringBuilder soilNameBld = new StringBuilder();
        soilNameBld.append(AppUtils.soilCodeLabel(quabebexLayer.frakcja_g));
        if (!quabebexLayer.frakcja_d_1.equals(AppUtils.EM_DASH))
            soilNameBld.append(AppUtils.soilCodeLabel(quabebexLayer.frakcja_d_1).toLowerCase());
        if (!quabebexLayer.frakcja_d_2.equals(AppUtils.EM_DASH))
            soilNameBld.append(AppUtils.soilCodeLabel(quabebexLayer.frakcja_d_2).toLowerCase());
        return soilNameBld.toString();
    }

    /**
     * Returns to the project screen for the current project. The survey type is always SL and
     * uploadProjectKey is always true.
     */
    private void openProjectActivity() {
        Intent projectActivity = new Intent(getApplicationContext(), ProjectActivity.class);

        // Without a quabebex (its load failed) the project comes from the extras it was opened with.
        projectActivity.putExtra(GeoDictionaries.projectNameKey, quabebex != null ? quabebex.projectName
                : getIntent().getStringExtra(GeoDictionaries.projectNameKey));
        projectActivity.putExtra(GeoDictionaries.surveyTypeKey, GeoDictionaries.SoilCode.SL.toString());
        projectActivity.putExtra(GeoDictionaries.projectIdKey, quabebex != null ? quabebex.project_id
                : getIntent().getLongExtra(GeoDictionaries.projectIdKey, GeoDictionaries.unsetId));
        projectActivity.putExtra(GeoDictionaries.uploadProjectKey, true);

        startActivity(projectActivity);
        // Finishing after startActivity takes this editor off the back stack, so back from the
        // project screen does not return here.
        finish();
    }

    private static boolean hasAnyProbe(QuabebexLayer quabebexLayer) {
        return hasProbe(quabebexLayer)
                || hasSecondProbe(quabebexLayer)
                || hasThirdProbe(quabebexLayer);
    }

    /**
     * A slot counts as filled when its text is non-empty or either of its depths is non-null and
     * >= 0. Unlike slots two and three, proba is not null-checked here, so it must be non-null.
     */
    private static boolean hasProbe(QuabebexLayer quabebexLayer) {
        return (!quabebexLayer.proba.isEmpty())
                || (quabebexLayer.probaStrop != null && quabebexLayer.probaStrop >= 0)
                || (quabebexLayer.probaSpag != null && quabebexLayer.probaSpag >= 0);
    }

    private static boolean hasSecondProbe(QuabebexLayer quabebexLayer) {
        return (quabebexLayer.proba2 != null && !quabebexLayer.proba2.isEmpty())
                || (quabebexLayer.probaStrop2 != null && quabebexLayer.probaStrop2 >= 0)
                || (quabebexLayer.probaSpag2 != null && quabebexLayer.probaSpag2 >= 0);
    }

    private static boolean hasThirdProbe(QuabebexLayer quabebexLayer) {
        return (quabebexLayer.proba3 != null && !quabebexLayer.proba3.isEmpty())
                || (quabebexLayer.probaStrop3 != null && quabebexLayer.probaStrop3 >= 0)
                || (quabebexLayer.probaSpag3 != null && quabebexLayer.probaSpag3 >= 0);
    }

    /**
     * Runs on the executor. It looks the record up by project id and name; a missing id extra
     * becomes unsetId. onCreate treats a null result as a failed load.
     */
    private Quabebex loadQuabebex(Intent intent) {
        return roomDb.quabebexDao()
                .getQuabebex(intent.getLongExtra(GeoDictionaries.projectIdKey, GeoDictionaries.unsetId),
                        intent.getStringExtra(GeoDictionaries.quabebexNameKey));
    }

    /**
     * Used from onSaveInstanceState; writes with the same edit-permission check as the exit paths.
     */
    private void saveQuabebex() {
        saveQuabebexIfValid(quabebex);
    }

    /**
     * Writes only when AppUtils.canEditProject allows the record as SL; otherwise the change is
     * dropped without notice. The row is matched by the record's own project_id and name.
     */
    private void saveQuabebexIfValid(Quabebex quabebex) {
        if (AppUtils.canEditProject(quabebex, false, GeoDictionaries.SoilCode.SL)) {
            QuabebexDao dao = roomDb.quabebexDao();
            dao.updateQuabebex(quabebex, quabebex.project_id, quabebex.name);
        }
    }

    /**
     * Captures the reference passed in, so the queued save writes that object even if the field
     * changes later. The caller does not wait for the save.
     */
    private void saveQuabebexAsync(Quabebex quabebex) {
        executor.execute(() -> saveQuabebexIfValid(quabebex));
    }

    /**
     * Skips a layer only when every describable field holds its default. Numbering uses the list
     * index plus one, so skipped layers leave gaps: if only the first and third layers have data,
     * they appear as "Warstwa nr. 1" and "Warstwa nr. 3".
     */
    public String describeIsoLayers() {
        StringBuilder descriptionBld = new StringBuilder();
        for (int i = 0; i < quabebex.isoLayers.size(); i++) {
            ISOQuabebexLayer quabebexLayer = quabebex.isoLayers.get(i);
            // The water values are tested as !(x >= 0.0), so a negative or NaN value counts as
            // unset, matching the >= 0.0 checks that print them below.
            if ((quabebexLayer.proba.isEmpty()
                    || quabebexLayer.proba.equals("-1.0"))
                    && quabebexLayer.konsystencja.equals(GeoDictionaries.consistencyIsoShort[0])
                    && quabebexLayer.notatka.isEmpty()
                    && quabebexLayer.hcl.equals(GeoDictionaries.hclIsoShort[0])
                    && !(quabebexLayer.zwierciadloNawiercone >= 0.0)
                    && !(quabebexLayer.zwierciadloUstalone >= 0.0)
                    && !(quabebexLayer.sacznie >= 0.0)) {
                continue;
            }
            descriptionBld.append("\nWarstwa nr. ").append(i + 1);
            descriptionBld.append("(").append(buildIsoSoilName(quabebexLayer)).append(":")
                    .append(quabebexLayer.strop).append(")");
            descriptionBld.append(":");

            if (!quabebexLayer.konsystencja.equals(GeoDictionaries.consistencyIsoShort[0])) {
                descriptionBld.append("\nKonsystencja: ").append(quabebexLayer.konsystencja);
            }
            // The water line appears only if at least one value is >= 0, with each present value
            // in brackets. For example, ZN 2.5 and S 3.0 give "Woda: [ZN:2.5][S:3.0]".
            if (quabebexLayer.zwierciadloNawiercone >= 0.0
                    || quabebexLayer.zwierciadloUstalone >= 0.0
                    || quabebexLayer.sacznie >= 0.0) {
                descriptionBld.append("\nWoda: ");
                if (quabebexLayer.zwierciadloNawiercone >= 0.0) {
                    descriptionBld.append('[').append("ZN:").append(quabebexLayer.zwierciadloNawiercone).append(']');
                }
                if (quabebexLayer.zwierciadloUstalone >= 0.0) {
                    descriptionBld.append('[').append("ZU:").append(quabebexLayer.zwierciadloUstalone).append(']');
                }
                if (quabebexLayer.sacznie >= 0.0) {
                    descriptionBld.append('[').append("S:").append(quabebexLayer.sacznie).append(']');
                }
            }
            if (!quabebexLayer.hcl.equals(GeoDictionaries.hclIsoShort[0])) {
                descriptionBld.append("\nHCL: ").append(quabebexLayer.hcl);
            }
            // The sample category is appended only when it differs from the first entry of
            // sampleCategory.
            if (!quabebexLayer.proba.isEmpty() && !quabebexLayer.proba.equals("-1.0")) {
                descriptionBld.append("\nPróba nr. ").append(quabebexLayer.nr_proby).append(": ").append(quabebexLayer.proba);
                if (!quabebexLayer.kategoria_proby.equals(GeoDictionaries.sampleCategory[0])) {
                    descriptionBld.append('_').append(quabebexLayer.kategoria_proby);
                }
            }
            if (!quabebexLayer.notatka.isEmpty()) {
                descriptionBld.append("\nOpis warstwy:\n").append(quabebexLayer.notatka);
            }
            descriptionBld.append("\n");
        }
        return descriptionBld.toString();
    }

    /**
     * Unlike the ISO version, this one describes a layer as soon as any field is set. It also
     * looks at CaCO3, waleczkowania and the three sample slots, and ignores consistency and HCL.
     */
    public String describeLayers() {
        StringBuilder descriptionBld = new StringBuilder();
        for (int i = 0; i < quabebex.layers.size(); i++) {
            QuabebexLayer quabebexLayer = quabebex.layers.get(i);

            // hasAnyProbe already counts any non-empty proba, so this filter also passes a layer
            // whose proba is "-1.0".
            if ((!quabebexLayer.proba.isEmpty() && !quabebexLayer.proba.equals("-1.0"))
                    || (hasAnyProbe(quabebexLayer))
                    || quabebexLayer.stPlast >= 0.0
                    || quabebexLayer.stZag >= 0.0
                    || !quabebexLayer.waleczkowania.isEmpty()
                    || !quabebexLayer.notatka.isEmpty()
                    || !quabebexLayer.CaCO3.equals(GeoDictionaries.carbonateContent[0])
                    || quabebexLayer.zwierciadloNawiercone >= 0.0
                    || quabebexLayer.zwierciadloUstalone >= 0.0
                    || quabebexLayer.sacznie >= 0.0) {
                descriptionBld.append("\nWarstwa nr. ").append(i + 1);
                descriptionBld.append("(").append(buildSoilName(quabebexLayer)).append(":")
                        .append(quabebexLayer.strop).append(")");
                descriptionBld.append(":");
                if (quabebexLayer.stPlast >= 0.0) {
                    descriptionBld.append("\nStopień plastyczności: ").append(quabebexLayer.stPlast);
                }
                if (quabebexLayer.zwierciadloNawiercone >= 0.0
                        || quabebexLayer.zwierciadloUstalone >= 0.0
                        || quabebexLayer.sacznie >= 0.0) {
                    descriptionBld.append("\nWoda: ");
                    if (quabebexLayer.zwierciadloNawiercone >= 0.0) {
                        descriptionBld.append('[').append("ZN:").append(quabebexLayer.zwierciadloNawiercone).append(']');
                    }
                    if (quabebexLayer.zwierciadloUstalone >= 0.0) {
                        descriptionBld.append('[').append("ZU:").append(quabebexLayer.zwierciadloUstalone).append(']');
                    }
                    if (quabebexLayer.sacznie >= 0.0) {
                        descriptionBld.append('[').append("S:").append(quabebexLayer.sacznie).append(']');
                    }
                }
                if (quabebexLayer.stZag >= 0.0) {
                    descriptionBld.append("\nStopień zagęszczenia: ").append(quabebexLayer.stZag);
                }
                // An empty or "-1" count is not printed, although "-1" still makes the layer pass
                // the filter above.
                if (!quabebexLayer.waleczkowania.isEmpty() && !quabebexLayer.waleczkowania.equals("-1")) {
                    descriptionBld.append("\nIlość wałeczkowań: ").append(quabebexLayer.waleczkowania);
                }
                if (!quabebexLayer.CaCO3.equals(GeoDictionaries.carbonateContent[0])) {
                    descriptionBld.append("\nCaCO3: ").append(quabebexLayer.CaCO3);
                }
                // Adds all filled sample slots, continuing the current line.
                descriptionBld.append(buildProbeLabels(quabebexLayer));
                if (!quabebexLayer.notatka.isEmpty()) {
                    descriptionBld.append("\nOpis warstwy:\n").append(quabebexLayer.notatka);
                }
                descriptionBld.append("\n");
            }
        }
        return descriptionBld.toString();
    }

    /**
     * The fragments use this Room instance and queue their work on this executor, so their reads
     * and writes stay in order with this activity's loads and saves.
     */
    public RoomDBInstance getRoomDb() {
        return roomDb;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public UserSession getUserInfo() {
        return userInfo;
    }

    /**
     * Runs KeyboardHelper on every touch and then dispatches as usual, so the views still receive
     * the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        KeyboardHelper.hideKeyboardOnTouch(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Queues the save and leaves at once, so the write may finish after this activity has already
     * finished.
     */
    public void saveAndExit() {
        saveQuabebexAsync(quabebex);
        openProjectActivity();
    }

    /**
     * Returns the adapter's single PagerCallback. It is valid only after onCreate has built the
     * adapter.
     */
    public QuabebexPagerAdapter.PagerCallback getListener() {
        return pagerAdapter.listener;
    }

    @Override
    public Quabebex getQuabebex() {
        return quabebex;
    }

    /**
     * super.onCreate is deferred to the end, after quabebex is loaded or created, so anything
     * restored there can read the record through getQuabebex.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_quabebex_and_core);
        // Keeps the screen on while the editor is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        viewPager = findViewById(R.id.quabebex_activity_pager);
        pagerAdapter = new QuabebexPagerAdapter(getSupportFragmentManager(), viewPager);
        viewPager.setAdapter(pagerAdapter);

        // The null checks keep existing helpers; the executor is created once for all instances.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        if (roomDb == null) {
            roomDb = RoomDBInstance.getInstance();
        }
        if (userInfo == null) {
            userInfo = new UserSession(getApplicationContext());
        }

        if (quabebex == null) {
            Intent quabebexData = getIntent();

            // Saved state is copied into the launch intent so recreation follows the same path as
            // an "existing quabebex" launch. onSaveInstanceState always stores exists = true,
            // which is why a recreated activity reloads from the database.
            if (savedInstanceState != null) {
                String quabebexName = savedInstanceState.getString(GeoDictionaries.quabebexNameKey, null);

                Long projectId = savedInstanceState.getLong(GeoDictionaries.projectIdKey, GeoDictionaries.unsetId);
                boolean quabebexExists = savedInstanceState.getBoolean(GeoDictionaries.quabebexExistsKey, false);
                // The depth defaults to 1 when the key is missing, the same default used for a new
                // record below.
                Double quabebexDepth = savedInstanceState.getDouble(GeoDictionaries.quabebexDepthKey, 1);

                // Only a saved state carrying both a project id and a name overrides the intent;
                // otherwise the original launch extras decide.
                if (projectId != GeoDictionaries.unsetId && quabebexName != null) {
                    quabebexData.putExtra(GeoDictionaries.quabebexNameKey, quabebexName);
                    quabebexData.putExtra(GeoDictionaries.projectIdKey, projectId);
                    quabebexData.putExtra(GeoDictionaries.quabebexExistsKey, quabebexExists);
                    quabebexData.putExtra(GeoDictionaries.quabebexDepthKey, quabebexDepth);
                }
            }

            // The exists flag must be present and true to take the load path; otherwise a new
            // record is created.
            if (quabebexData.hasExtra(GeoDictionaries.quabebexExistsKey)
                    && quabebexData.getBooleanExtra(GeoDictionaries.quabebexExistsKey, false)) {
                // Loading quabebex
                FutureTask<Quabebex> quabebexTask = new FutureTask<>(() -> loadQuabebex(quabebexData));
                // Queued behind any pending task, so a save queued by a previous instance's
                // onSaveInstanceState completes before this read.
                executor.execute(quabebexTask);

                // Waits result
                try {
                    // get blocks the main thread until the single executor thread has run the
                    // load.
                    quabebex = quabebexTask.get();
                    if (quabebex == null) {
                        // Handled below like a failed read: a message and back to the project.
                        throw new NullPointerException("Nie udało sie odszukac odwiertu bazie");
                    }
                } catch (InterruptedException | ExecutionException | NullPointerException e) {
                    AppUtils.showErrorToast("Odczyt odwiertu nie powiódł sie!");
                    e.printStackTrace();
                    // quabebex is left null, and openProjectActivity finishes this activity.
                    openProjectActivity();
                }
            } else {
                // Creating quabebex
                quabebex = Quabebex.createQuabebex();
                quabebex.operator = userInfo.getOperator();
                quabebex.nadzor = userInfo.getSupervisor();
                quabebex.typWiercenia = userInfo.getDrillingType();
                quabebex.typWiertnicy = userInfo.getRigType();
                // The empty lists let describeLayers, describeIsoLayers and the fragments iterate
                // without null checks.
                quabebex.layers = new ArrayList<>();
                quabebex.isoLayers = new ArrayList<>();

                // The identity fields are set only when all three extras are present. Otherwise
                // the new quabebex keeps the defaults from createQuabebex.
                if (quabebexData.hasExtra(GeoDictionaries.projectNameKey)
                        && quabebexData.hasExtra(GeoDictionaries.quabebexNameKey)
                        && quabebexData.hasExtra(GeoDictionaries.projectIdKey)) {
                    quabebex.projectName = quabebexData.getStringExtra(GeoDictionaries.projectNameKey);
                    quabebex.name = quabebexData.getStringExtra(GeoDictionaries.quabebexNameKey);
                    // The depth defaults to 1 when its extra is absent. Depth is not one of the
                    // three extras required above.
                    quabebex.glebokoscProfilu = quabebexData.getDoubleExtra(GeoDictionaries.quabebexDepthKey, 1);
                    quabebex.user_id = userInfo.getUserId();
                    quabebex.project_id = quabebexData.getLongExtra(GeoDictionaries.projectIdKey, GeoDictionaries.unsetId);
                }
            }
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * After recreation the fragment manager has already put a fragment back into root_frame.
     * Passing it to the adapter keeps currentFragment, the back handling and the swipe lock in
     * step with what is shown.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Fragment restoredFragment = getSupportFragmentManager().findFragmentById(R.id.root_frame);
        if (restoredFragment != null) {
            pagerAdapter.updateCurrentFragment(restoredFragment);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * quabebex must be non-null here. The save is queued, not awaited, and the load in the next
     * onCreate is queued behind it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // Saving quabebex
            outState.putLong(GeoDictionaries.projectIdKey, quabebex.project_id);
            outState.putString(GeoDictionaries.quabebexNameKey, quabebex.name);
            outState.putDouble(GeoDictionaries.quabebexDepthKey, quabebex.glebokoscProfilu);
            outState.putBoolean(GeoDictionaries.quabebexExistsKey, true);

            executor.execute(this::saveQuabebex);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Outside the new-layer form, back saves and returns to the project. On the form, back only
     * dismisses NewLayer's popups or cancels NewISOLayer and leaves this activity open. The check
     * relies on the tags PagerCallback assigns, and the current fragment must have a tag.
     */
    @Override
    public void onBackPressed() {
        if (!pagerAdapter.currentFragment.getTag().equals("NEW_LAYER")) {
            saveQuabebexAsync(quabebex);
            openProjectActivity();
        } else if (pagerAdapter.currentFragment.getTag().equals("NEW_LAYER")) {
            if (pagerAdapter.currentFragment instanceof NewLayer) {
                NewLayer newLayer = (NewLayer) pagerAdapter.currentFragment;
                newLayer.dismissPopups();
            }
            if (pagerAdapter.currentFragment instanceof NewISOLayer) {
                NewISOLayer newLayer = (NewISOLayer) pagerAdapter.currentFragment;
                newLayer.cancel();
            }
        } else {
            super.onBackPressed();
        }
    }
}
