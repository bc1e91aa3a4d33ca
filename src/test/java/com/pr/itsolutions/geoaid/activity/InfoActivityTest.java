/*
 * Opens the info screen without the shared environment, checks its version and licence labels, and
 * checks that the home icon finishes the screen.
 */
package com.pr.itsolutions.geoaid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.example.itsolutions.geotech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void showsVersionAndLicenceAndHomeIconGoesBack() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("Wersja: v1.0", ((TextView) activity.findViewById(R.id.versionTV)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.licenceTV)).getText().toString().startsWith("Licencja: "));
        activity.findViewById(R.id.jumpToHome).performClick();
        // The home icon returns by finishing this screen, not by starting another.
        assertTrue(activity.isFinishing());
    }
}
