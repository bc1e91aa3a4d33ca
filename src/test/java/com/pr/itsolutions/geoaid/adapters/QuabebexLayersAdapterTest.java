/*
 * Tests the PN and ISO layer adapters of the borehole editor, storing and opening boreholes with
 * QuabebexActivityTest's helpers. The touch helpers build raw MotionEvents and advance the main
 * looper clock, so gesture handling sees a single tap or a long press. rowsFollowTheirLayers is
 * shared by both norms: it inserts a dry layer above a watered one and checks that each row's
 * water dialog and icon come from the layer now at that position. The list's last item is a depth
 * footer whose dialog refuses a depth above the last layer's top or over 150.
 */
package com.pr.itsolutions.geoaid.adapters;

import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.intent;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.open;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.project;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.ISOQuabebexLayer;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.QuabebexLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The layer list's rows and its depth footer, for PN and ISO boreholes. */
@RunWith(RobolectricTestRunner.class)
public class QuabebexLayersAdapterTest extends TestEnv {
    RoomDBInstance db;

    @Before
    public void setUp() {
        logIn();
        db = RoomDBInstance.getInstance();
    }

    static void touch(View row, int action, long down) {
        // Down and up share the same down time. The event is placed at (10, 10) inside the row
        // with no meta state.
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    /** A single tap, confirmed once the double-tap time has passed. */
    public static void tap(View row) {
        long down = SystemClock.uptimeMillis();
        touch(row, MotionEvent.ACTION_DOWN, down);
        touch(row, MotionEvent.ACTION_UP, down);
        // Advancing 500 ms lets the pending single tap be confirmed, since no second tap can
        // follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    public static void longPress(View row) {
        long down = SystemClock.uptimeMillis();
        touch(row, MotionEvent.ACTION_DOWN, down);
        // The finger is held for 1000 ms of looper time before it is lifted, so the long-press
        // callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(row, MotionEvent.ACTION_UP, down);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Enters a depth in the footer's dialog; the text the footer shows afterwards. */
    static String enterDepth(QuabebexActivity activity, String depth) {
        RecyclerView list = activity.findViewById(R.id.layers_list);
        // The footer is always the last adapter position.
        View footer = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
        footer.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.glebokosc_text)).setText(depth);
        dialog.findViewById(R.id.add_glebokosc).performClick();
        // Returns the footer text whether or not the depth was accepted; a refused depth leaves
        // the old text in place.
        return ((TextView) footer.findViewById(R.id.glebokoscOdwiertu)).getText().toString();
    }

    /**
     * Of three rows, row 1 watered (settled 3.5): adds a dry layer above it, so the moved row's
     * water dialog must be its own; once that row is removed, no dry row shows the filled icon.
     */
    public static void rowsFollowTheirLayers(RecyclerView list, Runnable addAboveRow1) {
        addAboveRow1.run();
        shadowOf(Looper.getMainLooper()).idle();
        // With a layer added at top 1.0, the watered layer (top 3) moves from position 1 to 2.
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        row.findViewById(R.id.additionalInfoButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog must show this layer's 3.5, not values left in a holder that is rebinding.
        assertEquals("3.5", ((EditText) dialog.findViewById(R.id.edit_ustalone)).getText().toString());
        dialog.findViewById(R.id.water_save_btn).performClick();
        assertFalse(dialog.isShowing());
        // Removing the watered row leaves tops 0, 1 and 4, none with water. Every icon must be the
        // empty drawable, which catches a recycled holder that kept the filled one.
        longPress(row);
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_layer_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 3; i++) {
            ImageButton icon = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.additionalInfoButton);
            assertEquals(R.drawable.moisture_water_color_empty, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void pnRowsFollowTheirLayersWhenOneIsAddedAboveOrRemoved() {
        long projectId = project(false);
        Quabebex stored = stored(projectId, "O-1", false, 0, 3, 4);
        stored.layers.get(1).zwierciadloUstalone = 3.5;
        db.quabebexDao().updateQuabebex(stored, projectId, "O-1");
        RecyclerView list = open(intent(projectId, "O-1", true)).findViewById(R.id.layers_list);
        QuabebexLayer added = new QuabebexLayer();
        // Top 1.0 lies between tops 0 and 3, so the new layer lands above the watered row.
        added.strop = 1.0;
        added.grunt = "T";
        rowsFollowTheirLayers(list, () -> ((QuabebexLayersAdapter) list.getAdapter()).addLayer(added));
    }

    @Test
    public void isoRowsFollowTheirLayersWhenOneIsAddedAboveOrRemoved() {
        long projectId = project(true);
        Quabebex stored = stored(projectId, "O-2", true, 0, 3, 4);
        stored.isoLayers.get(1).zwierciadloUstalone = 3.5;
        db.quabebexDao().updateQuabebex(stored, projectId, "O-2");
        RecyclerView list = open(intent(projectId, "O-2", true)).findViewById(R.id.layers_list);
        ISOQuabebexLayer added = new ISOQuabebexLayer();
        added.strop = 1.0;
        added.frakcja_g = "T";
        rowsFollowTheirLayers(list, () -> ((QuabebexISOLayersAdapter) list.getAdapter()).addLayer(added));
    }

    @Test
    public void theFooterStoresAValidDepthAndRefusesOneAboveTheLastLayerOrOver150() throws Exception {
        long projectId = project(false);
        stored(projectId, "O-1", false, 0, 3);
        QuabebexActivity activity = open(intent(projectId, "O-1", true));
        // 2.5 lies above the last top 3, so it is refused and the footer keeps 5.0.
        assertEquals("Głębokość odwiertu: 5.0", enterDepth(activity, "2.5"));
        assertEquals("Podana głębokość jest powyżej stropu ostatniej warstwy", shownMessage(activity));
        // 151 exceeds the 150 m cap, so it is refused with its own message.
        enterDepth(activity, "151");
        assertEquals("Maksymalna głębokość odwiertu to 150.0m", shownMessage(activity));

        assertEquals("Głębokość odwiertu: 7.5", enterDepth(activity, "7.5"));
        // The accepted depth is saved in the background, so the test polls until the stored row
        // shows 7.5.
        waitFor(() -> db.quabebexDao().getQuabebex(projectId, "O-1").glebokoscProfilu == 7.5);
        assertEquals(7.5, db.quabebexDao().getQuabebex(projectId, "O-1").glebokoscProfilu, 0);
    }

    @Test
    public void anIsoBoreholesDepthIsCheckedAgainstItsIsoLayers() throws Exception {
        long projectId = project(true);
        stored(projectId, "O-2", true, 0, 3);
        QuabebexActivity activity = open(intent(projectId, "O-2", true));
        // The ISO check uses isoLayers: 2.5 lies above top 3, so the depth stays 5.0.
        enterDepth(activity, "2.5");
        assertEquals("Podana głębokość jest powyżej stropu ostatniej warstwy", shownMessage(activity));
        assertEquals(5.0, activity.getQuabebex().glebokoscProfilu, 0);
    }
}
