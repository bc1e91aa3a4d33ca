/*
 * Edits the measured levels of one probe, which is a DPX, CPT, VSS or LPD depending on the survey
 * type string passed in the launching intent. onCreate reads the project and the type from the
 * intent, or from the saved bundle after recreation. loadProbe then either reads the probe from
 * the database on the shared single-thread executor or builds a new one, and binds a RecyclerView
 * adapter for that kind. The info bar, popup menu, notes dialog and charts all branch on the same
 * type string and read the single probe field. Leaving through the home button or back runs
 * saveAndExit, which writes the probe on the executor, waits for it and opens ProjectActivity.
 */
package com.pr.itsolutions.geoaid.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.anychart.APIlib;
import com.anychart.AnyChart;
import com.anychart.AnyChartView;
import com.anychart.chart.common.dataentry.DataEntry;
import com.anychart.chart.common.dataentry.ValueDataEntry;
import com.anychart.charts.Cartesian;
import com.anychart.core.cartesian.series.JumpLine;
import com.anychart.core.cartesian.series.Spline;
import com.anychart.data.Mapping;
import com.anychart.data.Set;
import com.anychart.enums.MarkerType;
import com.anychart.enums.TooltipDisplayMode;
import com.anychart.enums.TooltipPositionMode;
import com.example.itsolutions.geotech.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pr.itsolutions.geoaid.adapters.CPTLevelsAdapter;
import com.pr.itsolutions.geoaid.adapters.DPXLevelsAdapter;
import com.pr.itsolutions.geoaid.adapters.LPDLevelsAdapter;
import com.pr.itsolutions.geoaid.adapters.VSSLevelsAdapter;
import com.pr.itsolutions.geoaid.dialogs.CPTProbeInfo;
import com.pr.itsolutions.geoaid.dialogs.ProbeInfo;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.GeoLocator;
import com.pr.itsolutions.geoaid.helper.KeyboardHelper;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.helper.ProbeTimer;
import com.pr.itsolutions.geoaid.types.CPT;
import com.pr.itsolutions.geoaid.types.CPTLevel;
import com.pr.itsolutions.geoaid.types.DPX;
import com.pr.itsolutions.geoaid.types.DPXLevel;
import com.pr.itsolutions.geoaid.types.LPD;
import com.pr.itsolutions.geoaid.types.LPDLevel;
import com.pr.itsolutions.geoaid.types.ProjectElementBase;
import com.pr.itsolutions.geoaid.types.VSS;
import com.pr.itsolutions.geoaid.types.VSSLevel;

import app.geo.dictionary.GeoDictionaries;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Holds the loaded probe and its one active adapter as shared state. Every handler reads probeType
 * to choose which cast of probe and which adapter apply, so probeType and the runtime class of
 * probe must agree or the casts throw ClassCastException.
 */
public class ProbeActivity extends AppCompatActivity {
    // project info
    private Long                        projectId;
    private String                      projectName;
    /**
     * Every AppUtils type check in this class runs against this string. onSaveInstanceState stores
     * it back so that a recreated screen takes the same branch.
     */
    private String                      probeType;
    /**
     * Stays null until loadProbe succeeds. onCreate returns early while it is still null, and
     * getProbe hands it out to other code.
     */
    private ProjectElementBase          probe                       = null;
    // services
    private GeoLocator                  gpsHelper;
    /**
     * Static so that one queue outlives each activity instance. It is created lazily in onCreate
     * and is not shut down anywhere in this class.
     */
    private static ExecutorService      executor                    = null;
    private RoomDBInstance              database                    = null;
    private UserSession                 userSession                 = null;
    /**
     * Set by loadProbe when the probe carries a global_user_id that differs from the session user.
     * It blocks the popup menu and level adding, and it is passed to the adapter.
     */
    private boolean                     readOnly                    = false;
    // View
    private RecyclerView                levelsRecycler;
    /**
     * Only the adapter matching probeType is created and the others stay null, so showChart and
     * refreshCptLevels may only touch the one for the current type.
     */
    private DPXLevelsAdapter            dpxAdapter;
    private CPTLevelsAdapter            cptAdapter;
    private VSSLevelsAdapter            vssAdapter;
    private LPDLevelsAdapter            lpdAdapter;
    @BindView(R.id.jumpToHome)
    ImageView                           _jumpToHome;
    @BindView(R.id.probe_menu_button)
    public ImageView                    _probeMenuButton;
    @BindView(R.id.start_timer)
    public ImageView                    _startTimer;
    private Toolbar                     toolbar;
    /**
     * Replaced with a new ProbeTimer on each tap of the timer icon, which is enabled only for VSS
     * probes.
     */
    private ProbeTimer                  probeTimer;
    @BindView(R.id.info_bar_layout)
    public LinearLayout                 infoBarLayout;
    @BindView(R.id.unit_info1)
    public AppCompatTextView             unitInfo1;
    @BindView(R.id.unit_info2)
    public AppCompatTextView             unitInfo2;
    @BindView(R.id.unit_info3)
    public AppCompatTextView             unitInfo3;
    @BindView(R.id.unit_info4)
    public AppCompatTextView             unitInfo4;
    @BindView(R.id.addButton)
    public FloatingActionButton         addButton;
    @BindView(R.id.probe_header_tv)
    public AppCompatTextView             probeHeaderTV;
    @BindView(R.id.probe_name_tv)
    public AppCompatTextView             probeNameTV;

    // MENU operations


    /***
     * Zapisuje edytowane sondowanie do bazy
     * @return jeśli wszystko przebiegło w porządku, zwracamy prawidłowość zapisu w formie danych
     */
    private Boolean saveProbe() {
        // Returning false here skips every write. The soil code derived from probeType is passed
        // along with the probe to decide whether it may be edited.
        if (!AppUtils.canEditProject(this.probe, false, GeoDictionaries.SoilCode.fromString(this.probeType)))
            return false;

        // These are separate ifs, not else-ifs, so each type test that matches performs its own
        // write, and each cast requires probe to be of that class. The update is keyed by the
        // probe's own project_id and name.
        if (AppUtils.isCptType(this.probeType)) {
            CPT TempCpt = (CPT) this.probe;
            this.database.cptDao().updateCPT(TempCpt, TempCpt.project_id, TempCpt.name);
        }

        if (AppUtils.containsDp(this.probeType)) {
            DPX TempDpx = (DPX) this.probe;
            this.database.dpxDao().updateDPX(TempDpx, TempDpx.project_id, TempDpx.name);
        }

        if (AppUtils.isVssType(this.probeType)) {
            VSS TempVss = (VSS) this.probe;
            this.database.vssDao().updateVSS(TempVss, TempVss.project_id, TempVss.name);
        }

        if (AppUtils.isLpdType(this.probeType)) {
            LPD TempLpd = (LPD) this.probe;
            this.database.lpdDao().updateLPD(TempLpd, TempLpd.project_id, TempLpd.name);
        }

        return true;
    }

    /**
     * Close handler for the notes dialog; cancelling dismisses it.
     */
    private static void dismissDialog(AlertDialog _dialog, View _view) {
        _dialog.cancel();
    }

    private void onJumpHomeClick(View _view) {
        this.saveAndExit();
    }

