/*
 * Drives ProbeActivity for each probe kind the intent's survey type selects, with rows in the
 * sondowania_levels RecyclerView. Stored probes are written to Room under project 7 through
 * store() and the type's DAO, then opened with dpxExistsKey set. New probes are opened with a
 * depth or VSS type extra instead. Tests type into row views, long-press rows, pick menu items
 * through the latest PopupMenu's listener and read the latest dialog for charts, lookup text and
 * the timer. They leave through exit(), after which new values are read back from the DAO. The
 * tall screen qualifier lets every row of the longer probes be laid out, which row() needs.
 */
package com.pr.itsolutions.geoaid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.anychart.AnyChartView;
import com.anychart.chart.common.dataentry.ValueDataEntry;
import com.anychart.core.cartesian.series.Spline;
import com.anychart.core.cartesian.series.StepLine;
import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.CPT;
import com.pr.itsolutions.geoaid.types.DPX;
import com.pr.itsolutions.geoaid.types.DPXLevel;
import com.pr.itsolutions.geoaid.types.LPD;
import com.pr.itsolutions.geoaid.types.ProjectElementBase;
import com.pr.itsolutions.geoaid.types.VSS;
import com.pr.itsolutions.geoaid.types.VSSLevel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import app.geo.dictionary.GeoDictionaries;

