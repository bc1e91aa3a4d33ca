/*
 * Robolectric test of a core level's admixture dialog. It stores a core whose first level already
 * has a rock admixture and an interbedding type, then narrows the selected soils to a single rock
 * so that the stored admixture lies outside the selection. It reopens the activity, opens the
 * level and the dialog, and checks that the stored admixture is still shown. It then picks the
 * selected rock as the second admixture, saves, returns to the list and checks every admixture
 * field of the level.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivity;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivityTest;
import com.pr.itsolutions.geoaid.adapters.QuabebexLayersAdapterTest;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.Core;
import com.pr.itsolutions.geoaid.types.CoreLevel;
import com.pr.itsolutions.geoaid.types.enums.TypGruntu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.LinkedHashSet;

import app.geo.dictionary.GeoDictionaries;

/** A core level's admixtures, edited from the level form. */
@RunWith(RobolectricTestRunner.class)
public class CoreSoilMixtureDialogTest extends TestEnv {

    /**
     * Runs after each test, pass or fail, so the single-rock selection made here is replaced
     * before the next test.
     */
    @After
    public void selectAllSoils() {
        AppUtils.updateSelectedCodes(null, false);
    }

    /**
     * Walks the short codes in dictionary order and returns the first rock-type code that differs
     * from CoreActivityTest.rock(). It fails with an AssertionError when the dictionary has no
     * second rock.
     */
    static String secondRock() {
        String first = CoreActivityTest.rock();
        for (String code : GeoDictionaries.gruntShortNames) {
            if (!code.equals(first) && TypGruntu.getType(code) == TypGruntu.Typ.SKALA) return code;
        }
        throw new AssertionError("one rock only");
    }

    /**
     * Reads the full name at the short code's index, relying on the two dictionary arrays being
     * parallel.
     */
    static String fullName(String code) {
        return GeoDictionaries.gruntFullNames[AppUtils.indexOf(GeoDictionaries.gruntShortNames, code)];
    }

    @Test
    public void admixturesArePickedAndOneOutsideTheSelectedSoilsShowsAndKeepsItself() throws Exception {
        logIn();
        long projectId = CoreActivityTest.project();
        Core core = CoreActivityTest.storedCore(projectId, 0.0);
        String rock = CoreActivityTest.rock();
        // The stored level gets the second rock as its first admixture, with interbedding entry 2,
        // before the selection is narrowed.
        core.coreLevels.get(0).domieszka = secondRock();
        core.coreLevels.get(0).typPrzewarstwienia = GeoDictionaries.interbeddingShort[2];
        RoomDBInstance.getInstance().coreDao().updateCore(core, projectId, "R-1");
        // Only the first rock stays selected, which leaves the stored admixture outside the
        // selected soils.
        AppUtils.updateSelectedCodes(new LinkedHashSet<>(Collections.singleton(fullName(rock))), false);
        // Reopening makes the activity read the saved core under the narrowed selection; tapping
        // row 0 then opens the level form.
        CoreActivity activity = CoreActivityTest.reopen(projectId);
        QuabebexLayersAdapterTest.tap(CoreActivityTest.row(activity, 0).itemView);

        activity.findViewById(R.id.rockAdditionsButton).performClick();
        CoreSoilMixtureDialog dialog = (CoreSoilMixtureDialog) ShadowDialog.getLatestDialog();
        // The first admixture still shows the unselected rock's full name, which is the "shows
        // itself" part of the test.
        assertEquals(fullName(secondRock()), dialog.soilButton1.getText().toString());
        dialog.soilButton2.performClick();
        // The popup position is looked up by full name in the dialog's adapter, so the pick does
        // not depend on list order.
        dialog.soilPopup2.performItemClick(dialog.soilAdapter.getPosition(fullName(rock)));
        // Spinner index 1 is expected back as interbeddingShort[1] below.
        dialog.layerSpinner2.setSelection(1);
        dialog.saveButton.performClick();
        // Going back to the list and idling the main looper lets posted work finish before the
        // level is read.
        activity.findViewById(R.id.jumpToLayers).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        CoreLevel level = activity.getCore().coreLevels.get(0);
        assertEquals(rock, level.grunt);
        // The first admixture and its interbedding keep the stored values, since saving the dialog
        // did not drop them.
        assertEquals(secondRock(), level.domieszka);
        assertEquals(GeoDictionaries.interbeddingShort[2], level.typPrzewarstwienia);
        assertEquals(rock, level.domieszka2);
        assertEquals(GeoDictionaries.interbeddingShort[1], level.typPrzewarstwienia2);
        // The third admixture was never picked, so it stays an em dash.
        assertEquals("—", level.domieszka3);
    }
}
