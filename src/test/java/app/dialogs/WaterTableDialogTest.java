/*
 * Robolectric test of the water and samples dialog of a non-ISO borehole layer. setUp stores and
 * opens borehole O-1 and keeps the water button of layer row 1. fill opens a new dialog each time,
 * types the drilled and settled water levels and the first sample page, then saves. One test
 * checks that valid values reach the database. The other test makes three refused saves and checks
 * the message for each, and also checks that the refused sample never reached the layer.
 */
package app.dialogs;

import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.intent;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.open;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.project;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.QuabebexLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The water and samples dialog of a PN layer, opened from the layer's water icon. */
@RunWith(RobolectricTestRunner.class)
public class WaterTableDialogTest extends TestEnv {
    /**
     * These fields are set in setUp before each test, so every test starts from a freshly stored
     * borehole.
     */
    long projectId;
    QuabebexActivity activity;
    ImageButton waterIcon;

    @Before
    public void setUp() {
        logIn();
        // The false argument makes a non-ISO project, whose layers are QuabebexLayer with drilled
        // and settled levels and paged samples.
        projectId = project(false);
        stored(projectId, "O-1", false, 0, 2);
        activity = open(intent(projectId, "O-1", true));
        RecyclerView list = activity.findViewById(R.id.layers_list);
        // Row 1 is the second layer of the stored borehole, and its water button opens the dialog.
        waterIcon = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.additionalInfoButton);
    }

    /** Opens the dialog; types the water levels and the first sample (description, top, bottom). */
    Dialog fill(String drilled, String settled, String sample, String top, String bottom) {
        // The message of the step before has gone, so the next one shows at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Each call opens a new dialog, so a test must dismiss a refused one before calling fill
        // again.
        waterIcon.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idling lets the samples pager create its first page before the test searches for it.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.edit_nawiercone)).setText(drilled);
        ((EditText) dialog.findViewById(R.id.edit_ustalone)).setText(settled);
        // ViewPager2 shows its pages through an inner RecyclerView at child 0, and holder 0 is the
        // first sample.
        ViewPager2 samples = dialog.findViewById(R.id.probes_pager);
        View page = ((RecyclerView) samples.getChildAt(0)).findViewHolderForAdapterPosition(0).itemView;
        ((EditText) page.findViewById(R.id.water_proba_opis)).setText(sample);
        ((EditText) page.findViewById(R.id.water_proba_strop)).setText(top);
        ((EditText) page.findViewById(R.id.water_proba_spag)).setText(bottom);
        // Saving validates the whole dialog; on failure the dialog stays open and a message is
        // shown.
        dialog.findViewById(R.id.water_save_btn).performClick();
        return dialog;
    }

    @Test
    public void waterLevelsAndASampleAreStoredWithTheLayer() throws Exception {
        Dialog dialog = fill("2.5", "2.2", "NNS", "2.4", "2.8");
        // A successful save closes the dialog.
        assertTrue(!dialog.isShowing());
        // The database write is asynchronous, so the test waits until layer 1's sample is stored.
        waitFor(() -> RoomDBInstance.getInstance().quabebexDao().getQuabebex(projectId, "O-1").layers.get(1).proba.equals("NNS"));
        QuabebexLayer layer = RoomDBInstance.getInstance().quabebexDao().getQuabebex(projectId, "O-1").layers.get(1);
        assertEquals(2.5, layer.zwierciadloNawiercone, 0);
        assertEquals(2.2, layer.zwierciadloUstalone, 0);
        assertEquals("NNS", layer.proba);
        assertEquals(2.4, layer.probaStrop, 0);
        assertEquals(2.8, layer.probaSpag, 0);
        // nr_proby is cast to int so assertEquals compares numbers, not an Integer against an int.
        assertEquals(1, (int) layer.nr_proby);
    }

    @Test
    public void levelsOrSamplesBelowTheBoreholeOrASampleTopBelowItsBottomAreRefused() {
        // A drilled level of 6 lies below the borehole, which is refused before the samples are
        // checked.
        Dialog dialog = fill("6", "", "", "", "");
        assertEquals("Zwierciadło nawiercone poniżej głębokości odwiertu", shownMessage(activity));
        dialog.dismiss();
        // With empty water levels only the sample is checked, and a sample running from 4 to 5.5
        // is below the borehole.
        dialog = fill("", "", "NNS", "4", "5.5");
        assertEquals("Próba 1 poniżej głębokości odwiertu.", shownMessage(activity));
        dialog.dismiss();
        // Depths grow downward, so a top at 3 with a bottom at 2.5 puts the top under the bottom.
        dialog = fill("", "", "NNS", "3", "2.5");
        assertEquals("Próba 1 - strop próby poniżej spągu.", shownMessage(activity));
        assertTrue(dialog.isShowing());
        // After the refusal the layer held by the activity still has an empty sample.
        assertEquals("", activity.getQuabebex().layers.get(1).proba);
    }
}
