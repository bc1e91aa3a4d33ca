/*
 * Exercises the soil and rock dictionary settings screen against the stub server the base class
 * sets up. It checks which rows are ticked on launch and how the filter popup and sorting change
 * the ticks and order. It also checks what saving writes to the static name lists in
 * GeoDictionaries and to UserSession. A dictionary update is tested for downloading, already being
 * current, being offline and failing. Helpers read state straight from the SoilChoosingAdapter
 * entries, except untick, which clicks real rows. One button switches between the soil and rock
 * lists, and each list keeps its own selection.
 */
package com.pr.itsolutions.geoaid.activity.configurations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.adapters.SoilChoosingAdapter;
import com.pr.itsolutions.geoaid.helper.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import app.geo.dictionary.GeoDictionaries;
import soil.SoilEntry;

@RunWith(RobolectricTestRunner.class)
public class SoilConfigActivityTest extends TestEnv {
    /**
     * The rock names in the order the unsorted rock list shows them; the rock filter must tick
     * exactly these.
     */
    private static final List<String> ROCKS = Arrays.asList("Granit", "Gnejs", "Bazalt", "Piaskowiec", "Zlepieniec",
            "Mułowiec", "Iłowiec", "Łupek ilasty", "Wapień", "Dolomit", "Margiel");
    private UserSession session;

    @Before
    public void setUp() throws Exception {
        // Sets up the stub server the update tests download from, then logs in; the returned
        // session is the one whose stored values are checked.
        useStubServer();
        session = logIn();
    }

