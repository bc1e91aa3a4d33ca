package com.pr.itsolutions.geoaid.types;

/** The result of a light dynamic plate test: Evd and the compaction index Is. */
public class LPDLevel {
    /** A value not taken yet. */
    public static final double DOUBLE_DEFAULT = -1.0;

    /**
     * The value -1 keeps a value not yet measured apart from a real 0.
     */
    public double evd = DOUBLE_DEFAULT;
    public double is = DOUBLE_DEFAULT;
}