/** The probe editor as a user drives it: rows, save and exit, menu, charts, lookup, timer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class ProbeActivityTest extends TestEnv {
    /**
     * Every stored probe and every intent use this project id, so DAO lookups by project and name
     * meet the same rows.
     */
    public static final long PROJECT = 7;
    RoomDBInstance db;

    @Before
    public void setUp() {
        logIn();
        db = RoomDBInstance.getInstance();
    }

    /**
     * Sets only the project id and name; the DAO update that follows is called with the same pair.
     */
    static void store(ProjectElementBase probe, String name) {
        probe.project_id = PROJECT;
        probe.name = name;
    }

    /** The extras ProjectActivity sends for a new probe, or ProjectElementsAdapter for a stored one. */
    public static Intent probeIntent(String type, String name, boolean exists) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProbeActivity.class)
                .putExtra(GeoDictionaries.projectNameKey, "Budowa")
                .putExtra(GeoDictionaries.projectIdKey, PROJECT)
                .putExtra(GeoDictionaries.dpxNameKey, name)
                .putExtra(GeoDictionaries.surveyTypeKey, type);
        // dpxExistsKey is added only for stored probes; without it the screen starts a new probe.
        return exists ? intent.putExtra(GeoDictionaries.dpxExistsKey, true) : intent;
    }

    public static ProbeActivity open(Intent intent) {
        ProbeActivity activity = Robolectric.buildActivity(ProbeActivity.class, intent).setup().get();
        // Idling the main looper lets work the activity posts during setup finish before rows or
        // dialogs are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static View row(ProbeActivity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.sondowania_levels);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this only works for rows on screen.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    public static int rows(ProbeActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.sondowania_levels)).getAdapter().getItemCount();
    }

    /** A long press in the row's padding, where the row's own touch listener gets it. */
    public static void longPress(View row) {
        // Sends ACTION_DOWN at (1,1) with no ACTION_UP; two seconds of looper time is far beyond
        // the default 500 ms long-press timeout, so the long-press handling runs.
        row.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    public static void menu(ProbeActivity activity, int item) {
        activity._probeMenuButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the found item instead of clicking inside the
        // popup window.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void exit(ProbeActivity activity) {
        activity._jumpToHome.performClick();
        // Leaving must start ProjectActivity with uploadProjectKey true and finish this screen;
        // callers read the DAO afterwards, so the values must be stored by then.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(GeoDictionaries.uploadProjectKey, false));
        assertTrue(activity.isFinishing());
    }

    static String lookupText(ProbeActivity activity) {
        menu(activity, R.id.lookup_menu);
        // The text comes from the latest dialog, so it has to be read right after the lookup menu
        // item opens it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.notes_lookup_view)).getText().toString();
    }

    @Test
    public void newDpProbe_blowCountsTypedAddedRemovedAndStoredOnExit() {
        // A new DPL probe with depth 0.3 is expected to open with four rows.
        ProbeActivity activity = open(probeIntent("dpl", "S1", false).putExtra(GeoDictionaries.dpxDepthKey, 0.3));
        assertEquals("DPL:", activity.probeHeaderTV.getText().toString());
        assertEquals(4, rows(activity));
        ((EditText) row(activity, 1).findViewById(R.id.wyniki_sondowania)).setText("5");
        // a count too long for an int is not taken
        ((EditText) row(activity, 2).findViewById(R.id.wyniki_sondowania)).setText("12345678901");

        activity.addButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, rows(activity));
        // The added fifth row shows 0.40, one 0.1 step past the 0.3 of the opening depth.
        assertEquals("0.40", ((TextView) row(activity, 4).findViewById(R.id.poziom_sondowania)).getText().toString());
        // Long-pressing the new row opens its dialog, and the remove button there takes the row
        // back out.
        longPress(row(activity, 4));
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_layer_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, rows(activity));

        exit(activity);
        DPX stored = db.dpxDao().getDPX(PROJECT, "S1");
        assertEquals(4, stored.levels.size());
        assertEquals(5, stored.levels.get(1).iloscUderzen);
        // Row 2 still holds DEFAULT_INT because the eleven-digit text was not taken.
        assertEquals(DPXLevel.DEFAULT_INT, stored.levels.get(2).iloscUderzen);
        // user_id is filled from the logged-in session when the probe is stored.
        assertEquals(TestEnv.USER_ID, stored.user_id);
    }

    @Test
    public void storedDpProbe_reopensWithItsRowsAndChartHoldsTheBlowCounts() {
        DPX dpx = DPX.createDpx();
        // Rows are built for depth 0.2, and row 1 gets 7 blows before the probe is written with
        // updateDPX.
        dpx.fillInitialDpxLevels(0.2);
        dpx.levels.get(1).iloscUderzen = 7;
        store(dpx, "S2");
        db.dpxDao().updateDPX(dpx, PROJECT, "S2");
        ProbeActivity activity = open(probeIntent("dph", "S2", true));
        assertEquals("7", ((EditText) row(activity, 1).findViewById(R.id.wyniki_sondowania)).getText().toString());
        // A row never given a count shows an empty field, not its default number.
        assertEquals("", ((EditText) row(activity, 2).findViewById(R.id.wyniki_sondowania)).getText().toString());

        menu(activity, R.id.chart_menu);
        AnyChartView chart = ShadowDialog.getLatestDialog().findViewById(R.id.any_chart_view);
        // Point 1 of the step line's first series belongs to row 1: x is -0.1, its depth as a
        // negative number, and the value is its 7 blows.
        ValueDataEntry point = (ValueDataEntry) ((StepLine) chart.chart.series.get(0)).data.data.get(1);
        assertEquals(-0.1, point.x.doubleValue(), 1e-9);
        assertEquals(7, point.value.intValue());
        assertFalse(chart.chart.tooltip.unionFormat.contains("$"));
    }

    @Test
    public void cptChart_plotsQcAndFsOverQc() {
        CPT cpt = CPT.createCPT();
        cpt.fillInitialCPTLevels(0.2);
        // Row 1 gets qc 5.0 and fs 0.1, so the first chart shows 5.0 and the second shows fs / qc
        // = 0.1 / 5.0 = 0.02.
        cpt.levels.get(1).qc = 5.0;
        cpt.levels.get(1).fs = 0.1;
        store(cpt, "C1");
        db.cptDao().updateCPT(cpt, PROJECT, "C1");
        ProbeActivity activity = open(probeIntent("cpt", "C1", true));
        menu(activity, R.id.chart_menu);
        Dialog dialog = ShadowDialog.getLatestDialog();
        AnyChartView qc = dialog.findViewById(R.id.any_chart_view1);
        AnyChartView flt = dialog.findViewById(R.id.any_chart_view2);
        assertEquals(5.0, value(qc, 1), 1e-9);
        // Row 0 has no qc set and is expected to plot as 0.
        assertEquals(0.0, value(qc, 0), 1e-9);
        assertEquals(0.02, value(flt, 1), 1e-9);
    }

    static double value(AnyChartView view, int index) {
        // Reads the value of the point at the given index in the first Spline series of the view's
        // chart.
        return ((ValueDataEntry) ((Spline) view.chart.series.get(0)).data.data.get(index)).value.doubleValue();
    }

    @Test
    public void newVss_rowsFollowItsTypeAndLookupNeedsTheReadings() {
        ProbeActivity activity = open(probeIntent("vss", "V1", false).putExtra(GeoDictionaries.vssTypeKey, 25));
        // A new type-25 VSS gets one row per entry of vss25Mpa, and row 2 shows the pressure
        // 0.050.
        assertEquals(GeoDictionaries.vss25Mpa.length, rows(activity));
        assertEquals("0.050", ((TextView) row(activity, 2).findViewById(R.id.vss_pressure)).getText().toString());
        // Before any readings are typed, the lookup reports the test as incomplete.
        assertTrue(lookupText(activity).contains("Badanie niekompletne"));

        ((EditText) row(activity, 2).findViewById(R.id.vss_time)).setText("3");
        ((EditText) row(activity, 2).findViewById(R.id.vss_deformation)).setText("0.2");
        exit(activity);
        VSS stored = db.vssDao().getVSS(PROJECT, "V1");
        // vssType comes from the intent's vssTypeKey extra of 25.
        assertEquals(25, stored.vssType);
        assertEquals(0.2, stored.levels.get(2).deformation, 1e-9);
        assertEquals(3.0, stored.levels.get(2).time, 1e-9);
    }

    @Test
    public void storedVss_lookupShowsModuliFromTheReadings() {
        VSS vss = VSS.createVSS();
        vss.vssType = 25;
        for (String pressure : GeoDictionaries.vss25Mpa)
            vss.levels.add(new VSSLevel(pressure));
        // Deformations at rows 2, 6, 17 and 21 are the readings the lookup turns into E1 45.000
        // and E2 90.000; Io = E2 / E1 = 90 / 45 = 2.000.
        vss.levels.get(2).deformation = 0.2;
        vss.levels.get(6).deformation = 0.7;
        vss.levels.get(17).deformation = 0.3;
        vss.levels.get(21).deformation = 0.55;
        vss.komentarz = "Płyta 300 mm";
        store(vss, "V2");
        db.vssDao().updateVSS(vss, PROJECT, "V2");
        // Opened as vssg, the stored probe's lookup also repeats its comment.
        String text = lookupText(open(probeIntent("vssg", "V2", true)));
        assertTrue(text, text.contains("E1 = 45.000") && text.contains("E2 = 90.000") && text.contains("Io = 2.000"));
        assertTrue(text.contains("Płyta 300 mm"));
    }

    @Test
    public void newLpd_oneRowWhoseValuesAreStored() {
        ProbeActivity activity = open(probeIntent("lpd", "L1", false));
        // An LPD probe has a single row, and its add button is hidden.
        assertEquals(1, rows(activity));
        assertEquals(View.GONE, activity.addButton.getVisibility());
        ((EditText) row(activity, 0).findViewById(R.id.lpd_evd)).setText("48.5");
        ((EditText) row(activity, 0).findViewById(R.id.lpd_is)).setText("0.97");
        exit(activity);
        LPD stored = db.lpdDao().getLPD(PROJECT, "L1");
        assertEquals(48.5, stored.levels.get(0).evd, 1e-9);
        assertEquals(0.97, stored.levels.get(0).is, 1e-9);
    }

    @Test
    public void timer_onlyForVss_runsFromZero() {
        // A DPL probe keeps the timer button invisible.
        assertEquals(View.INVISIBLE, open(probeIntent("dpl", "S3", false))._startTimer.getVisibility());
        ProbeActivity activity = open(probeIntent("vss", "V3", false).putExtra(GeoDictionaries.vssTypeKey, 35));
        // The timer runs in a dialog, and its Chronometer is found by type in the dialog's view
        // tree.
        activity._startTimer.performClick();
        Chronometer chronometer = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Chronometer.class);
        // Robolectric does not tell views in a dialog that their window is visible; a device does.
        chronometer.dispatchWindowVisibilityChanged(View.VISIBLE);
        // 65 seconds of looper time must read 01:05, which shows the count started from zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertEquals("01:05", chronometer.getText().toString());
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void anotherUsersProbe_opensReadOnly() {
        DPX dpx = DPX.createDpx();
        dpx.fillInitialDpxLevels(0.1);
        // Owner id 2 makes this another user's probe, so the screen must open it read-only.
        dpx.global_user_id = 2;
        store(dpx, "S4");
        db.dpxDao().updateDPX(dpx, PROJECT, "S4");
        ProbeActivity activity = open(probeIntent("dplg", "S4", true));
        assertFalse(row(activity, 1).findViewById(R.id.wyniki_sondowania).isEnabled());
        // Add is clicked, but the count stays at the 2 rows built from depth 0.1, and the menu
        // button opens no popup.
        activity.addButton.performClick();
        assertEquals(2, rows(activity));
        activity._probeMenuButton.performClick();
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void missingStoredProbe_returnsToTheProject() {
        // No probe named brak is stored under project 7, so the screen finishes and goes back to
        // ProjectActivity.
        ProbeActivity activity = open(probeIntent("cpt", "brak", true));
        assertTrue(activity.isFinishing());
        assertEquals(ProjectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
