/*
 * Robolectric test of the water dialog of an ISO borehole layer. It opens the dialog from the
 * water button of layer row 1 and first types a settled level below the borehole, which must be
 * refused with a message. It then retypes a valid level, a sample description and a sample
 * category into the same dialog and saves. Because the save reaches the database asynchronously,
 * the test polls for the sample before checking the stored layer fields.
 */
package app.dialog;

import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.intent;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.open;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.project;
import static com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivityTest.stored;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.ISOQuabebexLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.geo.dictionary.GeoDictionaries;

/** The water and sample dialog of an ISO layer, opened from the layer's water icon. */
@RunWith(RobolectricTestRunner.class)
public class WaterLevelDialogTest extends TestEnv {

    @Test
    public void waterLevelsAndTheSampleAreStoredAndALevelBelowTheBoreholeIsRefused() throws Exception {
        logIn();
        // The true argument opens an ISO project, so the layers are ISOQuabebexLayer and the
        // dialog has a single sample field.
        long projectId = project(true);
        stored(projectId, "O-2", true, 0, 2);
        QuabebexActivity activity = open(intent(projectId, "O-2", true));
        RecyclerView list = activity.findViewById(R.id.layers_list);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.additionalInfoButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idling lets the dialog finish laying out before its fields are found.
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) dialog.findViewById(R.id.edit_ustalone)).setText("9");
        dialog.findViewById(R.id.water_save_btn).performClick();
        assertEquals("Zwierciadło ustalone poniżej głębokości odwiertu", shownMessage(activity));

        ((EditText) dialog.findViewById(R.id.edit_ustalone)).setText("2.1");
        ((EditText) dialog.findViewById(R.id.water_proba)).setText("NNS");
        ((Spinner) dialog.findViewById(R.id.kategoria_proby)).setSelection(1);
        // The second save passes validation: 2.1 is within the borehole and the sample is filled
        // in.
        dialog.findViewById(R.id.water_save_btn).performClick();
        // The write is asynchronous, so the test polls until layer 1's sample reads "NNS" before
        // reading the row.
        waitFor(() -> RoomDBInstance.getInstance().quabebexDao().getQuabebex(projectId, "O-2").isoLayers.get(1).proba.equals("NNS"));
        ISOQuabebexLayer layer = RoomDBInstance.getInstance().quabebexDao().getQuabebex(projectId, "O-2").isoLayers.get(1);
        assertEquals(2.1, layer.zwierciadloUstalone, 0);
        // The category is stored as the text at index 1 of sampleCategory, the same index chosen
        // on the spinner.
        assertEquals(GeoDictionaries.sampleCategory[1], layer.kategoria_proby);
        // The saved sample is given number 1.
        assertEquals(1, layer.nr_proby);
    }
}
