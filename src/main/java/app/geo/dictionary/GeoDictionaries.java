/*
 * Holds the app's dictionary tables as static fields, filled when the class is first initialised.
 * Fixed lists come straight from string-array resources through loadArray. The soil name tables
 * and the code-to-type map are built by loadGroundNames, either from resources or from the
 * dictionary entries stored in the user session. After those tables are set, the static
 * initializer passes the session's entry and selected soils to AppUtils. loadGroundNames is public
 * and can be called again later to replace the soil tables, while the other resource arrays are
 * final and keep their first loaded contents.
 */
package app.geo.dictionary;

import androidx.annotation.NonNull;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.DictionaryEntry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Tablice słownikowe ładowane z zasobów oraz klucze używane w aplikacji.
 */
public final class GeoDictionaries {

    /**
     * Several constants share a code: DPL, DPM, DPH and DPSH all carry 4, and their G variants all
     * carry 5. The code therefore does not identify a single constant, and a lookup by code alone
     * cannot tell them apart.
     */
    public enum SoilCode {
        SL(0),   SG(1),
        RL(2),   RG(3),
        DPL(4),  DPLG(5),
        DPM(4),  DPMG(5),
        DPH(4),  DPHG(5),
        DPSH(4), DPSHG(5),
        CPT(6),  CPTG(7),
        LPD(8),   LPDG(9),
        VSS(10),  VSSG(11);

        public final int code;

        SoilCode(int code) {
            this.code = code;
        }

        /**
         * Upper-cases the input before Enum.valueOf, so "cpt" and "CPT" both give CPT. A null
         * input yields null, but an unknown name makes valueOf throw IllegalArgumentException
         * instead of returning null.
         */
        public static SoilCode fromString(String value) {
            if (value == null) return null;
            return SoilCode.valueOf(value.toUpperCase());
        }

        @NonNull
        @Override
        public String toString() {
            // Lower-cases the constant name, so CPTG prints as "cptg". fromString accepts this
            // form back because it upper-cases its input first.
            return super.toString().toLowerCase();
        }
    }

    /**
     * Needs AppController.appContext to be set before this class is first touched, because the
     * static arrays and the static initializer call it during class loading.
     */
    static String[] loadArray(int resId) {
        // Each call fetches a fresh array from the resources. An unknown resId makes
        // getStringArray throw Resources.NotFoundException.
        return AppController.appContext.getResources().getStringArray(resId);
    }

    // ─── Grunty / klasyfikacja ────────────────────────────────────────────────

    public static String[] gruntFullNames;
    public static String[] gruntShortNames;
    public static String[] ecFullNames;
    public static String[] ecShortNames;
    public static String[] ecFg;
    public static String[] ecFd1;
    public static String[] ecFd2;
    public static List<String> entryNames;
    public static List<String> entryShortNames;
    public static int[]    entryIndexes;
    public static List<String> selectedNames;
    public static int[]    selectedIndexes;
    /** Kod PN → typ gruntu. */
    public static HashMap<String, String> typeByShortName;

    // ─── Klucze i stałe ──────────────────────────────────────────────────────
    public static String      projectNameKey         = "project_name";
    public static String      projectIdKey           = "project_id";
    /**
     * This is a boxed Long, so comparing it to another Long with == checks identity. Use equals or
     * unboxing to compare against the value -1.
     */
    public static Long        unsetId                = -1L;
    public static String      surveyTypeKey          = "typ_badania";
    public static String      uploadProjectKey        = "upload_project";
    public static String      vssTypeKey             = "vss_type";
    public static String      isoStandardKey         = "iso_norma";
    public static String      dpxDepthKey            = "dpx_depth";
    public static String      quabebexDepthKey       = "quabebex_depth";
    public static String      quabebexNameKey        = "quabebex_name";
    public static String      coreLevelKey           = "core_level";
    public static String      levelPhotosHashKey     = "level_photos_hash";
    public static String      quabebexExistsKey      = "quabebex_exists";
    public static String      dpxNameKey             = "DPXname";
    public static String        dpxExistsKey           = "dpx_exists";
    public static String      positionKey            = "position";
    public static String      insertKey              = "insert";
    public static String      triggerDictionaryUpdateKey = "trigger_dictionary_update";
    public static String      quabebexDiameterKey    = "srednica_wiercenia";
    public static String      stepLengthKey          = "dlugosc_kroku";

