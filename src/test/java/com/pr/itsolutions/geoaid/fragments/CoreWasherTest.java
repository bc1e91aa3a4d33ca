/*
 * Drives the drilling fluid page of CoreActivity. It stores two additive names for the user,
 * reopens a stored core and shows page 0. It types a water amount, adds one additive row and picks
 * "Polimer" with 2 litres, then checks the composition label computed from these values. It also
 * checks that the additive icon starts WasherConfigActivity, and that pressing back stores the
 * amount and the additive with core "R-1".
 */
package com.pr.itsolutions.geoaid.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.configurations.WasherConfigActivity;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivity;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivityTest;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashSet;

/** The drilling fluid page: water amount and additives picked from the user's list. */
@RunWith(RobolectricTestRunner.class)
public class CoreWasherTest extends TestEnv {

    @Test
    public void theAmountAndPickedAdditivesGiveTheCompositionAndAreStoredWithTheCore() throws Exception {
        // A LinkedHashSet keeps the saved order Bentonit, Polimer, so the spinner positions used
        // below stay fixed.
        logIn().saveWashers(new LinkedHashSet<>(Arrays.asList("Bentonit", "Polimer")));
        long projectId = CoreActivityTest.project();
        CoreActivityTest.storedCore(projectId, 0.0);
        CoreActivity activity = CoreActivityTest.reopen(projectId);
        ((LockableViewPager) activity.findViewById(R.id.quabebex_activity_pager)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView composition = activity.findViewById(R.id.pluczka_dane_tv);
        // With no additives the composition label shows the placeholder "BRAK".
        assertEquals("BRAK", composition.getText().toString());

        EditText water = activity.findViewById(R.id.pluczka_ilosc_et);
        water.setText("8");
        // Losing focus is what commits the typed amount, so the listener is called directly after
        // setText.
        water.getOnFocusChangeListener().onFocusChange(water, false);
        activity.findViewById(R.id.add_addition_button).performClick();
        // Idling lets the adapter bind the new row before its view holder at position 0 is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView additions = activity.findViewById(R.id.washeradditions);
        RecyclerView.ViewHolder row = additions.findViewHolderForAdapterPosition(0);
        ((Spinner) row.itemView.findViewById(R.id.washer_name_spinner)).setSelection(2);
        // Position 2 selects "Polimer", so the spinner holds one entry ahead of the two saved
        // names.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) row.itemView.findViewById(R.id.washer_liters_et)).setText("2");
        // The share is additive litres over the whole fluid. With 2 litres of additive and 8 of
        // water, 2 / (8 + 2) = 20.00%.
        assertEquals("Polimer:20.00%", composition.getText().toString());

        activity.findViewById(R.id.pluczka_domieszka_img).performClick();
        // Only the next started intent is inspected; Robolectric does not actually launch the
        // configuration screen.
        assertEquals(WasherConfigActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Back leaves the screen and triggers the save. The database is then polled until the
        // single additive is present, because the write is not finished when onBackPressed
        // returns.
        activity.onBackPressed();
        RoomDBInstance db = RoomDBInstance.getInstance();
        waitFor(() -> db.coreDao().getCore(projectId, "R-1").washerAdditions.size() == 1);
        Core stored = db.coreDao().getCore(projectId, "R-1");
        // Exact equality with zero tolerance: 8 and 2 must be stored exactly as typed.
        assertEquals(8.0, stored.iloscPluczki, 0);
        assertEquals("Polimer", stored.washerAdditions.get(0).name);
        assertEquals(2.0, stored.washerAdditions.get(0).liters, 0);
    }
}