    /**
     * Each tap builds a fresh ProbeTimer bound to this activity, and the previous one is only
     * dropped from the field.
     */
    private void startTimer(View _view) {
        this.probeTimer = new ProbeTimer(ProbeActivity.this);
    }

    /**
     * Returns true for the four handled menu ids so the popup treats the click as consumed; any
     * other id returns false.
     */
    private boolean onProbeMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.camera_menu:
                Intent camIntent = new Intent(this, CameraActivity.class);
                camIntent.putExtra(GeoDictionaries.projectNameKey, projectName);
                camIntent.putExtra(GeoDictionaries.projectIdKey, projectId);
                camIntent.putExtra(GeoDictionaries.quabebexNameKey, probe.name);
                // This putExtra replaces the earlier projectIdKey value, so CameraActivity
                // receives the probe's own project_id rather than the projectId field.
                camIntent.putExtra(GeoDictionaries.projectIdKey, probe.project_id);
                ProbeActivity.this.startActivity(camIntent);
                return true;
            case R.id.chart_menu:
                this.showChart();
                return true;
            case R.id.lookup_menu:
                // The lookup entry shows the free-text komentarz, together with the VSS results
                // for VSS probes, in a scrolling dialog.
                this.showNotesDialog(this.probe.komentarz);
                return true;
            case R.id.notes_menu:
                // The notes entry opens the probe info dialog, which also receives the database
                // and the shared executor.
                this.showProbeInfo();
                return true;
            default:
                return false;
        }
    }

    private void showProbeMenu(View _view) {
        // Read-only probes get no menu at all, so camera, chart, notes and info are all
        // unreachable for them.
        if (readOnly)
            return;
        // The themed wrapper gives the popup the ProbeMenuStyle look without changing the activity
        // theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.ProbeMenuStyle);
        PopupMenu popup = new PopupMenu(wrapper, this._probeMenuButton);
        popup.getMenuInflater().inflate(R.menu.probe_dropdown_menu, popup.getMenu());
        // Runs before show so that icons appear when the menu first displays.
        forceShowMenuIcons(popup);
        popup.setOnMenuItemClickListener(item -> this.onProbeMenuItemClick(item));
        // Setting properties
        if (AppUtils.isLpdType(this.probeType) || AppUtils.isVssType(this.probeType))
            popup.getMenu().findItem(R.id.chart_menu).setVisible(false);
        // The chart item was hidden above for LPD and VSS, which showChart also skips. The popup
        // anchors to the probe menu button.
        popup.show();
    }

    // BASE Probe operations

    private void saveCpt() {
        // Unlike saveProbe, these four savers key the update by the projectId field instead of
        // probe.project_id and skip the canEditProject check. They are queued from
        // onSaveInstanceState on the executor.
        this.database.cptDao().updateCPT((CPT) this.probe, projectId, this.probe.name);
    }

    private void saveVss() {
        this.database.vssDao().updateVSS((VSS) this.probe, projectId, this.probe.name);
    }

    private void saveLpd() {
        this.database.lpdDao().updateLPD((LPD) this.probe, projectId, this.probe.name);
    }

    private void saveDpx() {
        this.database.dpxDao().updateDPX((DPX) this.probe, projectId, this.probe.name);
    }

    // CPT Probe operations
    private void refreshCptLevels() {
        // Rebinds every CPT row. Call it through refreshCptLevelsOnPost so that it runs on the UI
        // thread.
        this.cptAdapter.notifyDataSetChanged();
    }

    // Probe operations
    /***
     * Metoda wyświetla informactje na temat sondowania w polu alert
     */
    private void showProbeInfo() {
        // CPT probes get the CPTProbeInfo subtype and all other types share the base ProbeInfo
        // dialog; both are built with the same services.
        ProbeInfo probeInfo;
        if (AppUtils.isCptType(this.probeType))
            probeInfo = new CPTProbeInfo(ProbeActivity.this, this.probe, userSession, gpsHelper, this.database, this.executor);
        else
            probeInfo = new ProbeInfo(ProbeActivity.this, this.probe, userSession, gpsHelper, this.database, this.executor);
        probeInfo.show();
    }

    private void showNotesDialog(String _inputNotes) {
        // Sizes the dialog to 90 percent of the screen in each direction. On a 1080 by 2340 screen
        // that is 972 by 2106 pixels.
        final int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        final int dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.90);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View notesLookupView = inflater.inflate(R.layout.notes_lookup, null);
        final Button closeButton = notesLookupView.findViewById(R.id.close_btn);
        final TextView notesTV = notesLookupView.findViewById(R.id.notes_lookup_view);
        // ScrollingMovementMethod lets long notes scroll inside the TextView instead of being cut
        // off.
        notesTV.setMovementMethod(new ScrollingMovementMethod());

        notesLookupView.setMinimumHeight(dialogHeight);
        notesLookupView.setMinimumWidth(dialogWidth);
        StringBuilder notesText = new StringBuilder();
        // The header line appears when there are notes or the probe is a VSS. VSS probes always
        // get a computed description, even when the notes are empty.
        if (!_inputNotes.isEmpty() || this.probe instanceof VSS) {
            notesText.append("\nOpis sondowania:\n");
        }
        if (this.probe instanceof VSS) {
            notesText.append(buildVssDescription());
        }
        if (!_inputNotes.isEmpty()) {
            notesText.append(_inputNotes);
        }
        // The text runs in this order: header, then VSS results, then the user notes. With empty
        // notes on a non-VSS probe the view stays empty.
        notesTV.setText(notesText.toString());

        builder.setView(notesLookupView);
        final AlertDialog dialog = builder.create();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copying the current window attributes and then overriding only width and height keeps
        // the other window settings while fixing the size computed above.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = dialogWidth;
        layoutParams.height = dialogHeight;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
        // The close button cancels this particular dialog instance.
        closeButton.setOnClickListener(v -> ProbeActivity.dismissDialog(dialog, v));
    }

    private static void forceShowMenuIcons(PopupMenu popup) {
        try {
            // Scans PopupMenu's declared fields for one named mPopup, reads that helper object
            // through reflection and calls setForceShowIcon(true) on it.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> clazz = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = clazz.getMethod("setForceShowIcon", Boolean.TYPE);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            // Any reflective failure, such as a missing field or method, is printed and swallowed.
            // The menu then still shows, only without icons.
            e.printStackTrace();
        }
    }

    /***
     * Aktualizuje pasek z informacjami o sondowaniu
     *
     */
    private void updateInfoBar() {
        // Sets the column headers above the levels list for the current type. Each branch sets the
        // four weights so they add up to the weightSum it sets; for example, CPT uses 1+2+2+2 = 7.
        this.probeNameTV.setText(this.probe.name);
        // Upper-cases the type, turns every G into a space and appends a colon. A type of xgy
        // would show as "X Y:".
        this.probeHeaderTV.setText(this.probeType.toUpperCase().replace('G', ' ') + ":");
        if (AppUtils.containsDp(this.probeType)) {
            // DP layout shows only depth and blow count, with weights 1 and 3 out of 4. The last
            // two headers get weight 0 and empty text.
            infoBarLayout.setWeightSum(4f);
            LinearLayout.LayoutParams parames = (LinearLayout.LayoutParams) this.unitInfo1.getLayoutParams();
            parames.weight = 1;
            this.unitInfo1.setLayoutParams(parames);
            this.unitInfo1.setText("[m]");
            parames = (LinearLayout.LayoutParams) this.unitInfo2.getLayoutParams();
            parames.weight = 3;
            this.unitInfo2.setLayoutParams(parames);
            this.unitInfo2.setText("Ilość uderzeń");
            parames = (LinearLayout.LayoutParams) this.unitInfo3.getLayoutParams();
            parames.weight = 0;
            this.unitInfo3.setLayoutParams(parames);
            this.unitInfo3.setText("");
            parames = (LinearLayout.LayoutParams) this.unitInfo4.getLayoutParams();
            parames.weight = 0;
            this.unitInfo4.setLayoutParams(parames);
            this.unitInfo4.setText("");

        } else if (AppUtils.isCptType(this.probeType)) {
            // CPT layout shows four columns: depth, then two resistance headers and lithology,
            // weighted 1, 2, 2 and 2.
            infoBarLayout.setWeightSum(7f);
            LinearLayout.LayoutParams parames = (LinearLayout.LayoutParams) this.unitInfo1.getLayoutParams();
            parames.weight = 1;
            this.unitInfo1.setLayoutParams(parames);
            this.unitInfo1.setText("[m]");
            parames = (LinearLayout.LayoutParams) this.unitInfo2.getLayoutParams();
            parames.weight = 2;
            this.unitInfo2.setLayoutParams(parames);
            this.unitInfo2.setText("RP");
            parames = (LinearLayout.LayoutParams) this.unitInfo3.getLayoutParams();
            parames.weight = 2;
            this.unitInfo3.setLayoutParams(parames);
            this.unitInfo3.setText("RP+RL");
            parames = (LinearLayout.LayoutParams) this.unitInfo4.getLayoutParams();
            parames.weight = 2;
            this.unitInfo4.setLayoutParams(parames);
            this.unitInfo4.setText("Litologia");
        }
        // This is a second if chain. For a type that also matched a branch above, the VSS or LPD
        // branch would overwrite those headers and weights.
        if (AppUtils.isVssType(this.probeType)) {
            probeNameTV.setText(this.probe.name);
            // VSS layout shows pressure, time and deformation, weighted 1+2+2 out of 5, with the
            // fourth header emptied.
            infoBarLayout.setWeightSum(5f);
            LinearLayout.LayoutParams parames = (LinearLayout.LayoutParams) this.unitInfo1.getLayoutParams();
            parames.weight = 1;
            this.unitInfo1.setLayoutParams(parames);
            this.unitInfo1.setText("[MPa]");
            parames = (LinearLayout.LayoutParams) this.unitInfo2.getLayoutParams();
            parames.weight = 2;
            this.unitInfo2.setLayoutParams(parames);
            this.unitInfo2.setText("Czas[min]");
            parames = (LinearLayout.LayoutParams) this.unitInfo3.getLayoutParams();
            parames.weight = 2;
            this.unitInfo3.setLayoutParams(parames);
            this.unitInfo3.setText("Odkształcenie[mm]");
            parames = (LinearLayout.LayoutParams) this.unitInfo4.getLayoutParams();
            parames.weight = 0;
            this.unitInfo4.setLayoutParams(parames);
            this.unitInfo4.setText("");
        } else if (AppUtils.isLpdType(this.probeType)) {
            probeNameTV.setText(this.probe.name);
            // LPD uses weights 1, 0, 1 and 0 out of 2. Only the first and third headers get a
            // share of the width, even though the second still receives text.
            infoBarLayout.setWeightSum(2f);
            LinearLayout.LayoutParams parames = (LinearLayout.LayoutParams) this.unitInfo1.getLayoutParams();
            parames.weight = 1;
            this.unitInfo1.setLayoutParams(parames);
            this.unitInfo1.setText("Evd [MN/m2]");
            parames = (LinearLayout.LayoutParams) this.unitInfo2.getLayoutParams();
            parames.weight = 0;
            this.unitInfo2.setLayoutParams(parames);
            this.unitInfo2.setText("Ev2 [MN/m2]");
            parames = (LinearLayout.LayoutParams) this.unitInfo3.getLayoutParams();
            parames.weight = 1;
            this.unitInfo3.setLayoutParams(parames);
            this.unitInfo3.setText("Is");
            parames = (LinearLayout.LayoutParams) this.unitInfo4.getLayoutParams();
            parames.weight = 0;
            this.unitInfo4.setLayoutParams(parames);
            this.unitInfo4.setText("");
        }

    }


    /**
     * Computes the primary and secondary moduli from fixed rows of the VSS levels list, and which
     * rows are used depends on vssType (25, 35 or 45). The list must reach the highest index for
     * that type, which is 21 for type 25 and 39 for type 45. Otherwise get throws
     * IndexOutOfBoundsException.
     */
    private String buildVssDescription() {
        StringBuilder descBuilder = new StringBuilder();
        VSS tempVss = (VSS) this.probe;
        descBuilder.append("Pierwotny: \n");
        double difS;
        // Dla nieznanego typu VSS moduł pierwotny pozostaje 1.0
        double E1 = 1.0;
        // Each case picks two rows and checks that both are filled, meaning not DOUBLE_DEFAULT. It
        // then sets E1 = 22.5 / (S2 - S1); for example, S1 = 0.10 and S2 = 0.55 give ΔS = 0.45 and
        // E1 = 50.000. An unfilled row ends the text early with the incomplete message. Equal
        // deformations make ΔS zero, so the double division yields Infinity.
        switch (tempVss.vssType) {
            case 25:
                if (tempVss.levels.get(6).deformation == VSSLevel.DOUBLE_DEFAULT || tempVss.levels.get(2).deformation == VSSLevel.DOUBLE_DEFAULT) {
                    descBuilder.append("Badanie niekompletne");
                    return descBuilder.toString();
                }
                descBuilder.append("S1(0,05) = ").append(AppUtils.threeDecimalFormat.format(tempVss.levels.get(2).deformation)).append(", ");
                descBuilder.append("S2(0,15) = ").append(AppUtils.threeDecimalFormat.format(tempVss.levels.get(6).deformation)).append('\n');
                difS = tempVss.levels.get(6).deformation - tempVss.levels.get(2).deformation;
                descBuilder.append("\u2206S = ").append(AppUtils.threeDecimalFormat.format(difS)).append('\n');
                E1 = 22.5 / difS;
                descBuilder.append("E1 = ").append(AppUtils.threeDecimalFormat.format(E1)).append('\n');
                break;
            // For type 35 the pair shifts four rows down, to rows 6 and 10.
            case 35:
                if (tempVss.levels.get(10).deformation == VSSLevel.DOUBLE_DEFAULT || tempVss.levels.get(6).deformation == VSSLevel.DOUBLE_DEFAULT) {
                    descBuilder.append("Badanie niekompletne");
                    return descBuilder.toString();
                }
                descBuilder.append("S1(0,15) = ").append(AppUtils.threeDecimalFormat.format(tempVss.levels.get(6).deformation)).append(", ");
                descBuilder.append("S2(0,25) = ").append(AppUtils.threeDecimalFormat.format(tempVss.levels.get(10).deformation)).append('\n');
                difS = tempVss.levels.get(10).deformation - tempVss.levels.get(6).deformation;
                descBuilder.append("\u2206S = ").append(AppUtils.threeDecimalFormat.format(difS)).append('\n');
                E1 = 22.5 / difS;
                descBuilder.append("E1 = ").append(AppUtils.threeDecimalFormat.format(E1)).append('\n');
                break;
            // For type 45 the pair shifts again, to rows 10 and 14.
            case 45:
                if (tempVss.levels.get(14).deformation == VSSLevel.DOUBLE_DEFAULT || tempVss.levels.get(10).deformation == VSSLevel.DOUBLE_DEFAULT) {
                    descBuilder.append("Badanie niekompletne");
                    return descBuilder.toString();
                }
                descBuilder.append("S1(0,25) = ").append(AppUtils.threeDecimalFormat.format(tempVss.levels.get(10).deformation)).append(", ");
                descBuilder.append("S2(0,35) = ").append(AppUtils.threeDecimalFormat.format(tempVss.levels.get(14).deformation)).append('\n');
                difS = tempVss.levels.get(14).deformation - tempVss.levels.get(10).deformation;
                descBuilder.append("\u2206S = ").append(AppUtils.threeDecimalFormat.format(difS)).append('\n');
                E1 = 22.5 / difS;
                descBuilder.append("E1 = ").append(AppUtils.threeDecimalFormat.format(E1)).append('\n');
                break;
        }
        // Reached only when the primary part completed or vssType matched no case. For an unknown
        // type no case below runs either, so only the two headings are returned.
        descBuilder.append("Wtórny: \n");
        // The secondary part repeats the computation on later rows and adds Io = E2 / E1. For
        // example, E2 = 75 with E1 = 50 gives Io = 1.500.
        switch (tempVss.vssType) {
            case 25:
                if (tempVss.levels.get(21).deformation == VSSLevel.DOUBLE_DEFAULT) {
                    descBuilder.append("Badanie niekompletne");
                    return descBuilder.toString();
                }
                if (tempVss.levels.get(17).deformation == VSSLevel.DOUBLE_DEFAULT) {
                    descBuilder.append("Badanie niekompletne");
                    return descBuilder.toString();
                }
                descBuilder.append("S1(0,05) = ").append(AppUtils.threeDecimalFormat.format(tempVss.levels.get(17).deformation)).append(", ");
                descBuilder.append("S2(0,15) = ").append(AppUtils.threeDecimalFormat.format(tempVss.levels.get(21).deformation)).append('\n');
                difS = tempVss.levels.get(21).deformation - tempVss.levels.get(17).deformation;
                descBuilder.append("\u2206S = ").append(AppUtils.threeDecimalFormat.format(difS)).append('\n');
                // E2 is declared in this case and reused by the later cases, which share the scope
                // of the switch block.
                double E2 = 22.5 / difS;
                descBuilder.append("E2 = ").append(AppUtils.threeDecimalFormat.format(E2)).append('\n');
                descBuilder.append("Io = ").append(AppUtils.threeDecimalFormat.format(E2 / E1)).append('\n');
                break;
            case 35:
                if (tempVss.levels.get(30).deformation == VSSLevel.DOUBLE_DEFAULT) {
                    descBuilder.append("Badanie niekompletne");
                    return descBuilder.toString();
                }
                if (tempVss.levels.get(26).deformation == VSSLevel.DOUBLE_DEFAULT) {
                    descBuilder.append("Badanie niekompletne");
                    return descBuilder.toString();
                }
                descBuilder.append("S1(0,15) = ").append(AppUtils.threeDecimalFormat.format(tempVss.levels.get(26).deformation)).append(", ");
                descBuilder.append("S2(0,25) = ").append(AppUtils.threeDecimalFormat.format(tempVss.levels.get(30).deformation)).append('\n');
                difS = tempVss.levels.get(30).deformation - tempVss.levels.get(26).deformation;
                descBuilder.append("\u2206S = ").append(AppUtils.threeDecimalFormat.format(difS)).append('\n');
                E2 = 22.5 / difS;
                descBuilder.append("E2 = ").append(AppUtils.threeDecimalFormat.format(E2)).append('\n');
                descBuilder.append("Io = ").append(AppUtils.threeDecimalFormat.format(E2 / E1)).append('\n');
                break;
            case 45:
                if (tempVss.levels.get(39).deformation == VSSLevel.DOUBLE_DEFAULT) {
                    descBuilder.append("Badanie niekompletne");
                    return descBuilder.toString();
                }
                if (tempVss.levels.get(35).deformation == VSSLevel.DOUBLE_DEFAULT) {
                    descBuilder.append("Badanie niekompletne");
                    return descBuilder.toString();
                }
                descBuilder.append("S1(0,25) = ").append(AppUtils.threeDecimalFormat.format(tempVss.levels.get(35).deformation)).append(", ");
                descBuilder.append("S2(0,35) = ").append(AppUtils.threeDecimalFormat.format(tempVss.levels.get(39).deformation)).append('\n');
                difS = tempVss.levels.get(39).deformation - tempVss.levels.get(35).deformation;
                descBuilder.append("\u2206S = ").append(AppUtils.threeDecimalFormat.format(difS)).append('\n');
                E2 = 22.5 / difS;
                descBuilder.append("E2 = ").append(AppUtils.threeDecimalFormat.format(E2)).append('\n');
                descBuilder.append("Io = ").append(AppUtils.threeDecimalFormat.format(E2 / E1)).append('\n');
                break;
        }
        return descBuilder.toString();
    }

    // Activity base operations

    /***
     * Ładuje odpowiednie sondowanie z bazy danych, wraz z poziomami. Jeśli sondowanie
     * nie istnieje, tworzy nowe na podstawie informacji z intencji
     *
     * @param _fromIntent potrzebne informacje udostępnione przez zewnętrzną aktywność
     */
    private void loadProbe(Intent _fromIntent) {
        // Runs only when no probe is loaded yet. Each type branch ends with return, so reaching
        // the bottom means either the type matched nothing or a probe was already set.
        if (this.probe == null) {
            if (AppUtils.containsDp(this.probeType)) {
                // The exists flag decides between reading the probe by project id and name and
                // building a new one. A missing flag counts as false.
                if (_fromIntent.hasExtra(GeoDictionaries.dpxExistsKey) && _fromIntent.getBooleanExtra(GeoDictionaries.dpxExistsKey, false)) {
                    // The database read runs on the shared executor while this thread blocks in
                    // get. Any save queued earlier on the same executor therefore finishes first.
                    FutureTask<DPX> dpxGetter = new FutureTask<>(() -> loadDpxProbe(_fromIntent));
                    this.executor.execute(dpxGetter);
                    try {
                        this.probe = dpxGetter.get();
                        // A null result is turned into an exception so that the single catch below
                        // handles both a missing row and a failed task.
                        if (this.probe == null)
                            throw new NullPointerException("Nie udało się odszukać sondowania w bazie");
                    } catch (InterruptedException | ExecutionException | NullPointerException e) {
                        AppUtils.showErrorToast("Odczyt sondowania nie powiodł sie!");
                        e.printStackTrace();
                        // On failure the screen leaves through saveAndExit and returns with probe
                        // still null, which makes onCreate stop.
                        this.saveAndExit();
                        return;
                    }
                } else {
                    // Create new DPX
                    this.probe = DPX.createDpx();
                    // A new probe gets its project, user and name from the session and the intent.
                    // A depth extra, when given, seeds the initial level rows.
                    DPX tempDpx = (DPX) this.probe;
                    tempDpx.levels = new ArrayList<>();
                    this.probe.projectName = this.projectName;
                    this.probe.user_id = this.userSession.getUserId();
                    this.probe.project_id = this.projectId;
                    if (_fromIntent.hasExtra(GeoDictionaries.dpxNameKey)) {
                        this.probe.name = _fromIntent.getStringExtra(GeoDictionaries.dpxNameKey);
                    }
                    if (_fromIntent.hasExtra(GeoDictionaries.dpxDepthKey)) {
                        double depth = _fromIntent.getDoubleExtra(GeoDictionaries.dpxDepthKey, 0.0);
                        tempDpx.fillInitialDpxLevels(depth);
                    }
                }
                DPX tempDpx = (DPX) this.probe;
                // The probe is read-only when it has a global_user_id that differs from the
                // session user id; probes without one stay editable.
                readOnly = !(tempDpx.global_user_id == null) && !(tempDpx.global_user_id == userSession.getUserId());
                /* Other initializations */
                if (tempDpx.levels != null && !tempDpx.levels.isEmpty())
                    dpxAdapter = new DPXLevelsAdapter(tempDpx.levels, this, readOnly);
                else
                    dpxAdapter = new DPXLevelsAdapter(new ArrayList<>(), this, readOnly);
                // The recycler, layout manager and item animator are wired the same way in each
                // branch; only the adapter differs.
                this.levelsRecycler = this.findViewById(R.id.sondowania_levels);
                RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());

                levelsRecycler.setLayoutManager(linearLayoutManager);
                levelsRecycler.setItemAnimator(new DefaultItemAnimator());
                levelsRecycler.setAdapter(this.dpxAdapter);
                // Here the add button appends DPX rows. The VSS and LPD branches instead hide the
                // button and give it an empty handler.
                this.addButton.setOnClickListener(v -> addDpxLevel(v));
                return;
            }
            if (AppUtils.isCptType(this.probeType)) {
                // CPT reuses the dpx keys for the exists flag, the name and the depth.
                if (_fromIntent.hasExtra(GeoDictionaries.dpxExistsKey) && _fromIntent.getBooleanExtra(GeoDictionaries.dpxExistsKey, false)) {
                    // Odczytaj cpt z bazy danych
                    FutureTask<CPT> cptGetter = new FutureTask<>(() -> loadCptProbe(_fromIntent));
                    this.executor.execute(cptGetter);
                    try {
                        this.probe = cptGetter.get();
                        if (this.probe == null)
                            throw new NullPointerException("Nie udało się odszukać sondowania w bazie");
                    } catch (InterruptedException | ExecutionException | NullPointerException e) {
                        AppUtils.showErrorToast("Odczyt sondowania nie powiódł sie! Raport: " + e.getMessage());
                        e.printStackTrace();
                        this.saveAndExit();
                        return;
                    }
                } else {
                    // Create new CPT
                    this.probe = CPT.createCPT();
                    CPT tempCpt = (CPT) this.probe;
                    // A new CPT also takes the operator and supervisor names from the user
                    // session.
                    tempCpt.operator = this.userSession.getOperator();
                    tempCpt.nadzor = this.userSession.getSupervisor();
                    tempCpt.levels = new ArrayList<>();
                    tempCpt.project_id = this.projectId;
                    this.probe.projectName = this.projectName;
                    this.probe.user_id = this.userSession.getUserId();
                    if (_fromIntent.hasExtra(GeoDictionaries.dpxNameKey)) {
                        this.probe.name = _fromIntent.getStringExtra(GeoDictionaries.dpxNameKey);
                    }
                    if (_fromIntent.hasExtra(GeoDictionaries.dpxDepthKey)) {
                        Double depth = _fromIntent.getDoubleExtra(GeoDictionaries.dpxDepthKey, 0.0);
                        tempCpt.fillInitialCPTLevels(depth);
                    }
                }
                CPT tempCpt = (CPT) this.probe;
                readOnly = !(tempCpt.global_user_id == null) && !(tempCpt.global_user_id == userSession.getUserId());
                if (tempCpt.levels != null && !tempCpt.levels.isEmpty())
                    this.cptAdapter = new CPTLevelsAdapter(tempCpt.levels, this, readOnly);
                else
                    this.cptAdapter = new CPTLevelsAdapter(new ArrayList<>(), this, readOnly);

                /* Other initializations */
                this.levelsRecycler = this.findViewById(R.id.sondowania_levels);
                RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
                levelsRecycler.setLayoutManager(linearLayoutManager);
                levelsRecycler.setItemAnimator(new DefaultItemAnimator());
                levelsRecycler.setAdapter(this.cptAdapter);
                this.addButton.setOnClickListener(v -> addCptLevel(v));
                return;
            }
            if (AppUtils.isVssType(this.probeType)) {
                if (_fromIntent.hasExtra(GeoDictionaries.dpxExistsKey) && _fromIntent.getBooleanExtra(GeoDictionaries.dpxExistsKey, false)) {
                    // Odczyt VSS z bazy danych
                    FutureTask<VSS> vssGetter = new FutureTask<>(() -> loadVssProbe(_fromIntent));
                    this.executor.execute(vssGetter);
                    try {
                        this.probe = vssGetter.get();
                        if (this.probe == null)
                            throw new NullPointerException("Nie udało się odszukać sondowania w bazie");
                    } catch (InterruptedException | ExecutionException | NullPointerException e) {
                        AppUtils.showErrorToast("Odczyt sondowania nie powiódł sie! Raport: " + e.getMessage());
                        e.printStackTrace();
                        this.saveAndExit();
                        return;
                    }
                } else {
                    // Create new VSS
                    this.probe = VSS.createVSS();
                    VSS tempVss = (VSS) this.probe;
                    tempVss.levels = new ArrayList<>();
                    this.probe.projectName = this.projectName;
                    tempVss.project_id = this.projectId;
                    this.probe.user_id = this.userSession.getUserId();
                    // The name and vssType are taken only when both extras exist; otherwise
                    // vssType keeps whatever createVSS set.
                    if (_fromIntent.hasExtra(GeoDictionaries.dpxNameKey) && _fromIntent.hasExtra(GeoDictionaries.vssTypeKey)) {
                        this.probe.name = _fromIntent.getStringExtra(GeoDictionaries.dpxNameKey);
                        tempVss.vssType = _fromIntent.getIntExtra(GeoDictionaries.vssTypeKey, 45);
                    }
                }
                VSS tempVss = (VSS) this.probe;
                readOnly = !(tempVss.global_user_id == null) && !(tempVss.global_user_id == userSession.getUserId());
                if (tempVss.levels != null && !tempVss.levels.isEmpty())
                    vssAdapter = new VSSLevelsAdapter(tempVss.levels, this, tempVss.vssType, readOnly);
                else {
                    ArrayList<VSSLevel> tempLevelsList = new ArrayList<>();
                    // A VSS with no stored levels gets one row per pressure string of the preset
                    // for its type. An unknown type leaves the list empty.
                    switch (tempVss.vssType) {
                        case 25:
                            for (String value : GeoDictionaries.vss25Mpa) {
                                tempLevelsList.add(new VSSLevel(value));
                            }
                            break;
                        case 35:
                            for (String value : GeoDictionaries.vss35Mpa) {
                                tempLevelsList.add(new VSSLevel(value));
                            }
                            break;
                        case 45:
                            for (String value : GeoDictionaries.vss45Mpa) {
                                tempLevelsList.add(new VSSLevel(value));
                            }
                            break;
                    }
                    // The generated rows are also stored in probe.levels, so later saves and
                    // buildVssDescription see the same list that the adapter edits.
                    tempVss.levels = tempLevelsList;
                    vssAdapter = new VSSLevelsAdapter(tempLevelsList, this, tempVss.vssType, readOnly);
                }
                /* Other initializations */
                this.levelsRecycler = this.findViewById(R.id.sondowania_levels);
                RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
                levelsRecycler.setLayoutManager(linearLayoutManager);
                levelsRecycler.setItemAnimator(new DefaultItemAnimator());
                levelsRecycler.setAdapter(vssAdapter);
                // VSS has a fixed row set, so the add button is hidden and given an empty handler.
                this.addButton.hide();
                this.addButton.setOnClickListener(v -> ProbeActivity.ignoreVssAdd(v));
                return;
            }
            if (AppUtils.isLpdType(this.probeType)) {
                if (_fromIntent.hasExtra(GeoDictionaries.dpxExistsKey) && _fromIntent.getBooleanExtra(GeoDictionaries.dpxExistsKey, false)) {
                    // Odczyt LPD z bazy danych
                    FutureTask<LPD> lpdGetter = new FutureTask<>(() -> loadLpdProbe(_fromIntent));
                    this.executor.execute(lpdGetter);
                    try {
                        this.probe = lpdGetter.get();
                        if (this.probe == null)
                            throw new NullPointerException("Nie udało się odszukać sondowania w bazie");
                    } catch (InterruptedException | ExecutionException | NullPointerException e) {
                        AppUtils.showErrorToast("Odczyt sondowania nie powiódł się!");
                        e.printStackTrace();
                        this.saveAndExit();
                        return;
                    }
                } else {
                    // Create new LPD
                    this.probe = LPD.createLPD();
                    LPD tempVss = (LPD) this.probe;
                    tempVss.project_id = this.projectId;
                    tempVss.levels = new ArrayList<>();
                    this.probe.projectName = this.projectName;
                    this.probe.user_id = this.userSession.getUserId();
                    if (_fromIntent.hasExtra(GeoDictionaries.dpxNameKey)) {
                        this.probe.name = _fromIntent.getStringExtra(GeoDictionaries.dpxNameKey);
                    }
                }
                LPD tempVss = (LPD) this.probe;
                readOnly = !(tempVss.global_user_id == null) && !(tempVss.global_user_id == userSession.getUserId());
                if (tempVss.levels != null && !tempVss.levels.isEmpty()) {
                    lpdAdapter = new LPDLevelsAdapter(tempVss.levels, this, readOnly);
                } else {
                    // A probe with no stored LPD levels is shown with one blank LPDLevel row.
                    ArrayList<LPDLevel> tempLevelList = new ArrayList<>();
                    tempLevelList.add(new LPDLevel());
                    lpdAdapter = new LPDLevelsAdapter(tempLevelList, this, readOnly);
                }
                /* Other initializations */
                this.levelsRecycler = this.findViewById(R.id.sondowania_levels);
                RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
                levelsRecycler.setLayoutManager(linearLayoutManager);
                levelsRecycler.setItemAnimator(new DefaultItemAnimator());
                levelsRecycler.setAdapter(lpdAdapter);
                this.addButton.hide();
                this.addButton.setOnClickListener(v -> ProbeActivity.ignoreLpdAdd(v));
                return;
            }
        }
        // Reached when a probe was already set or probeType matches none of the four types. In
        // either case the screen exits after the error toast.
        AppUtils.showErrorToast("Błąd przy otwieraniu sondowania");
        this.saveAndExit();
    }

    // Charts
    private void showChart() {
        // Charts exist only for the DP and CPT types. For VSS and LPD nothing happens, matching
        // the hidden menu item.
        if (!AppUtils.isVssType(this.probeType) && !AppUtils.isLpdType(this.probeType)) {
            // The chart dialog takes 97 percent of the screen in each direction.
            final int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.97);
            final int dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.97);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            View chartDialogView = null;
            final Button closeButton;
            if (AppUtils.containsDp(this.probeType)) {
                chartDialogView = inflater.inflate(R.layout.linechart_view, null);
                chartDialogView.setMinimumHeight(dialogHeight);
                chartDialogView.setMinimumWidth(dialogWidth);
                closeButton = chartDialogView.findViewById(R.id.close_btn);
                // Plots the rows currently held by the DPX adapter.
                this.populateDpxChart(chartDialogView.findViewById(R.id.any_chart_view), this.dpxAdapter.getLevels());
            } else {
                if (AppUtils.isCptType(this.probeType)) {
                    chartDialogView = inflater.inflate(R.layout.double_chart_view, null);
                    chartDialogView.setMinimumHeight(dialogHeight);
                    chartDialogView.setMinimumWidth(dialogWidth);
                    closeButton = chartDialogView.findViewById(R.id.close_btn);
                    // CPT gets two stacked charts built from one row list: qc in the upper view
                    // and fs/qc in the lower.
                    this.populateCptCharts(chartDialogView.findViewById(R.id.any_chart_view1), chartDialogView.findViewById(R.id.any_chart_view2), this.cptAdapter.getLevels());
                } else
                    closeButton = null;
            }
            builder.setView(chartDialogView);
            final AlertDialog dialog = builder.create();
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Fixes the dialog window size the same way as the notes dialog, keeping the other
            // window attributes.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = dialogWidth;
            layoutParams.height = dialogHeight;
            dialog.getWindow().setAttributes(layoutParams);
            dialog.show();
            closeButton.setOnClickListener(v -> dismissChart(dialog, v));
        }
    }

    private void saveAndExit() {
        // The save runs on the shared executor and this thread waits for it. The write is
        // therefore queued after any pending load or save and has finished before the project
        // screen opens.
        final FutureTask<Boolean> probeSaver = new FutureTask<>(() -> saveProbe());
        this.executor.execute(probeSaver);
        try {
            probeSaver.get();
        } catch (InterruptedException | ExecutionException e) {
            // A failed save only shows a toast; the project screen still opens and this activity
            // still finishes.
            AppUtils.showErrorToast("Błąd podczas zapisywania badania");
            e.printStackTrace();
        }
        Intent showProjectActivity = new Intent(getApplicationContext(), ProjectActivity.class);
        showProjectActivity.putExtra(GeoDictionaries.projectNameKey, this.projectName);
        showProjectActivity.putExtra(GeoDictionaries.projectIdKey, this.projectId);
        showProjectActivity.putExtra(GeoDictionaries.surveyTypeKey, this.probeType);
        // uploadProjectKey is passed as true on every exit, whether or not saveProbe wrote
        // anything.
        showProjectActivity.putExtra(GeoDictionaries.uploadProjectKey, true);
        startActivity(showProjectActivity);
        // finish removes this activity, so it is not left beneath ProjectActivity.
        this.finish();
    }

    private DPX loadDpxProbe(Intent _fromIntent) {
        // Looks up the DPX by the projectId field and the name extra. loadProbe runs it on the
        // executor thread.
        return this.database.dpxDao().getDPX(projectId, _fromIntent.getStringExtra(GeoDictionaries.dpxNameKey));
    }

    private void addDpxLevel(View view) {
        if (readOnly)
            return;
        DPXLevel newLevel = new DPXLevel();
        // Each new row is 0.1 deeper per existing row, counted from 0, so with 5 rows the new one
        // gets level 0.5. The blow count starts at DEFAULT_INT, which the chart plots as 0.
        newLevel.level = dpxAdapter.getItemCount() * 0.1;
        newLevel.iloscUderzen = DPXLevel.DEFAULT_INT;
        dpxAdapter.addLevel(newLevel, dpxAdapter.getItemCount());
    }

    // Cpt methods
    private CPT loadCptProbe(Intent _fromIntent) {
        return database.cptDao().getCPT(projectId, _fromIntent.getStringExtra(GeoDictionaries.dpxNameKey));
    }

    private void addCptLevel(View _view) {
        if (readOnly)
            return;
        CPTLevel newLevel = new CPTLevel();
        // The first CPT row is at 0.0. Later rows step 0.2 from the first row's level, so with 3
        // rows and a first level of 1.0 the new row gets 3 * 0.2 + 1.0 = 1.6.
        newLevel.level = cptAdapter.getItemCount() == 0 ? 0.0 : cptAdapter.getItemCount()*0.2 + cptAdapter.getLevels().get(0).level;
        // qc and fs start as DOUBLE_DEFAULT, which both charts treat as no reading.
        newLevel.qc = CPTLevel.DOUBLE_DEFAULT;
        newLevel.fs = CPTLevel.DOUBLE_DEFAULT;
        cptAdapter.addLevel(newLevel, cptAdapter.getItemCount());
    }

    private VSS loadVssProbe(Intent _fromIntent) {
        return database.vssDao().getVSS(projectId, _fromIntent.getStringExtra(GeoDictionaries.dpxNameKey));
    }

    /**
     * Empty handler so that taps on the hidden add button do nothing for VSS.
     */
    private static void ignoreVssAdd(View _view) {

    }

    private LPD loadLpdProbe(Intent _fromIntent) {
        return database.lpdDao().getLPD(projectId, _fromIntent.getStringExtra(GeoDictionaries.dpxNameKey));
    }

    /**
     * Empty handler so that taps on the hidden add button do nothing for LPD.
     */
    private static void ignoreLpdAdd(View _view) {

    }

    /**
     * Close handler for the chart dialogs.
     */
    private static void dismissChart(AlertDialog _dat, View _view) {
        _dat.cancel();
    }

    public void refreshCptLevelsOnPost() {
        // View.post queues the refresh on the UI thread's message queue, so this may be called
        // from any thread. levelsRecycler must already be set by loadProbe.
        this.levelsRecycler.post(() -> refreshCptLevels());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch first goes to KeyboardHelper and then continues through normal dispatch,
        // whose result is returned.
        KeyboardHelper.hideKeyboardOnTouch(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    void populateCptCharts(AnyChartView _upperView, AnyChartView _lowerView, List<CPTLevel> cptLevelList) {
        // Each chart view is made the active AnyChart view before its chart is built, which is why
        // this call is repeated for the lower view.
        APIlib dynamicChart1 = APIlib.getInstance();
        dynamicChart1.setActiveAnyChartView(_upperView);
        Cartesian cartesian1 = AnyChart.verticalLine();
        cartesian1.animation(true).title("Qc");
        cartesian1.yAxis(0).title("Qc [Mpa]");
        cartesian1.xAxis(0).labels().format("{%Value}[m]");
        List<DataEntry> data1 = new ArrayList<>();
        for (CPTLevel tLevel : cptLevelList) {
            // Depths are negated so that deeper levels get lower x values. An unread qc is plotted
            // as 0 rather than skipped, which keeps one point per row.
            if (tLevel.qc == CPTLevel.DOUBLE_DEFAULT)
                data1.add(new ValueDataEntry(-AppUtils.roundTo(tLevel.level, 1), 0));
            else
                data1.add(new ValueDataEntry(-AppUtils.roundTo(tLevel.level, 1), tLevel.qc));
        }

        Set set1 = Set.instantiate();
        set1.data(data1);
        Spline series1 = cartesian1.spline(set1, "");
        series1.stroke("2 red");

        series1.markers().enabled(true).type(MarkerType.CIRCLE).size(2);

        _upperView.setChart(cartesian1);


        APIlib dynamicChart2 = APIlib.getInstance();
        dynamicChart2.setActiveAnyChartView(_lowerView);
        Cartesian cartesian2 = AnyChart.verticalLine();
        cartesian2.animation(true).title("Flt");
        cartesian2.yAxis(0).title("Flt [%]");
        cartesian2.xAxis(0).labels().format("{%Value}[m]");
        List<DataEntry> data2 = new ArrayList<>();
        for (CPTLevel tLevel : cptLevelList) {
            // The ratio fs / qc is computed only when both readings are present and qc is
            // non-zero, which avoids dividing by zero. For example, fs 0.1 and qc 5.0 give 0.02.
            // Other rows plot 0.
            if (tLevel.qc != CPTLevel.DOUBLE_DEFAULT && tLevel.qc != 0.0 && tLevel.fs != CPTLevel.DOUBLE_DEFAULT)
                data2.add(new ValueDataEntry(-AppUtils.roundTo(tLevel.level, 1), tLevel.fs / tLevel.qc));
            else
                data2.add(new ValueDataEntry(-AppUtils.roundTo(tLevel.level, 1), 0));
        }
        Set set2 = Set.instantiate();
        set2.data(data2);
        Spline series2 = cartesian2.spline(set2, "");
        series2.stroke("2 green");
        series2.markers().enabled(true).type(MarkerType.CIRCLE).size(2);

        _lowerView.setChart(cartesian2);
    }

    void populateDpxChart(AnyChartView _myChart, List<DPXLevel> levels) {
        // The DP chart is a single vertical chart that holds a step line over the set and a jump
        // line mapped from the same data.
        Cartesian cartesian = AnyChart.vertical();
        // The title drops every lowercase g from the type before upper-casing it.
        cartesian.animation(true).title("Sondowanie " + this.probeType.replace("g", "").toUpperCase());
        List<DataEntry> data = new ArrayList<>();
        for (DPXLevel tLevel : levels) {
            // Rows without a blow count plot as 0 blows at their negated depth.
            if (tLevel.iloscUderzen == DPXLevel.DEFAULT_INT) {
                data.add(new ValueDataEntry(-AppUtils.roundTo(tLevel.level, 1), 0));
                continue;
            }
            // Depth 0.0 is added without negation, so the first point is 0.0 rather than -0.0.
            if (tLevel.level == 0.0)
                data.add(new ValueDataEntry(AppUtils.roundTo(tLevel.level, 1), tLevel.iloscUderzen));
            else
                data.add(new ValueDataEntry(-AppUtils.roundTo(tLevel.level, 1), tLevel.iloscUderzen));
        }

        Set set = Set.instantiate();
        set.data(data);

        // Maps the x and value fields of each ValueDataEntry for the jump line series.
        Mapping seriesMapping = set.mapAs("{ x: 'x', value: 'value' }");

        cartesian.stepLine(set, "");
        JumpLine series = cartesian.jumpLine(seriesMapping);

        series.stroke("2 #60727B");
        series.markers().enabled(false);
        // The blow count axis starts at 0, so zero entries sit on the axis.
        cartesian.yScale().minimum(0);
        cartesian.labels(true);
        // The union tooltip shows the depth and the first series' value as the blow count for the
        // hovered point. The chart evaluates this string as a JavaScript function.
        cartesian.tooltip().displayMode(TooltipDisplayMode.UNION).positionMode(TooltipPositionMode.POINT).unionFormat("function() {\n" +
                "      return 'Głębokość: ' + this.x + ' [m]' +\n" +
                "        '\\n' + 'Ilość uderzeń: ' + this.points[0].value + ' [ud]';\n" +
                "    }");
        cartesian.xAxis(true);
        cartesian.yAxis(true);

        cartesian.yAxis(0).labels().format("{%Value}[ud]");
        cartesian.xAxis(0).labels().format("{%Value}[m]");

        _myChart.setChart(cartesian);
    }

    // Odziedziczone metody

    @Override
    public void onBackPressed() {
        // Back runs the default handling and then saveAndExit, which saves, opens ProjectActivity
        // and finishes.
        super.onBackPressed();
        this.saveAndExit();
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_probe);
        // Keeps the screen on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Binds the annotated views. It must follow setContentView and come before any use of
        // those fields.
        ButterKnife.bind(this);

        Intent callIntent = getIntent();
        // After recreation, the saved values are copied into the launching intent so that loading
        // below reads from one source. The copy happens only when all four values are present and
        // the id is set.
        if (savedInstanceState != null) {
            String dpxNameBundle = savedInstanceState.getString(GeoDictionaries.dpxNameKey, null);
            String surveyBundle = savedInstanceState.getString(GeoDictionaries.surveyTypeKey, null);
            String projectNameBundle = savedInstanceState.getString(GeoDictionaries.projectNameKey, null);
            Long projectIdBundle = savedInstanceState.getLong(GeoDictionaries.projectIdKey, GeoDictionaries.unsetId);
            boolean isExisting = savedInstanceState.getBoolean(GeoDictionaries.dpxExistsKey, false);
            if (projectIdBundle != GeoDictionaries.unsetId && dpxNameBundle != null && surveyBundle != null && projectNameBundle != null) {
                callIntent.putExtra(GeoDictionaries.dpxNameKey, dpxNameBundle);
                callIntent.putExtra(GeoDictionaries.surveyTypeKey, surveyBundle);
                callIntent.putExtra(GeoDictionaries.projectNameKey, projectNameBundle);
                callIntent.putExtra(GeoDictionaries.projectIdKey, projectIdBundle);
                callIntent.putExtra(GeoDictionaries.dpxExistsKey, isExisting);
            }
        }

        // projectId falls back to unsetId when the extra is missing.
        this.projectName = callIntent.getStringExtra(GeoDictionaries.projectNameKey);
        this.projectId = callIntent.getLongExtra(GeoDictionaries.projectIdKey, GeoDictionaries.unsetId);
        this.probeType = callIntent.getStringExtra(GeoDictionaries.surveyTypeKey);

        this.toolbar = findViewById(R.id.dpx_layers_toolbar);
        setSupportActionBar(this.toolbar);

        // The null checks keep existing services if onCreate runs again on the same instance. The
        // executor is single-threaded and shared by all instances, so database tasks, also those of
        // an instance recreated after rotation, run strictly in submission order.
        if (this.executor == null)
            this.executor = Executors.newSingleThreadExecutor();
        if (this.database == null)
            this.database = RoomDBInstance.getInstance();
        if (this.userSession == null)
            this.userSession = new UserSession(getApplicationContext());
        if (this.gpsHelper == null)
            this.gpsHelper = new GeoLocator();
        // loadProbe may call saveAndExit and finish the activity; then there is no probe to show.
        if (this.probe == null) {
            loadProbe(callIntent);
            if (this.probe == null)
                return;
            // Invoke initialization after loading probe
            this.updateInfoBar();
            /* Initializations */
            this._jumpToHome.setOnClickListener(v -> onJumpHomeClick(v));
            // Read-only probes show a back icon on the home button.
            if (readOnly)
                this._jumpToHome.setImageResource(R.drawable.back_icon);
            // The timer icon starts hidden and disabled for every type and is turned on only for
            // VSS.
            this._startTimer.setVisibility(View.INVISIBLE);
            this._startTimer.setClickable(false);
            this._startTimer.setEnabled(false);
            if (AppUtils.isVssType(this.probeType)) {
                this._startTimer.setVisibility(View.VISIBLE);
                this._startTimer.setClickable(true);
                this._startTimer.setEnabled(true);
                this._startTimer.setOnClickListener(v -> startTimer(v));
            }

            // The menu button opens the popup, which itself does nothing for read-only probes.
            this._probeMenuButton.setOnClickListener(v -> showProbeMenu(v));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores enough to reload the probe: project, probe name, type and an exists flag of true.
        // The flag is true because the probe is written to the database below before the next load
        // reads it.
        if (outState != null) {
            outState.putLong(GeoDictionaries.projectIdKey, this.projectId);
            outState.putString(GeoDictionaries.dpxNameKey, this.probe.name);
            outState.putString(GeoDictionaries.surveyTypeKey, this.probeType);
            outState.putString(GeoDictionaries.projectNameKey, this.projectName);
            outState.putBoolean(GeoDictionaries.dpxExistsKey, true); // value for storage
            Runnable saveRunnable = null;
            if (AppUtils.containsDp(this.probeType))
                saveRunnable = () -> saveDpx();
            else if (AppUtils.isCptType(this.probeType))
                saveRunnable = () -> saveCpt();
            else if (AppUtils.isVssType(this.probeType))
                saveRunnable = () -> saveVss();
            else if (AppUtils.isLpdType(this.probeType))
                saveRunnable = () -> saveLpd();
            // An unrecognised type clears the bundle, so onCreate finds no complete saved state
            // and uses the intent unchanged.
            if (saveRunnable == null) {
                outState.clear();
            } else {
                // The write is queued, not awaited. The shared single-thread executor runs it
                // before the load task of the recreated instance.
                this.executor.execute(saveRunnable);
            }
        }
        super.onSaveInstanceState(outState);
    }

    // Getters
    public ProjectElementBase getProbe() {
        // Null until loadProbe has set a probe.
        return this.probe;
    }
}