    /**
     * update is sent as the trigger-update extra; with true the screen opens with its update
     * confirmation dialog already showing, which the offline test relies on.
     */
    private static SoilConfigActivity open(boolean update) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SoilConfigActivity.class)
                .putExtra(GeoDictionaries.triggerDictionaryUpdateKey, update);
        return Robolectric.buildActivity(SoilConfigActivity.class, intent).setup().get();
    }

    /**
     * Reads the adapter's entries array, so rows that are not laid out are included too.
     */
    private static SoilEntry[] shown(SoilConfigActivity activity) {
        RecyclerView list = activity.findViewById(R.id.soilChoosingList);
        return ((SoilChoosingAdapter) list.getAdapter()).getEntries();
    }

    /**
     * Returns the full names of ticked entries in list order, not in the order they were stored.
     */
    private static List<String> checked(SoilConfigActivity activity) {
        List<String> names = new ArrayList<>();
        for (SoilEntry entry : shown(activity)) {
            if (entry.selected) names.add(entry.fullName);
        }
        return names;
    }

    /** Opens the filter popup and picks an option: 0 soils, 1 rocks, 2 all, 3 none. */
    private static void filter(SoilConfigActivity activity, int option) {
        activity.findViewById(R.id.filterSoils).performClick();
        assertTrue(activity.filterPopup.isShowing());
        activity.filterPopup.performItemClick(option);
        assertFalse(activity.filterPopup.isShowing());
    }

    @Test
    public void listShowsStoredSoilsAndSaveLimitsWhatTheFormsOffer() {
        session.saveEntrySoils(new LinkedHashSet<>(Arrays.asList("Glina", "Piasek drobny")), false);
        SoilConfigActivity activity = open(false);
        // The list holds one entry fewer than the dictionary's full-name array.
        assertEquals(GeoDictionaries.gruntFullNames.length - 1, shown(activity).length);
        // The stored set lists Glina first, but the ticks come back in list order.
        assertEquals(Arrays.asList("Piasek drobny", "Glina"), checked(activity));

        RecyclerView list = activity.findViewById(R.id.soilChoosingList);
        CompoundButton firstRow = (CompoundButton) list.getChildAt(0);
        assertFalse(firstRow.isChecked());
        // Ticks the first row, which was not stored, so the save below writes three soils.
        firstRow.performClick();
        ((CompoundButton) activity.findViewById(R.id.useShortcutsCheckbox)).setChecked(true);
        activity.findViewById(R.id.saveSoilConfig).performClick();

        // A placeholder dash, then the three ticked soils in list order with the newly ticked
        // first row first, saved here as short codes with the shortcuts box on.
        assertEquals(Arrays.asList("—", "KW", "Pd", "G"), GeoDictionaries.entryNames);
        // The session holds the same names as an ordered set.
        assertEquals(new LinkedHashSet<>(GeoDictionaries.entryNames), session.getEntrySoils());
        assertTrue(session.useShortEntryNames());
        assertEquals("Zapisano słownik: Grunty, skróty: Tak", shownMessage(activity));
    }

    @Test
    public void rockListFilterAndSorting() {
        SoilConfigActivity activity = open(false);
        // One click switches from the soil list to the rock list, as the label shows.
        activity.findViewById(R.id.switchDictionary).performClick();
        assertEquals("Skały", ((TextView) activity.findViewById(R.id.dictionaryLabel)).getText().toString());

        filter(activity, 1);
        assertEquals(ROCKS, checked(activity));
        filter(activity, 3);
        assertTrue(checked(activity).isEmpty());
        filter(activity, 2);
        // The all option ticks every shown row.
        assertEquals(shown(activity).length, checked(activity).size());
        filter(activity, 0);
        // The soil option ticks everything but the rocks, so the count is the list size less the
        // eleven rocks.
        assertEquals(shown(activity).length - ROCKS.size(), checked(activity).size());
        assertFalse(checked(activity).contains("Granit"));
        filter(activity, 1);

        ((CompoundButton) activity.findViewById(R.id.sortEntries)).setChecked(true);
        // Toggling the sort box stores the choice in the session at once, without a save, and
        // reorders the shown entries.
        assertTrue(session.isSortEnabled());
        List<String> names = new ArrayList<>();
        for (SoilEntry entry : shown(activity)) names.add(entry.fullName);
        List<String> sorted = new ArrayList<>(names);
        // sort(null) uses natural String order, which the shown list must already match.
        sorted.sort(null);
        assertEquals(sorted, names);

        // Ticks the rocks again after the reorder, so the save writes them in sorted order.
        filter(activity, 1);
        activity.findViewById(R.id.saveSoilConfig).performClick();
        List<String> savedRocks = new ArrayList<>(ROCKS);
        savedRocks.sort(null);
        // The saved rock names start with the placeholder dash ahead of the sorted rocks, and they
        // are full names because the shortcuts box is off here.
        savedRocks.add(0, "—");
        assertEquals(savedRocks, GeoDictionaries.selectedNames);
        assertEquals(new LinkedHashSet<>(savedRocks), session.getSelectedSoils());
    }

    /** Clears the rows of these names as a user does, scrolling each into view first. */
    private static void untick(SoilConfigActivity activity, String... names) {
        RecyclerView list = activity.findViewById(R.id.soilChoosingList);
        for (String name : names) {
            // Linear search for the row; a name missing from the list runs past the end of the
            // array and throws.
            int position = 0;
            while (!shown(activity)[position].fullName.equals(name)) position++;
            list.scrollToPosition(position);
            // scrollToPosition only requests a scroll; measuring and laying out at 1080 by 1920
            // binds the row at this position. findViewHolderForAdapterPosition returns null for a
            // row that is not laid out.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            CompoundButton row = ((SoilChoosingAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position)).checkBox;
            // A row being cleared must start ticked, so a wrong position fails here instead of
            // ticking a row.
            assertTrue(row.isChecked());
            row.performClick();
        }
    }

    /** Every name of the list but these. */
    private static List<String> allBut(SoilConfigActivity activity, String... names) {
        List<String> all = new ArrayList<>();
        for (SoilEntry entry : shown(activity)) all.add(entry.fullName);
        all.removeAll(Arrays.asList(names));
        return all;
    }

    @Test
    public void updateDownloadsNewerDictionaryAndKeepsTheSelection() {
        SoilConfigActivity activity = open(false);
        // Unticks two soils on the soil list, which is shown first, and saves. The saved entry
        // names are copied so they can be compared after the update.
        untick(activity, "Wietrzelina", "Żwir");
        activity.findViewById(R.id.saveSoilConfig).performClick();
        List<String> entrySoils = new ArrayList<>(GeoDictionaries.entryNames);
        activity.findViewById(R.id.switchDictionary).performClick();
        ((CompoundButton) activity.findViewById(R.id.useShortcutsCheckbox)).setChecked(true);
        untick(activity, "Margiel", "Dolomit");
        activity.findViewById(R.id.saveSoilConfig).performClick();

        // Confirming the update downloads the stub server's dictionary, after which the stored
        // version is 3.
        activity.findViewById(R.id.updateDictionary).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.do_update_dictionary).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, session.getLocalDictionaryVersion());
        // After the update each list keeps its own selection: the rock list lacks only the two
        // unticked rocks, and, once switched, the soil list lacks only the two unticked soils.
        assertEquals(allBut(activity, "Margiel", "Dolomit"), checked(activity));
        activity.findViewById(R.id.switchDictionary).performClick();
        assertEquals(allBut(activity, "Wietrzelina", "Żwir"), checked(activity));
        assertEquals(entrySoils, GeoDictionaries.entryNames);
        // Every soil but the two unticked ones is saved, plus the leading placeholder: shown
        // length minus 2 plus 1, that is shown length minus 1.
        assertEquals(shown(activity).length - 1, GeoDictionaries.entryNames.size());
        assertEquals("Żwir ilasty z kamieniami", GeoDictionaries.entryShortNames.get(1));

        activity.findViewById(R.id.updateDictionary).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.do_update_dictionary).performClick();
        // A second update, with version 3 already stored, finds nothing newer.
        assertEquals("Posiadasz najnowszą wersję słownika", shownMessage(activity));
    }

    @Test
    public void updateSaysWhenOfflineCurrentOrFailed() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline case.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Opened with the update trigger, so the confirmation dialog is already up.
        SoilConfigActivity activity = open(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.do_update_dictionary).performClick();
        assertEquals("Brak dostępu do internetu", shownMessage(activity));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Storing version 3 makes the local dictionary as new as the one downloaded in the update
        // test.
        session.saveDictionaryVersion(3);
        activity.findViewById(R.id.updateDictionary).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.do_update_dictionary).performClick();
        assertEquals("Posiadasz najnowszą wersję słownika", shownMessage(activity));

        // Stores the same user with a different password and version 2. The download is then
        // attempted and fails: the message carries the error marker, the version stays 2 and no
        // dictionary entries are stored.
        session.saveUserDetails(EMAIL, String.valueOf(USER_ID), "Jan Kowalski", "złe hasło");
        session.saveDictionaryVersion(2);
        activity.findViewById(R.id.updateDictionary).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.do_update_dictionary).performClick();
        assertEquals("Nie udało się pobrać wersji słownika [E]", shownMessage(activity));
        assertEquals(2, session.getLocalDictionaryVersion());
        assertEquals(null, session.getDictionaryEntries());
    }
}
