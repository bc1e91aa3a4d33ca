package com.pr.itsolutions.geoaid.adapters;

import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.intent;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.open;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.project;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.stored;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;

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
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    /** A single tap, confirmed once the double-tap time has passed. */
    public static void tap(View row) {
        long down = SystemClock.uptimeMillis();
        touch(row, MotionEvent.ACTION_DOWN, down);
        touch(row, MotionEvent.ACTION_UP, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    public static void longPress(View row) {
        long down = SystemClock.uptimeMillis();
        touch(row, MotionEvent.ACTION_DOWN, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(row, MotionEvent.ACTION_UP, down);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Enters a depth in the footer's dialog; the text the footer shows afterwards. */
    static String enterDepth(QuabebexActivity activity, String depth) {
        RecyclerView list = activity.findViewById(R.id.layers_list);
        View footer = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
        footer.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.glebokosc_text)).setText(depth);
        dialog.findViewById(R.id.add_glebokosc).performClick();
        return ((TextView) footer.findViewById(R.id.glebokoscOdwiertu)).getText().toString();
    }

    @Test
    public void theFooterStoresAValidDepthAndRefusesOneAboveTheLastLayerOrOver150() throws Exception {
        long projectId = project(false);
        stored(projectId, "O-1", false, 0, 3);
        QuabebexActivity activity = open(intent(projectId, "O-1", true));
        assertEquals("Głębokość odwiertu: 5.0", enterDepth(activity, "2.5"));
        assertEquals("Podana głębokość jest powyżej stropu ostatniej warstwy", shownMessage(activity));
        enterDepth(activity, "151");
        assertEquals("Maksymalna głębokość odwiertu to 150.0m", shownMessage(activity));

        assertEquals("Głębokość odwiertu: 7.5", enterDepth(activity, "7.5"));
        waitFor(() -> db.quabebexDao().getQuabebex(projectId, "O-1").glebokoscProfilu == 7.5);
        assertEquals(7.5, db.quabebexDao().getQuabebex(projectId, "O-1").glebokoscProfilu, 0);
    }

    @Test
    public void anIsoBoreholesDepthIsCheckedAgainstItsIsoLayers() throws Exception {
        long projectId = project(true);
        stored(projectId, "O-2", true, 0, 3);
        QuabebexActivity activity = open(intent(projectId, "O-2", true));
        enterDepth(activity, "2.5");
        assertEquals("Podana głębokość jest powyżej stropu ostatniej warstwy", shownMessage(activity));
        assertEquals(5.0, activity.getQuabebex().glebokoscProfilu, 0);
    }
}
