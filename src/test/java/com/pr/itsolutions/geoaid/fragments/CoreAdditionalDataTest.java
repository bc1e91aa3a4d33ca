/*
 * Drives CoreActivity under Robolectric. It reopens a stored core and moves the pager to the
 * description page. It fills the operator and notes fields, sets a date through the picker's own
 * callback, and fills the longitude from a simulated GPS fix. It then checks that pausing the
 * activity alone has written all of these to the Room database. Live threads are snapshotted
 * before the pause, so that once the activity is stopped and destroyed, any executor thread
 * started since can be found and must have ended.
 */
package com.pr.itsolutions.geoaid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivity;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivityTest;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;
import java.util.function.BooleanSupplier;

import app.geo.dictionary.DateFormats;

/** The core's description page: header fields, date picker and GPS fill. */
@RunWith(RobolectricTestRunner.class)
public class CoreAdditionalDataTest extends TestEnv {

    @Test
    public void headerFieldsDateAndGpsAreStoredWhenThePageIsLeftAndItsWorkerEndsWithTheScreen() throws Exception {
        logIn();
        // The project and its core "R-1" are stored before the activity is built, so the screen
        // opens an existing core through the reopen intent.
        long projectId = CoreActivityTest.project();
        CoreActivityTest.storedCore(projectId, 0.0);
        // GPS is switched on before setup so the activity starts with location available for the
        // position button.
        gpsOn();
        ActivityController<CoreActivity> controller = Robolectric.buildActivity(CoreActivity.class,
                CoreActivityTest.reopenIntent(projectId)).setup();
        CoreActivity activity = controller.get();
        ((LockableViewPager) activity.findViewById(R.id.quabebex_activity_pager)).setCurrentItem(2);
        // Idling the main looper lets the pager attach and lay out the page at index 2 before its
        // views are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) activity.findViewById(R.id.dane_odwiertu_wejsciowa_tw_operator)).setText("Piotr");
        ((EditText) activity.findViewById(R.id.dane_odwiertu_wejsciowa_edit_notatki)).setText("teren podmokły");
        activity.findViewById(R.id.dane_odwiertu_wejsciowa_data_odwiertu).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The listener is called directly instead of through the picker's UI. Its month argument
        // is zero-based, so 2 means March, which is why the label reads "2024-3-5" with no
        // padding.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 2024, 2, 5);
        TextView date = activity.findViewById(R.id.dane_odwiertu_wejsciowa_data_odwiertu);
        assertEquals("2024-3-5", date.getText().toString());

        activity.findViewById(R.id.actualPositionButton).performClick();
        // The fix arrives after the button press, so the button's request is the one that fills
        // the coordinate fields; only non-emptiness is checked because the shown format is not
        // fixed.
        gpsFix(52.2297, 21.0122, 100);
        EditText longitude = activity.findViewById(R.id.dane_odwiertu_wejsciowa_dlugosc_geo);
        assertFalse(longitude.getText().toString().isEmpty());

        // Threads are captured before pause so that threads started from the pause onwards can be
        // told apart from ones already running.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Pausing alone must store the page. The database is read right after with no wait, so the
        // write has to be finished by the time pause returns.
        controller.pause();
        Core stored = RoomDBInstance.getInstance().coreDao().getCore(projectId, "R-1");
        assertEquals("Piotr", stored.operator);
        assertEquals("teren podmokły", stored.komentarz);
        // The stored Date, formatted with DateFormats.dateFormat, is zero-padded as "2024-03-05",
        // unlike the picker's label; both describe 5 March 2024.
        assertEquals("2024-03-05", DateFormats.dateFormat.get().format(stored.data));
        // The stored longitude must match the text shown in the field, within 0.001.
        assertEquals(Double.parseDouble(longitude.getText().toString()), stored.dlugosc_geo, 0.001);

        controller.stop().destroy();
        // Executors' default thread factory names its threads "pool-N-thread-M". Only such threads
        // absent from the snapshot count as workers started by this screen.
        BooleanSupplier noNewWorker = () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("pool-") && !before.contains(thread));
        waitFor(noNewWorker);
        // The condition is checked again here, so the test fails if the wait gave up while a new
        // worker was still alive.
        assertTrue(noNewWorker.getAsBoolean());
    }
}
