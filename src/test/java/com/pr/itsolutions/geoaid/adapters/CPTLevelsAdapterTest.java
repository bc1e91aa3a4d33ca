/*
 * Exercises CPT level rows in the probe editor through ProbeActivityTest's helpers. It opens a new
 * "cptg" probe with a starting depth, fills a row's readings and soil, and changes the first level
 * to check that the next level is recomputed. It then removes the last row and checks what exiting
 * stores. The very tall screen qualifier keeps every row laid out, so looking up holders by
 * position finds them.
 */
package com.pr.itsolutions.geoaid.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.ProbeActivity;
import com.pr.itsolutions.geoaid.activity.ProbeActivityTest;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.CPT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.geo.dictionary.GeoDictionaries;

/** CPT rows in the probe editor: readings with decimals, soil, base depth, removing the last level. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class CPTLevelsAdapterTest extends TestEnv {
    @Before
    public void setUp() {
        logIn();
    }

    /**
     * Returns null if the row at that position is not laid out; the tall config on the class
     * avoids that.
     */
    private static CPTLevelsAdapter.CptLevelHolder holder(ProbeActivity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.sondowania_levels);
        return (CPTLevelsAdapter.CptLevelHolder) recycler.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void newCpt_readingsSoilBaseDepthAndRemovalAreStored() {
        ProbeActivity activity = ProbeActivityTest.open(ProbeActivityTest.probeIntent("cptg", "C1", false)
                .putExtra(GeoDictionaries.dpxDepthKey, 0.4));
        assertEquals(3, ProbeActivityTest.rows(activity));
        CPTLevelsAdapter.CptLevelHolder row = holder(activity, 1);
        row.wynikQc.setText("12.6");
        row.wynikiFs.setText("0.35");
        row.soilSpinnerBtn.performClick();
        // Popup item 2 is shown as GeoDictionaries.entryNames entry 2 and is expected to be stored
        // as AppUtils.codeAt(2).
        row.soilPopup.performItemClick(2);
        assertEquals(GeoDictionaries.entryNames.get(2), row.soilSpinnerBtn.getText().toString());

        // Focus goes to the first level before typing and then moves to another field, which
        // commits the edit. Row 1 then shows 1.20, 0.2 below the new 1.0, and keeps its qc
        // reading.
        holder(activity, 0).poziomSondowania.requestFocus();
        holder(activity, 0).poziomSondowania.setText("1.0");
        row.wynikQc.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.20", holder(activity, 1).poziomSondowania.getText().toString());
        assertEquals("12.6", holder(activity, 1).wynikQc.getText().toString());

        // The long press opens the row dialog, whose remove button deletes the last of the three
        // rows.
        ProbeActivityTest.longPress(holder(activity, 2).itemView);
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_layer_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ProbeActivityTest.rows(activity));

        ProbeActivityTest.exit(activity);
        CPT stored = RoomDBInstance.getInstance().cptDao().getCPT(ProbeActivityTest.PROJECT, "C1");
        assertEquals(2, stored.levels.size());
        // The values are stored as parsed numbers, so doubles are compared within 1e-9.
        assertEquals(1.2, stored.levels.get(1).level, 1e-9);
        assertEquals(12.6, stored.levels.get(1).qc, 1e-9);
        assertEquals(0.35, stored.levels.get(1).fs, 1e-9);
        assertEquals(AppUtils.codeAt(2), stored.levels.get(1).grunt);
    }
}
