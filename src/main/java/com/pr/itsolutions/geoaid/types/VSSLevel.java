package com.pr.itsolutions.geoaid.types;

/** One load step of a VSS test: its pressure label, time and settlement. */
public class VSSLevel {
    /** A value not taken yet. */
    public static final double DOUBLE_DEFAULT = -1.0;

    /**
     * The pressure is a text label, not a number. Jackson builds levels through the private no-arg
     * constructor.
     */
    public String pressure;
    public double time = DOUBLE_DEFAULT;
    public double deformation = DOUBLE_DEFAULT;

    /** For Jackson. */
    private VSSLevel() {
    }

    /**
     * Code outside Jackson must name the pressure when making a level.
     */
    public VSSLevel(String pressure) {
        this.pressure = pressure;
    }
}
