/*
 * Robolectric test of the soil dictionaries loaded from resources. After loading, it checks that
 * the full and short soil names are parallel arrays starting with an em dash. It also checks that
 * every code has a type in typeByShortName, otherwise TypGruntu.getType would quietly give BRAK.
 * It then checks that every pair of full and short option arrays has equal length, that a few
 * known codes are present, and that there are ten project types.
 */
package app.geo.dictionary;

import static app.geo.dictionary.GeoDictionaries.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.types.enums.TypGruntu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GeoDictionariesTest {

    @Test
    public void resourceDictionaryHasParallelArraysAndATypeForEveryCode() {
        // The arrays are filled only by loadGroundNames, so it must run before any check.
        loadGroundNames();
        assertEquals(gruntFullNames.length, gruntShortNames.length);
        assertEquals(AppUtils.EM_DASH, gruntFullNames[0]);
        assertEquals(AppUtils.EM_DASH, gruntShortNames[0]);
        // The message is the code, so a failure names the code with no type.
        for (String code : gruntShortNames) {
            assertTrue(code, typeByShortName.containsKey(code));
        }
        assertEquals(TypGruntu.Typ.SKALA, TypGruntu.getType("Gr"));
        assertEquals(TypGruntu.Typ.SPOISTY, TypGruntu.getType("G"));

        String[][][] pairs = {{plasticityFull, plasticityShort}, {stratigraphy, stratigraphyShort},
                {interbeddingFull, interbeddingShort}, {moistureFull, moistureShort}, {densityFull, densityShort},
                {originFull, originShort}, {rockConditionFull, rockConditionShort}, {moistureIso, moistureIsoShort},
                {cohesionIso, cohesionIsoShort}, {feelIso, feelIsoShort}, {consistencyIso, consistencyIsoShort},
                {roundnessIso, roundnessIsoShort}, {shapeIso, shapeIsoShort}, {surfaceIso, surfaceIsoShort},
                {hclIso, hclIsoShort}, {organicIso, organicIsoShort}, {discontinuityBeddingIso, discontinuityBeddingIsoShort}};
        // Each assertion's message is the short array, which shows which pair differs in length.
        for (String[][] pair : pairs) {
            assertEquals(Arrays.toString(pair[1]), pair[0].length, pair[1].length);
        }
        assertTrue(Arrays.asList(densityShort).containsAll(Arrays.asList("ln", "szg", "zg", "bzg")));
        assertTrue(Arrays.asList(plasticityShort).containsAll(Arrays.asList("pzw", "tpl", "pl", "mpl")));
        // The project type list must hold exactly ten entries.
        assertEquals(10, projectTypes.length);
    }
}
