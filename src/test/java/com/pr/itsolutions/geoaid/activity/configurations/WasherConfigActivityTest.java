/*
 * Checks the washer names screen. Thirty names stored through UserSession are shown in order, one
 * is edited and a blank row is added. Saving must then store every non-empty name in order,
 * including rows not laid out, and close the screen.
 */
package com.pr.itsolutions.geoaid.activity.configurations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.helper.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WasherConfigActivityTest {

    @Test
    public void showsStoredNamesAddsARowAndSavesEveryNonEmptyName() {
        UserSession session = new UserSession(RuntimeEnvironment.getApplication());
        Set<String> stored = new LinkedHashSet<>();
        // Thirty names, so the list has more items than laid-out rows; LinkedHashSet keeps their
        // insertion order for the final comparison.
        for (int i = 1; i <= 30; i++) {
            stored.add("Dodatek " + i);
        }
        session.saveWashers(stored);
        WasherConfigActivity activity = Robolectric.buildActivity(WasherConfigActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.washerChoosingRecycle);
        EditText first = (EditText) list.getChildAt(0);
        assertEquals("Dodatek 1", first.getText().toString());

        first.setText("Bentonit");
        activity.findViewById(R.id.addButton).performClick();
        assertEquals(31, list.getAdapter().getItemCount());
        // Fewer children than items means some rows are not laid out, so the saved list below
        // shows that names from those rows are still stored.
        assertTrue(list.getChildCount() < 30);
        activity.findViewById(R.id.saveSoilConfig).performClick();

        List<String> expected = new ArrayList<>(stored);
        // The edited name replaces the first stored one, and the blank added row is not saved,
        // which leaves thirty names.
        expected.set(0, "Bentonit");
        assertEquals(expected, new ArrayList<>(session.getWashers()));
        assertTrue(activity.isFinishing());
    }
}
