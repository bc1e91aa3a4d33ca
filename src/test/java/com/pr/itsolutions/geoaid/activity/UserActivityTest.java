/*
 * Checks the user options screen end to end. Values written through UserSession before launch must
 * appear in its fields. Edits saved with the save button must read back from the same session
 * object. Three buttons must start the washer list, the soil list and the main screen. The class
 * does not extend TestEnv and logs no one in.
 */
package com.pr.itsolutions.geoaid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CompoundButton;
import android.widget.EditText;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.configurations.SoilConfigActivity;
import com.pr.itsolutions.geoaid.activity.configurations.WasherConfigActivity;
import com.pr.itsolutions.geoaid.helper.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    @Test
    public void showsAndSavesOptionsAndOpensTheLists() {
        UserSession session = new UserSession(RuntimeEnvironment.getApplication());
        session.setOperator("Jan Kowalski");
        session.setIsoEnabled(true);
        // Built after the session writes, so the screen starts from those stored values.
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        EditText operator = activity.findViewById(R.id.operator);
        assertEquals("Jan Kowalski", operator.getText().toString());
        assertTrue(((CompoundButton) activity.findViewById(R.id.isoEnabled)).isChecked());

        operator.setText("Anna Nowak");
        ((EditText) activity.findViewById(R.id.supervisor)).setText("Piotr Wiśniewski");
        ((EditText) activity.findViewById(R.id.drillingType)).setText("mechaniczne rdzeniowe");
        ((EditText) activity.findViewById(R.id.rigType)).setText("WH-15");
        ((CompoundButton) activity.findViewById(R.id.isoEnabled)).setChecked(false);
        // All six display options are switched on, so one combined assertion after saving shows
        // each was stored.
        for (int id : new int[]{R.id.detailedMode, R.id.pnMode, R.id.defaultLabels, R.id.compactLabels, R.id.shortForm, R.id.shortNames}) {
            ((CompoundButton) activity.findViewById(id)).setChecked(true);
        }
        activity.findViewById(R.id.saveUserOptions).performClick();
        assertEquals("Anna Nowak", session.getOperator());
        assertEquals("Piotr Wiśniewski", session.getSupervisor());
        assertEquals("mechaniczne rdzeniowe", session.getDrillingType());
        assertEquals("WH-15", session.getRigType());
        // The ISO option was stored as on and then turned off on screen, so false here shows the
        // save overwrote it.
        assertFalse(session.isIsoEnabled());
        assertTrue(session.isDetailedMode() && session.isPnMode() && session.useDefaultLabels()
                && session.useCompactLabels() && session.isShortForm() && session.useShortNames());

        // Each getNextStartedActivity call removes the intent it returns, so each check sees only
        // the click just made.
        activity.findViewById(R.id.washerConfig).performClick();
        assertEquals(WasherConfigActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.soilConfig).performClick();
        assertEquals(SoilConfigActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.jumpBack).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
