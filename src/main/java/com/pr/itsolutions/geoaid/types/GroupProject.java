package com.pr.itsolutions.geoaid.types;

/**
 * A group project offered by the server: the project data its master entered and, as JSON, the
 * points (GroupProjectPoint) to survey.
 */
public class GroupProject {
    public String project_name;
    public String inwestor;
    public String zleceniodawca;
    public String rejon;
    public String miasto;
    public String gmina;
    public String powiat;
    public String projectDate;
    public String type;
    /** The master's e-mail. */
    public String master;
    /**
     * Boxed, so it may arrive null; the group Project constructor treats null as false.
     */
    public Boolean iso;
    public Long masterId;
    /**
     * JSON text, parsed into GroupProjectPoint objects separately from this class.
     */
    public String points;
    public int creation_timestamp;
}
