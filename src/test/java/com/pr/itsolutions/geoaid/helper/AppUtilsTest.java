/*
 * Checks two AppUtils rules under Robolectric. One is how chosen soil names and codes are filtered
 * into the shared GeoDictionaries lists and saved in UserSession. The other is when an element may
 * be edited, given its project and who measured it.
 */
package com.pr.itsolutions.geoaid.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.types.DPX;
import com.pr.itsolutions.geoaid.types.Project;
import com.pr.itsolutions.geoaid.types.dao.ProjectDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedHashSet;

import app.geo.dictionary.GeoDictionaries;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest extends TestEnv {

    @Test
    public void selectionsKeepKnownNamesBehindTheNoneEntry() {
        // A null set resets entryNames to the full gruntFullNames list, so the test starts from a
        // known state.
        AppUtils.updateSelectedLabels(null, false);
        assertEquals(Arrays.asList(GeoDictionaries.gruntFullNames), GeoDictionaries.entryNames);

        AppUtils.updateSelectedLabels(new LinkedHashSet<>(Arrays.asList("G", "Xx", "—", "Pd")), true);
        // Of "G", "Xx", "—", "Pd", the unknown "Xx" is dropped and "—" goes first, giving "—",
        // "G", "Pd"; index 2 then maps to "Pd".
        assertEquals(Arrays.asList("—", "G", "Pd"), GeoDictionaries.entryNames);
        assertEquals("Pd", AppUtils.codeAt(2));
        UserSession session = new UserSession(RuntimeEnvironment.getApplication());
        assertEquals(new LinkedHashSet<>(GeoDictionaries.entryNames), session.getEntrySoils());

        AppUtils.updateSelectedCodes(new LinkedHashSet<>(Arrays.asList("Wapień", "Granit", "Kreda")), false);
        // "Kreda" is dropped and the other names keep their given order after "—"; index 1 gives
        // code "Wp", and index -1 gives "—" instead of throwing.
        assertEquals(Arrays.asList("—", "Wapień", "Granit"), GeoDictionaries.selectedNames);
        assertEquals("Wp", AppUtils.soilCodeByIndex(1));
        assertEquals("—", AppUtils.soilCodeByIndex(-1));
        assertFalse(session.useShortSelectedNames());
    }

    @Test
    public void onlyTheUserWhoMeasuredAGroupElementMayEditIt() {
        logIn();
        ProjectDao projects = RoomDBInstance.getInstance().projectDao();
        Project own = new Project();
        own.nazwa = "Własny";
        Project group = new Project();
        group.nazwa = "Grupowy";
        group.masterEmail = "anna.nowak@example.com";
        long ownId = projects.insertProject(own);
        long groupId = projects.insertProject(group);

        DPX measuredByOther = DPX.createDpx();
        measuredByOther.project_id = groupId;
        measuredByOther.global_user_id = 2;
        // In a group project, which has masterEmail set, an element measured by user 2 is refused;
        // the same element in the user's own project is allowed.
        assertFalse(AppUtils.canEditProject(measuredByOther, false, GeoDictionaries.SoilCode.DPM));
        measuredByOther.project_id = ownId;
        assertTrue(AppUtils.canEditProject(measuredByOther, false, GeoDictionaries.SoilCode.DPM));

        DPX probe = DPX.createDpx();
        probe.project_id = groupId;
        probe.fillInitialDpxLevels(1.0);
        assertTrue(AppUtils.canEditProject(probe, false, GeoDictionaries.SoilCode.DPM));
        assertNull(probe.global_user_id);
        probe.levels.get(3).iloscUderzen = 7;
        // Once level 3 holds a blow count, the check passes and claims the probe for the logged-in
        // user by setting global_user_id; with only the initial levels it stayed null.
        assertTrue(AppUtils.canEditProject(probe, false, GeoDictionaries.SoilCode.DPM));
        assertEquals(Integer.valueOf(USER_ID), probe.global_user_id);
    }
}
