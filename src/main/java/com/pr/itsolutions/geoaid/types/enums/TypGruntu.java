package com.pr.itsolutions.geoaid.types.enums;

import app.geo.dictionary.GeoDictionaries;

/** The kind of a PN soil code, from the type the soil dictionary gives it. */
public class TypGruntu {

    /**
     * BRAK also covers codes the dictionary does not know.
     */
    public enum Typ {
        BRAK, ORGANICZNE, SKALA, SPOISTY, NIESPOISTY
    }

    /** "sp" cohesive, "nsp" non-cohesive, "organiczne", "skala" rock; fills ("nasypy") and unknown codes BRAK. */
    public static Typ getType(String shortCode) {
        String type = GeoDictionaries.typeByShortName.get(shortCode);
        // A code with no entry gives BRAK rather than an error.
        if (type == null) return Typ.BRAK;
        // The type is known to be non-null here, which a switch on a String needs.
        switch (type) {
            case "sp": return Typ.SPOISTY;
            case "nsp": return Typ.NIESPOISTY;
            case "organiczne": return Typ.ORGANICZNE;
            case "skala": return Typ.SKALA;
            default: return Typ.BRAK;
        }
    }
}
