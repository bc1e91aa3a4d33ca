package com.pr.itsolutions.geoaid.types;

/** A point of a group project: where and how deep to survey. */
public class GroupProjectPoint {
    public String name;
    /**
     * The fields are boxed, so values the server left out stay null instead of becoming 0.
     */
    public Double depth;
    public String notes;
    public Double X;
    public Double Y;
    public Double Z;
    public Double coreStep;
    public String coreDiameter;
    public Integer vssType;
}
