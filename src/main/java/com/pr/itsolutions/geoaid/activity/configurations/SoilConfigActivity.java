/*
 * Lets the user choose which soil entries are enabled in one of two stored selections, and which
 * one is on screen is recorded only by the text of _dictionaryLabel. refreshList rebuilds the rows
 * from the parallel GeoDictionaries arrays, marks each row against the stored set read from
 * UserSession, and installs a fresh SoilChoosingAdapter. The filter popup and the check helpers
 * change that adapter's entries in place. saveSoilConfig writes the checked names back through
 * AppUtils. Because every refresh replaces the adapter, changing the sort, switching the
 * dictionary or updating it drops unsaved checks. The update dialog fetches a newer dictionary,
 * reloads the names and rebuilds the list.
 */
package com.pr.itsolutions.geoaid.activity.configurations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.UserActivity;
import com.pr.itsolutions.geoaid.adapters.SoilChoosingAdapter;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.DictionaryLoader;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.DictionaryEntry;
import com.pr.itsolutions.geoaid.types.enums.TypGruntu;

import app.geo.dictionary.GeoDictionaries;

import soil.SoilEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SoilConfigActivity extends Activity {

    /**
     * Besides being shown, this text is the state: isRockDictionary compares the label against it,
     * and switchDictionary flips between it and gruntyLabel.
     */
    private static String rockLabel = "Skały";
    private static String gruntyLabel = "Grunty";

    private UserSession preferences;
    private SoilChoosingAdapter soilAdapter;

    ListPopupWindow filterPopup;

    @BindView(R.id.soilChoosingList)
    RecyclerView _soilChoosingList;

    /**
     * The order is binding, because onFilterItemSelected acts on the clicked position: 0 checks
     * non-rock entries, 1 checks rocks, 2 checks all and 3 clears all.
     */
    private static String[] filterOptions = {gruntyLabel, rockLabel, "Wszystko", "Nic"};

    @BindView(R.id.sortEntries)
    SwitchCompat _sortEntries;

    @BindView(R.id.dictionaryLabel)
    AppCompatTextView _dictionaryLabel;

    @BindView(R.id.filterSoils)
    ImageView _filterSoils;

    @BindView(R.id.jumpBack)
    ImageView _jumpBack;

    @BindView(R.id.switchDictionary)
    ImageView _switchDictionary;

    @BindView(R.id.updateDictionary)
    ImageView _updateDictionary;

    @BindView(R.id.useShortcutsCheckbox)
    SwitchCompat _useShortcutsCheckbox;

    @BindView(R.id.saveSoilConfig)
    ImageView _saveSoilConfig;

    /**
     * Collects the checked entries in list order. With shortcuts on, a full name is turned into
     * its short name through its index in gruntFullNames, so the short and full name arrays must
     * stay parallel. The LinkedHashSet drops repeated names.
     */
    private void saveSoilConfig(View view) {
        Set<String> soilsSet = new LinkedHashSet<>();
        for(SoilEntry soil : soilAdapter.getEntries()) {
            if(_useShortcutsCheckbox.isChecked()) {
                if(soil.selected) {
                    int index = Arrays.asList(GeoDictionaries.gruntFullNames).indexOf(soil.fullName);
                    soilsSet.add(GeoDictionaries.gruntShortNames[index]);
                }
            } else if(soil.selected) {
                soilsSet.add(soil.fullName);
            }
        }

        // The same isRockDictionary test that refreshList uses decides which stored set is
        // written, so the saved names match what refreshList reads back for this dictionary.
        if(isRockDictionary()) {
            AppUtils.updateSelectedCodes(soilsSet, _useShortcutsCheckbox.isChecked());
            AppUtils.showSuccessToast("Zapisano słownik: " + rockLabel + ", skróty: " + (_useShortcutsCheckbox.isChecked() ? "Tak" : "Nie"));
        } else {
            AppUtils.updateSelectedLabels(soilsSet, _useShortcutsCheckbox.isChecked());
            AppUtils.showSuccessToast("Zapisano słownik: " + gruntyLabel + ", skróty: " + (_useShortcutsCheckbox.isChecked() ? "Tak" : "Nie"));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(filterPopup.isShowing())
            filterPopup.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ButterKnife.bind must run after setContentView, since the @BindView fields are looked up
        // in the inflated layout and stay null before it.
        setContentView(R.layout.soil_choosing_checkbox_list);

        preferences = new UserSession(getApplicationContext());

        ButterKnife.bind(this);

        // Must be set before refreshList, which reads this label to pick the stored set. The
        // screen therefore always opens on the gruntyLabel dictionary.
        _dictionaryLabel.setText(gruntyLabel);

        _filterSoils.setOnClickListener(view -> toggleFilterPopup(view));

        filterPopup = new ListPopupWindow(this);
        filterPopup.setAnchorView(_filterSoils);
        filterPopup.setAdapter(new ArrayAdapter<>(AppController.appContext, R.layout.spinner_element_layout_soil, filterOptions));
        filterPopup.setOnItemClickListener((parent, view, position, id) -> onFilterItemSelected(parent, view, position, id));

        _updateDictionary.setOnClickListener(view -> onUpdateButtonClick(view));
        _sortEntries.setOnCheckedChangeListener((buttonView, isChecked) -> onSortChanged(buttonView, isChecked));
        _switchDictionary.setOnClickListener(view -> switchDictionary(view));

        // refreshList calls setChecked on _sortEntries, whose listener is already attached. If the
        // stored sort flag differs from the switch's current state, onSortChanged fires and
        // rebuilds the list a second time.
        refreshList();

        _jumpBack.setOnClickListener(view -> openUserActivity(view));
        _saveSoilConfig.setOnClickListener(view -> saveSoilConfig(view));

        // Another screen can pass this extra to open the update dialog at once. A missing extra
        // defaults to false.
        if(getIntent().getBooleanExtra(GeoDictionaries.triggerDictionaryUpdateKey, false)) {
            showUpdateDialog();
        }
    }

    private void toggleFilterPopup(View view) {
        if(!filterPopup.isShowing()) {
            // Width is a quarter of the screen, for example 1080 px gives a 270 px popup. It is
            // recomputed on each opening.
            filterPopup.setWidth(getResources().getDisplayMetrics().widthPixels / 4);
            filterPopup.show();
        } else {
            filterPopup.dismiss();
        }
    }

    private void onFilterItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0: selectByType(false); break;
            case 1: selectByType(true); break;
            case 2: checkAll(); break;
            case 3: uncheckAll(); break;
            default: break;
        }
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the helpers only
        // tick visible checkboxes. This refresh redraws every row from the adapter data.
        soilAdapter.notifyDataSetChanged();
        filterPopup.dismiss();
    }

    private void onUpdateButtonClick(View view) {
        requestDictionaryUpdate();
    }

    private void onSortChanged(CompoundButton buttonView, boolean isChecked) {
        // The flag is stored first because refreshList reads it back from preferences, not from
        // the switch.
        preferences.setSortEnabled(isChecked);
        refreshList();
    }

    private void switchDictionary(View view) {
        // Flipping the label is the whole switch: refreshList then loads the other stored set and
        // shortcut flag.
        _dictionaryLabel.setText(!isRockDictionary() ? rockLabel : gruntyLabel);
        refreshList();
    }

    /**
     * Updates both the adapter data and any visible checkbox, so the screen is right even before
     * notifyDataSetChanged runs.
     */
    void checkAll() {
        for(int i = 0; i < soilAdapter.getItemCount(); i++) {
            soilAdapter.setEntrySelected(i, true);
            SoilChoosingAdapter.ViewHolder viewHolder = (SoilChoosingAdapter.ViewHolder) _soilChoosingList.findViewHolderForAdapterPosition(i);
            if(viewHolder != null) {
                viewHolder.checkBox.setChecked(true);
            }
        }
    }

    void uncheckAll() {
        for(int i = 0; i < soilAdapter.getItemCount(); i++) {
            soilAdapter.setEntrySelected(i, false);
            SoilChoosingAdapter.ViewHolder viewHolder = (SoilChoosingAdapter.ViewHolder) _soilChoosingList.findViewHolderForAdapterPosition(i);
            if(viewHolder != null) {
                viewHolder.checkBox.setChecked(false);
            }
        }
    }

    /**
     * Classifies each entry by TypGruntu.getType of its short name. With rocks true only SKALA
     * entries end up checked; with false every non-SKALA entry is checked. All others are
     * unchecked, so this replaces the selection instead of adding to it.
     */
    void selectByType(boolean rocks) {
        for(int i = 0; i < soilAdapter.getItemCount(); i++) {
            boolean assignedValue = true;
            String gruntShortName = soilAdapter.getEntries()[i].shortName;
            TypGruntu.Typ gruntType = TypGruntu.getType(gruntShortName);
            if(rocks) {
                if(gruntType != TypGruntu.Typ.SKALA) {
                    assignedValue = false;
                }
            } else {
                if(gruntType == TypGruntu.Typ.SKALA) {
                    assignedValue = false;
                }
            }
            soilAdapter.setEntrySelected(i, assignedValue);
            SoilChoosingAdapter.ViewHolder viewHolder = (SoilChoosingAdapter.ViewHolder) _soilChoosingList.findViewHolderForAdapterPosition(i);
            if(viewHolder != null) {
                viewHolder.checkBox.setChecked(assignedValue);
            }
        }
    }

    void requestDictionaryUpdate() {
        showUpdateDialog();
    }

    void showUpdateDialog() {
        // Minimum size of the dialog layout, for example 972 × 326 px on a 1080 × 1920 screen. It
        // is measured from the application context's display metrics.
        int width = (int) (AppController.appContext.getResources().getDisplayMetrics().widthPixels * 0.9);
        int height = (int) (AppController.appContext.getResources().getDisplayMetrics().heightPixels * 0.17);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.update_dictionary_alert, null);
        Button updateDictionaryButton = dialogLayout.findViewById(R.id.do_update_dictionary);
        Button cancelDialogButton = dialogLayout.findViewById(R.id.cancel_dictionary_update);

        dialogLayout.setMinimumHeight(height);
        dialogLayout.setMinimumWidth(width);

        dialogBuilder.setView(dialogLayout);

        AlertDialog myDialog = dialogBuilder.create();
        myDialog.show();

        updateDictionaryButton.setOnClickListener(view -> performDictionaryUpdate(myDialog, view));
        cancelDialogButton.setOnClickListener(view -> cancelDialog(myDialog, view));
    }

    private void openUserActivity(View view) {
        Intent intent = new Intent(getApplicationContext(), UserActivity.class);
        startActivity(intent);
        // finish removes this screen, so going back from UserActivity does not return here.
        finish();
    }

    /**
     * Steps run in order: network check, remote version, comparison with the local version,
     * download, replace, name reload, selection rewrite, list refresh. The version is saved last,
     * so any failing step leaves the old local version and a later try repeats the update. The
     * dialog is dismissed on every path.
     */
    private void performDictionaryUpdate(AlertDialog myDialog, View view) {
        if(AppUtils.isNetworkConnected()) {
            DictionaryLoader dictLoader = new DictionaryLoader();
            Integer version = dictLoader.getDictionaryVersion();
            if(version == null) {
                AppUtils.showErrorToast("Nie udało się pobrać wersji słownika [E]");
            } else if(version == preferences.getLocalDictionaryVersion()) {
                AppUtils.showWarningToast("Posiadasz najnowszą wersję słownika");
            } else {
                List<DictionaryEntry> entries = dictLoader.getDictionary();
                if(entries != null) {
                    if(preferences.replaceDictionary(entries)) {
                        // Reloads the static name arrays from the replaced dictionary; refreshList
                        // builds its rows from them, so it has to come first.
                        GeoDictionaries.loadGroundNames();
                        // Writes both stored selections again, each with its own shortcut flag,
                        // right after the name arrays change.
                        AppUtils.updateSelectedLabels(preferences.getEntrySoils(), preferences.useShortEntryNames());
                        AppUtils.updateSelectedCodes(preferences.getSelectedSoils(), preferences.useShortSelectedNames());
                        refreshList();
                        preferences.saveDictionaryVersion(version);
                    } else {
                        AppUtils.showErrorToast("Nie udało się zaktualizować słownika [S]");
                    }
                } else {
                    AppUtils.showErrorToast("Nie udało się zaktualizować słownika [N]");
                }
            }
        } else AppUtils.showWarningToast("Brak dostępu do internetu");

        myDialog.dismiss();
    }

    private static void cancelDialog(AlertDialog myDialog, View view) {
        myDialog.cancel();
    }

    /**
     * Rebuilds the list from scratch. A null stored set checks every entry. Otherwise each entry
     * is checked when the set holds its short name (shortcuts on) or its full name (shortcuts
     * off). For example, with shortcuts on and a set holding only gruntShortNames[3], only entry 3
     * starts checked.
     */
    void refreshList() {
        boolean isRockDictionary = isRockDictionary();

        Set<String> definedSoils = isRockDictionary ? preferences.getSelectedSoils() : preferences.getEntrySoils();

        boolean useCodes = isRockDictionary ? preferences.useShortSelectedNames() : preferences.useShortEntryNames();

        // Both switches are synced from stored values on every refresh, which discards any unsaved
        // toggle of the shortcut switch.
        _useShortcutsCheckbox.setChecked(useCodes);

        _sortEntries.setChecked(preferences.isSortEnabled());

        List<SoilEntry> soilEntryList = new ArrayList<>();

        if(definedSoils == null) {
            for(int i = 0; i < GeoDictionaries.gruntFullNames.length; i++) {
                soilEntryList.add(new SoilEntry(
                        GeoDictionaries.gruntFullNames[i],
                        GeoDictionaries.gruntShortNames[i],
                        GeoDictionaries.ecFullNames[i],
                        GeoDictionaries.ecShortNames[i],
                        true));
            }
        } else {
            // The stored selection holds short names when shortcuts are enabled, full names otherwise
            if(useCodes) {
                for(int i = 0; i < GeoDictionaries.gruntShortNames.length; i++) {
                    soilEntryList.add(definedSoils.contains(GeoDictionaries.gruntShortNames[i]) ?
                            new SoilEntry(GeoDictionaries.gruntFullNames[i], GeoDictionaries.gruntShortNames[i], GeoDictionaries.ecFullNames[i], GeoDictionaries.ecShortNames[i], true) :
                            new SoilEntry(GeoDictionaries.gruntFullNames[i], GeoDictionaries.gruntShortNames[i], GeoDictionaries.ecFullNames[i], GeoDictionaries.ecShortNames[i], false));
                }
            } else {
                for(int i = 0; i < GeoDictionaries.gruntFullNames.length; i++) {
                    soilEntryList.add(definedSoils.contains(GeoDictionaries.gruntFullNames[i]) ?
                            new SoilEntry(GeoDictionaries.gruntFullNames[i], GeoDictionaries.gruntShortNames[i], GeoDictionaries.ecFullNames[i], GeoDictionaries.ecShortNames[i], true) :
                            new SoilEntry(GeoDictionaries.gruntFullNames[i], GeoDictionaries.gruntShortNames[i], GeoDictionaries.ecFullNames[i], GeoDictionaries.ecShortNames[i], false));
                }
            }
        }

        // Removes any entry whose full name equals gruntFullNames[0], so that first dictionary
        // entry is never offered or saved.
        soilEntryList.removeIf(x -> isFirstSoil(x));

        if(preferences.isSortEnabled()) {
            // Sorts by full name in String natural order, which is case-sensitive and compares by
            // char code.
            soilEntryList.sort(Comparator.comparing(x -> sortKey(x)));
        }

        // A new adapter replaces the old one, which is why checks made since the last save are
        // lost here.
        soilAdapter = new SoilChoosingAdapter(soilEntryList.toArray(new SoilEntry[0]));
        _soilChoosingList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        _soilChoosingList.setLayoutManager(linearLayoutManager);
        _soilChoosingList.setAdapter(soilAdapter);
        soilAdapter.notifyDataSetChanged();
    }

    boolean isRockDictionary() {
        return _dictionaryLabel.getText().toString().equals(rockLabel);
    }

    private static boolean isFirstSoil(SoilEntry entry) {
        return entry.fullName.equals(GeoDictionaries.gruntFullNames[0]);
    }

    private static String sortKey(SoilEntry entry) {
        return entry.fullName;
    }
}
