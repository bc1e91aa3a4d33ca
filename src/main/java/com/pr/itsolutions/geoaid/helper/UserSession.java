/*
 * Reads and writes the login state, account details, dictionary data and user options in one
 * private SharedPreferences file. Each instance opens the same file, so a value written through
 * one instance is seen by all others. Setters use apply, which writes in the background;
 * replaceDictionary alone uses commit and reports the result. Getters return a fixed default when
 * a key was never written: empty text, false, 0 or -1, true for the photo watermark options, and
 * null for the latest version, the dictionary and the soil lists.
 */
package com.pr.itsolutions.geoaid.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pr.itsolutions.geoaid.types.DictionaryEntry;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The logged-in user, the user's defaults and options, kept in SharedPreferences. Name sets are
 * stored as JSON arrays so that their order survives.
 */
public class UserSession {
    /**
     * The file name and every key below name data already on the device; renaming one leaves its
     * stored value unreachable, and the getter returns its default.
     */
    private static final String PREFS_NAME = "user_session";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_LICENCE = "licence";
    private static final String KEY_LATEST_VERSION = "latest_version";
    private static final String KEY_REMOTE_DICTIONARY_VERSION = "remote_dictionary_version";
    private static final String KEY_LOCAL_DICTIONARY_VERSION = "local_dictionary_version";
    private static final String KEY_DICTIONARY = "dictionary";
    private static final String KEY_ENTRY_SOILS = "entry_soils";
    private static final String KEY_ENTRY_SHORT_NAMES = "entry_short_names";
    private static final String KEY_SELECTED_SOILS = "selected_soils";
    private static final String KEY_SELECTED_SHORT_NAMES = "selected_short_names";
    private static final String KEY_SORT = "sort_enabled";
    private static final String KEY_WASHERS = "washers";
    private static final String KEY_OPERATOR = "operator";
    private static final String KEY_SUPERVISOR = "supervisor";
    private static final String KEY_DRILLING_TYPE = "drilling_type";
    private static final String KEY_RIG_TYPE = "rig_type";
    private static final String KEY_DETAILED_MODE = "detailed_mode";
    private static final String KEY_ISO_ENABLED = "iso_enabled";
    private static final String KEY_PN_MODE = "pn_mode";
    private static final String KEY_DEFAULT_LABELS = "default_labels";
    private static final String KEY_COMPACT_LABELS = "compact_labels";
    private static final String KEY_SHORT_FORM = "short_form";
    private static final String KEY_SHORT_NAMES = "short_names";
    private static final String KEY_PHOTO_LOCALIZATION = "photo_localization";
    private static final String KEY_PHOTO_DATE = "photo_date";
    private static final String KEY_PHOTO_TIME = "photo_time";
    private static final String KEY_PHOTO_PROJECT_NAME = "photo_project_name";
    private static final String KEY_SERVER_ADDRESS = "server_address";

    /**
     * One handle per instance; the constructor opens the file with MODE_PRIVATE, so only this app
     * reads it.
     */
    private final SharedPreferences prefs;

