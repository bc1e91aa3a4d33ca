package com.pr.itsolutions.geoaid.types;

/** One 0.1 m step of a dynamic probe and its blow count. */
public class DPXLevel {
    /** A blow count not taken yet. */
    public static final int DEFAULT_INT = -1;
    public static final double DOUBLE_DEFAULT = -1.0;

    public double level;
    /**
     * The value -1 keeps a step not yet driven apart from a real count of 0 blows.
     */
    public int iloscUderzen = DEFAULT_INT;
}
