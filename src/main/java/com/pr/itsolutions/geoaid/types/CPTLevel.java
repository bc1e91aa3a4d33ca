package com.pr.itsolutions.geoaid.types;

import app.geo.dictionary.GeoDictionaries;

/** One depth of a CPT: the two gauge readings and the soil met there. */
public class CPTLevel {
    /** A reading not taken yet. */
    public static final double DOUBLE_DEFAULT = -1.0;

    public double level;
    /**
     * The value -1 keeps a reading that was never taken apart from a real reading of 0.
     */
    public double qc = DOUBLE_DEFAULT;
    public double fs = DOUBLE_DEFAULT;
    /** Soil code; the first code of the dictionary means none. */
    public String grunt = GeoDictionaries.gruntShortNames[0];
}