    // ─── Tablice z zasobów ───────────────────────────────────────────────────
    public static final String[] plasticityFull        = loadArray(R.array.plastycznosc_pelna_array);
    public static final String[] plasticityShort       = loadArray(R.array.plastycznosc_skrot_array);
    public static final String[] stratigraphy          = loadArray(R.array.stratygrafia_array);
    public static final String[] stratigraphyShort    = loadArray(R.array.stratygrafia_skrot_array);
    public static final String[] interbeddingFull      = loadArray(R.array.przewarstwienie_pelna_array);
    public static final String[] interbeddingShort     = loadArray(R.array.przewarstwienie_skrot_array);
    public static final String[] drillingType          = loadArray(R.array.typ_wiercenia_array);
    public static final String[] moistureFull          = loadArray(R.array.wilgotnosc_pelna_array);
    public static final String[] moistureShort         = loadArray(R.array.wilgotnosc_skrot_array);
    public static final String[] projectTypes          = loadArray(R.array.typy_projektow);
    public static final String[] densityFull           = loadArray(R.array.zageszczenie_pelna_array);
    public static final String[] densityShort          = loadArray(R.array.zageszczenie_skrot_array);
    public static final String[] originFull            = loadArray(R.array.geneza_pelna_array);
    public static final String[] originShort           = loadArray(R.array.geneza_skrot_array);
    public static final String[] formats               = loadArray(R.array.format_array);
    public static final String[] scale                 = loadArray(R.array.skala_array);
    public static final String[] carbonateContent      = loadArray(R.array.caco3_array);
    public static final String[] vss45Mpa              = loadArray(R.array.vss_45_mpa_array);
    public static final String[] vss35Mpa              = loadArray(R.array.vss_35_mpa_array);
    public static final String[] vss25Mpa              = loadArray(R.array.vss_25_mpa_array);
    public static final String[] vssTypes              = loadArray(R.array.vss_types_array);
    public static final String[] hclReaction           = loadArray(R.array.hcl_array);
    public static final String[] thielTest             = loadArray(R.array.thiel_array);
    public static final String[] rockConditionFull     = loadArray(R.array.stan_gruntu_skaly_array);
    public static final String[] rockConditionShort    = loadArray(R.array.stan_gruntu_skaly_skrot_array);
    public static final String[] rockHardness          = loadArray(R.array.stopien_twardości_skaly_array);
    public static final String[] rockJointing          = loadArray(R.array.char_spekan_array);
    public static final String[] rockWeathering        = loadArray(R.array.stopien_zwietrzenia_skaly_array);
    public static final String[] coreDiameter          = loadArray(R.array.srednica_rdzeniowania_array);
    public static final String[] coringType            = loadArray(R.array.typ_rdzeniowania_array);
    public static final String[] sampleCategory        = loadArray(R.array.kategoria_proby_array);
    public static final String[] moistureIso           = loadArray(R.array.wilgotnosc_iso);
    public static final String[] moistureIsoShort      = loadArray(R.array.wilgotnosc_iso_short);
    public static final String[] plasticityIso         = loadArray(R.array.plastycznosc_iso);
    public static final String[] cohesionIso           = loadArray(R.array.spojnosc_iso);
    public static final String[] cohesionIsoShort      = loadArray(R.array.spojnosc_iso_short);
    public static final String[] dilatancyIso          = loadArray(R.array.dylatancja_iso);
    public static final String[] compactnessIso        = loadArray(R.array.zwiezlosc_iso);
    public static final String[] feelIso               = loadArray(R.array.odczucie_iso);
    public static final String[] feelIsoShort          = loadArray(R.array.odczucie_iso_short);
    public static final String[] consistencyIso        = loadArray(R.array.konsystencja_iso);
    public static final String[] consistencyIsoShort   = loadArray(R.array.konsystencja_iso_short);
    public static final String[] roundnessIso          = loadArray(R.array.obtoczenie_iso);
    public static final String[] roundnessIsoShort    = loadArray(R.array.obtoczenie_iso_short);
    public static final String[] shapeIso              = loadArray(R.array.forma_iso);
    public static final String[] shapeIsoShort         = loadArray(R.array.forma_iso_short);
    public static final String[] surfaceIso            = loadArray(R.array.powierzchnia_iso);
    public static final String[] surfaceIsoShort       = loadArray(R.array.powierzchnia_iso_short);
    public static final String[] hclIso                = loadArray(R.array.hcl_iso);
    public static final String[] hclIsoShort           = loadArray(R.array.hcl_iso_short);
    public static final String[] organicIso            = loadArray(R.array.organika_iso);
    public static final String[] organicIsoShort       = loadArray(R.array.organika_iso_short);
    public static final String[] soilTypeIso         = loadArray(R.array.typ_gruntu_iso);
    public static final String[] fractionDescriptionIso = loadArray(R.array.opis_frakcji_iso);
    public static final String[] discontinuityBeddingIso = loadArray(R.array.warstwowanie_nieciaglosci_iso);
    public static final String[] discontinuityBeddingIsoShort = loadArray(R.array.warstwowanie_nieciaglosci_iso_short);
    public static final String[] interbeddingIsoShort = loadArray(R.array.przewarstwienie_iso_skrot_array);

