/*
 * Tests the probe data dialog opened from the probe menu. A DPL probe gets the plain ProbeInfo
 * dialog, and a CPT probe gets CPTProbeInfo, which adds an operator field. Values typed in the
 * dialog are saved by its save button in the background and shown again when it reopens. An
 * unparsable coordinate is stored as 0.0 and shown as empty text. The GPS case turns GPS on
 * through TestEnv and delivers a fix, then checks that the filled coordinates are the ones stored.
 */
package com.pr.itsolutions.geoaid.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.ProbeActivity;
import com.pr.itsolutions.geoaid.activity.ProbeActivityTest;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.CPT;
import com.pr.itsolutions.geoaid.types.DPX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The probe data dialog of the probe menu: coordinates (typed or from GPS), notes, CPT operator. */
@RunWith(RobolectricTestRunner.class)
public class ProbeInfoTest extends TestEnv {
    @Before
    public void setUp() {
        logIn();
    }

    /**
     * Sets an EditText of the dialog by view id, as typing would.
     */
    private static void type(ProbeInfo dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void probeInfo_typedCoordinatesAndNotesAreStored() throws Exception {
        ProbeActivity activity = ProbeActivityTest.open(ProbeActivityTest.probeIntent("dpl", "S1", false));
        ProbeActivityTest.menu(activity, R.id.notes_menu);
        ProbeInfo dialog = (ProbeInfo) ShadowDialog.getLatestDialog();
        // A DPL probe gets the base dialog, not the CPT subclass.
        assertFalse(dialog instanceof CPTProbeInfo);
        type(dialog, R.id.probe_info_rzedna, "112.5");
        type(dialog, R.id.probe_info_szerokosc, "5500123.4");
        // A non-numeric value is not rejected; it ends up stored as 0.0.
        type(dialog, R.id.probe_info_dlugosc, "abc");
        type(dialog, R.id.probe_info_notes, "Nasyp do 0,4 m");
        dialog.findViewById(R.id.probe_info_save).performClick();
        // The probe is new and the save runs off the main thread, so the test waits until the row
        // exists.
        waitFor(() -> RoomDBInstance.getInstance().dpxDao().getDPX(ProbeActivityTest.PROJECT, "S1") != null);
        DPX stored = RoomDBInstance.getInstance().dpxDao().getDPX(ProbeActivityTest.PROJECT, "S1");
        assertEquals(112.5, stored.rzedna_geo, 1e-9);
        assertEquals(5500123.4, stored.szerokosc_geo, 1e-9);
        assertEquals(0.0, stored.dlugosc_geo, 1e-9);
        assertEquals("Nasyp do 0,4 m", stored.komentarz);
        // A successful save also closes the dialog.
        assertFalse(dialog.isShowing());

        ProbeActivityTest.menu(activity, R.id.notes_menu);
        ProbeInfo again = (ProbeInfo) ShadowDialog.getLatestDialog();
        assertEquals("112.5", ((EditText) again.findViewById(R.id.probe_info_rzedna)).getText().toString());
        // The stored 112.5 is shown back, while the 0.0 of the unparsable field comes back as an
        // empty field.
        assertEquals("", ((EditText) again.findViewById(R.id.probe_info_dlugosc)).getText().toString());
    }

    @Test
    public void cptProbeInfo_showsAndStoresOperatorAndGpsFillsCoordinates() throws Exception {
        gpsOn();
        ProbeActivity activity = ProbeActivityTest.open(ProbeActivityTest.probeIntent("cpt", "C1", false));
        ProbeActivityTest.menu(activity, R.id.notes_menu);
        CPTProbeInfo dialog = (CPTProbeInfo) ShadowDialog.getLatestDialog();
        type(dialog, R.id.probe_info_operator, "Adam Nowak");

        dialog.findViewById(R.id.probe_info_gps).performClick();
        // The fix arrives after the GPS button was pressed, and the dialog writes converted
        // coordinates into its fields.
        gpsFix(52.23, 21.01, 100);
        String easting = ((EditText) dialog.findViewById(R.id.probe_info_dlugosc)).getText().toString();
        assertFalse(easting.isEmpty());

        dialog.findViewById(R.id.probe_info_save).performClick();
        waitFor(() -> RoomDBInstance.getInstance().cptDao().getCPT(ProbeActivityTest.PROJECT, "C1") != null);
        CPT stored = RoomDBInstance.getInstance().cptDao().getCPT(ProbeActivityTest.PROJECT, "C1");
        assertEquals("Adam Nowak", stored.operator);
        // The stored value must match the text shown in the field, within 1e-6.
        assertEquals(Double.parseDouble(easting), stored.dlugosc_geo, 1e-6);
        assertNotEquals(0.0, stored.szerokosc_geo, 1e-9);
        assertTrue(stored.rzedna_geo != 0.0);
    }
}