    /**
     * Any Context works; Android returns the same preferences object for the same file name within
     * the process.
     */
    public UserSession(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ─── Login ──────────────────────────────────────────────────────────────

    public boolean isLoggedIn() {
        // False until setLogin(true) is called.
        return prefs.getBoolean(KEY_LOGGED_IN, false);
    }

    /**
     * Only flips the flag; the stored user details stay in place after a logout.
     */
    public void setLogin(boolean loggedIn) {
        prefs.edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
    }

    public void saveUserDetails(String email, String userId, String userName, String password) {
        // Integer.parseInt throws on a userId that is not a decimal integer, and that happens
        // before apply, so none of the four values is stored. E.g. "42" stores 42.
        prefs.edit()
                .putString(KEY_EMAIL, email)
                .putInt(KEY_USER_ID, Integer.parseInt(userId))
                .putString(KEY_USER_NAME, userName)
                .putString(KEY_PASSWORD, password)
                .apply();
    }

    public int getUserId() {
        // -1 when no user was saved.
        return prefs.getInt(KEY_USER_ID, -1);
    }

    public String getUserName() {
        return prefs.getString(KEY_USER_NAME, "");
    }

    public String getEmail() {
        return prefs.getString(KEY_EMAIL, "");
    }

    public String getPassword() {
        return prefs.getString(KEY_PASSWORD, "");
    }

    public String getLicence() {
        return prefs.getString(KEY_LICENCE, "");
    }

    public String getServerAddress() {
        // Empty means no override; AppController.serverUrl then keeps each request's own URL.
        return prefs.getString(KEY_SERVER_ADDRESS, "");
    }

    // ─── Versions and dictionary ────────────────────────────────────────────

    /**
     * Stores the newest app version the server offers; getLatestVersion reads it back.
     */
    public void setAppVersion(String version) {
        prefs.edit().putString(KEY_LATEST_VERSION, version).apply();
    }

    public String getLatestVersion() {
        // Null, not empty text, until a version has been stored.
        return prefs.getString(KEY_LATEST_VERSION, null);
    }

    public void setRemoteDictionaryVersion(Integer version) {
        // The Integer is unboxed for putInt, so a null version throws.
        prefs.edit().putInt(KEY_REMOTE_DICTIONARY_VERSION, version).apply();
    }

    public int getRemoteDictionaryVersion() {
        return prefs.getInt(KEY_REMOTE_DICTIONARY_VERSION, 0);
    }

    /**
     * The version of the dictionary held by replaceDictionary; 0 while the built-in one is used.
     */
    public void saveDictionaryVersion(Integer version) {
        // Unboxed the same way, so null throws; 0 is read back when nothing was saved.
        prefs.edit().putInt(KEY_LOCAL_DICTIONARY_VERSION, version).apply();
    }

    public int getLocalDictionaryVersion() {
        return prefs.getInt(KEY_LOCAL_DICTIONARY_VERSION, 0);
    }

    public boolean replaceDictionary(List<DictionaryEntry> entries) {
        try {
            String json = new ObjectMapper().writeValueAsString(entries);
            // commit writes synchronously and returns whether the write reached storage; a
            // serialization failure returns false with nothing written.
            return prefs.edit().putString(KEY_DICTIONARY, json).commit();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The downloaded dictionary, or null when none was stored (the resource arrays apply then).
     */
    public List<DictionaryEntry> getDictionaryEntries() {
        // Null both when nothing was stored and when the stored JSON no longer reads as a list of
        // entries.
        String json = prefs.getString(KEY_DICTIONARY, null);
        if (json == null) {
            return null;
        }
        try {
            // The TypeReference carries the element type, so the JSON reads back as
            // DictionaryEntry objects rather than maps.
            return new ObjectMapper().readValue(json, new TypeReference<List<DictionaryEntry>>() {});
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ─── Soil (entry) and rock (selected) lists ─────────────────────────────

    public void saveEntrySoils(Set<String> soils, boolean shortNames) {
        // Both values go in one edit, so they are stored together. JSONArray keeps the set's
        // iteration order, which a LinkedHashSet makes its insertion order.
        prefs.edit()
                .putString(KEY_ENTRY_SOILS, new JSONArray(soils).toString())
                .putBoolean(KEY_ENTRY_SHORT_NAMES, shortNames)
                .apply();
    }

    /**
     * Null until a selection is saved, which means every soil.
     */
    public Set<String> getEntrySoils() {
        return getStringSet(KEY_ENTRY_SOILS);
    }

    /**
     * False until saveEntrySoils stores a choice.
     */
    public boolean useShortEntryNames() {
        return prefs.getBoolean(KEY_ENTRY_SHORT_NAMES, false);
    }

    public void saveSelectedSoils(Set<String> soils, boolean shortNames) {
        // Same layout as saveEntrySoils, under the keys for the selected list.
        prefs.edit()
                .putString(KEY_SELECTED_SOILS, new JSONArray(soils).toString())
                .putBoolean(KEY_SELECTED_SHORT_NAMES, shortNames)
                .apply();
    }

    /**
     * Null until a selection is saved, which means every rock.
     */
    public Set<String> getSelectedSoils() {
        return getStringSet(KEY_SELECTED_SOILS);
    }

    public boolean useShortSelectedNames() {
        // Read separately from the set; false until saveSelectedSoils stores a choice.
        return prefs.getBoolean(KEY_SELECTED_SHORT_NAMES, false);
    }

    public boolean isSortEnabled() {
        return prefs.getBoolean(KEY_SORT, false);
    }

    public void setSortEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SORT, enabled).apply();
    }

    public Set<String> getWashers() {
        Set<String> washers = getStringSet(KEY_WASHERS);
        // Unlike the soil lists, an unset washer list reads as an empty set. It is a new set on
        // each call, so changes to it last only once passed to saveWashers.
        return washers == null ? new LinkedHashSet<>() : washers;
    }

    public void saveWashers(Set<String> washers) {
        // Stored as a JSON array like the soil lists, replacing the whole previous set.
        prefs.edit().putString(KEY_WASHERS, new JSONArray(washers).toString()).apply();
    }

    /**
     * Null when the key is absent; otherwise a LinkedHashSet in stored order, where duplicate
     * strings in the array collapse into one. If the text is not a JSON array, the error is
     * printed and an empty set is returned, not null.
     */
    private Set<String> getStringSet(String key) {
        String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        Set<String> result = new LinkedHashSet<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    // ─── Borehole defaults ──────────────────────────────────────────────────

    public String getOperator() {
        // Stored borehole defaults; each reads as empty text until set.
        return prefs.getString(KEY_OPERATOR, "");
    }

    public void setOperator(String operator) {
        // Written in the background with apply; a getOperator call right after still sees the new
        // value, since apply updates the in-memory copy at once.
        prefs.edit().putString(KEY_OPERATOR, operator).apply();
    }

    public String getSupervisor() {
        return prefs.getString(KEY_SUPERVISOR, "");
    }

    public void setSupervisor(String supervisor) {
        prefs.edit().putString(KEY_SUPERVISOR, supervisor).apply();
    }

    public String getDrillingType() {
        return prefs.getString(KEY_DRILLING_TYPE, "");
    }

    public void setDrillingType(String drillingType) {
        prefs.edit().putString(KEY_DRILLING_TYPE, drillingType).apply();
    }

    public String getRigType() {
        return prefs.getString(KEY_RIG_TYPE, "");
    }

    public void setRigType(String rigType) {
        prefs.edit().putString(KEY_RIG_TYPE, rigType).apply();
    }

    // ─── Display options ────────────────────────────────────────────────────

    public boolean isDetailedMode() {
        // Every display option is off until set.
        return prefs.getBoolean(KEY_DETAILED_MODE, false);
    }

    public void setDetailedMode(boolean enabled) {
        prefs.edit().putBoolean(KEY_DETAILED_MODE, enabled).apply();
    }

    public boolean isIsoEnabled() {
        return prefs.getBoolean(KEY_ISO_ENABLED, false);
    }

    public void setIsoEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ISO_ENABLED, enabled).apply();
    }

    public boolean isPnMode() {
        return prefs.getBoolean(KEY_PN_MODE, false);
    }

    public void setPnMode(boolean enabled) {
        prefs.edit().putBoolean(KEY_PN_MODE, enabled).apply();
    }

    public boolean useDefaultLabels() {
        return prefs.getBoolean(KEY_DEFAULT_LABELS, false);
    }

    public void setDefaultLabels(boolean enabled) {
        prefs.edit().putBoolean(KEY_DEFAULT_LABELS, enabled).apply();
    }

    public boolean useCompactLabels() {
        return prefs.getBoolean(KEY_COMPACT_LABELS, false);
    }

    public void setCompactLabels(boolean enabled) {
        prefs.edit().putBoolean(KEY_COMPACT_LABELS, enabled).apply();
    }

    public boolean isShortForm() {
        return prefs.getBoolean(KEY_SHORT_FORM, false);
    }

    public void setShortForm(boolean enabled) {
        prefs.edit().putBoolean(KEY_SHORT_FORM, enabled).apply();
    }

    public boolean useShortNames() {
        return prefs.getBoolean(KEY_SHORT_NAMES, false);
    }

    public void setShortNames(boolean enabled) {
        prefs.edit().putBoolean(KEY_SHORT_NAMES, enabled).apply();
    }

    // ─── Photo watermark ────────────────────────────────────────────────────

    public boolean isLocalizationEnabled() {
        // The watermark options default to true, so each part is shown until the user turns it
        // off.
        return prefs.getBoolean(KEY_PHOTO_LOCALIZATION, true);
    }

    public void setLocalizationEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_PHOTO_LOCALIZATION, enabled).apply();
    }

    public boolean isDateEnabled() {
        return prefs.getBoolean(KEY_PHOTO_DATE, true);
    }

    public void setDateEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_PHOTO_DATE, enabled).apply();
    }

    public boolean isTimeEnabled() {
        return prefs.getBoolean(KEY_PHOTO_TIME, true);
    }

    public void setTimeEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_PHOTO_TIME, enabled).apply();
    }

    public boolean isProjectNameEnabled() {
        return prefs.getBoolean(KEY_PHOTO_PROJECT_NAME, true);
    }

    public void setProjectNameEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_PHOTO_PROJECT_NAME, enabled).apply();
    }
}