    // ─── Metody ──────────────────────────────────────────────────────────────


    static HashMap<String, String> buildTypeMap() {
        // The limit of 2 splits each resource line at the first | only, so "A|B|C" maps A to
        // "B|C". A line without | yields a single part, and reading parts[1] then throws
        // ArrayIndexOutOfBoundsException. If a code repeats, the type from its last line is kept.
        HashMap<String, String> map = new HashMap<>();
        String[] lines = AppController.appContext.getResources().getStringArray(R.array.klasyfikacja_gruntow);
        for (String line : lines) {
            // każda pozycja ma postać "kod|typ"
            String[] parts = line.split("\\|", 2);
            map.put(parts[0], parts[1]);
        }
        return map;
    }

    /**
     * Creates a new UserSession over the app context. It passes the entry soils and the
     * short-entry-names flag to updateSelectedLabels, then the selected soils and the
     * short-selected-names flag to updateSelectedCodes. The static block calls it only after
     * loadGroundNames has set the soil tables.
     */
    static void syncDictionaries() {
        UserSession session = new UserSession(AppController.appContext);
        AppUtils.updateSelectedLabels(session.getEntrySoils(), session.useShortEntryNames());
        AppUtils.updateSelectedCodes(session.getSelectedSoils(), session.useShortSelectedNames());
    }

    /**
     * The source depends only on whether the session returns null. Null falls back to resources,
     * while any list, even an empty one, takes the session branch.
     */
    public static void loadGroundNames() {
        UserSession session = new UserSession(AppController.appContext);
        List<DictionaryEntry> entries = session.getDictionaryEntries();
        if (entries == null) {
            // Brak słownika w sesji — nazwy z zasobów, pola EC puste
            gruntFullNames  = loadArray(R.array.grunt_pelna_array);
            gruntShortNames = loadArray(R.array.grunt_skrot_array);
            typeByShortName = buildTypeMap();
            // The EC name fields now point at the same array objects as the PN ones, so a write
            // through either field is seen by both.
            ecShortNames = gruntShortNames; // same codes as PN
            ecFullNames  = gruntFullNames;
            // The EC parameter columns get one empty string per full name, so lookups by the same
            // index stay in bounds. They are sized by gruntFullNames, not by gruntShortNames.
            ecFg         = new String[gruntFullNames.length]; Arrays.fill(ecFg, "");
            ecFd1        = new String[gruntFullNames.length]; Arrays.fill(ecFd1, "");
            ecFd2        = new String[gruntFullNames.length]; Arrays.fill(ecFd2, "");
        } else {
            // Słownik z sesji; pozycja 0 to pusty wpis "—"
            String[] fullNames   = new String[entries.size() + 1];
            String[] shortNames  = new String[entries.size() + 1];
            String[] ecFullArr   = new String[entries.size() + 1];
            String[] ecShortArr  = new String[entries.size() + 1];
            String[] ecFgArr     = new String[entries.size() + 1];
            String[] ecFd1Arr    = new String[entries.size() + 1];
            String[] ecFd2Arr    = new String[entries.size() + 1];

            HashMap<String, String> map = new HashMap<>();
            fullNames[0]  = "—"; shortNames[0] = "—";
            ecFullArr[0]  = "—"; ecShortArr[0] = "—";
            ecFgArr[0]    = "—"; ecFd1Arr[0]   = "—"; ecFd2Arr[0] = "—";
            // The placeholder short name maps to type "organiczne". Looking up the type of the
            // empty choice therefore returns that value instead of null.
            map.put("—", "organiczne");
            for (int i = 0; i < entries.size(); i++) {
                fullNames[i+1]  = entries.get(i).pn_full;
                shortNames[i+1] = entries.get(i).pn_short;
                ecFullArr[i+1]  = entries.get(i).ec_full;
                ecShortArr[i+1] = entries.get(i).ec_short;
                ecFgArr[i+1]    = entries.get(i).ec_fg;
                ecFd1Arr[i+1]   = entries.get(i).ec_fd1;
                ecFd2Arr[i+1]   = entries.get(i).ec_fd2;
                // If two entries share a pn_short, the later entry's typ wins in the map, while
                // both entries stay in the arrays.
                map.put(entries.get(i).pn_short, entries.get(i).typ);
            }
            // The fields are assigned only after the loop finishes. If the loop throws partway,
            // for example on a null element in the list, the previous tables stay in place.
            gruntFullNames  = fullNames;
            gruntShortNames = shortNames;
            ecFullNames = ecFullArr; ecShortNames = ecShortArr;
            ecFg = ecFgArr; ecFd1 = ecFd1Arr; ecFd2 = ecFd2Arr;
            typeByShortName = map;
        }
    }

    static { loadGroundNames(); syncDictionaries(); }
}
