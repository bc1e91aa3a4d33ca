package com.pr.itsolutions.geoaid.types;

import androidx.room.PrimaryKey;

/**
 * What every element of a project (borehole, core, probe) holds; each element table has these
 * columns. An element is found by its project and its name. The public fields are also the JSON
 * names of uploads and imports.
 */
public class ProjectElementBase {
    /** A coordinate that is not set. */
    public static final double DEFAULT_GEO = 0.0;

    /**
     * Each element table gets its own generated id. The unique (project_id, name) index is what
     * lookups use.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String name;
    public long project_id;
    public int user_id;
    public String projectName;
    /** The user who measured the element in a group project; null while nobody has. */
    public Integer global_user_id;
    public String komentarz = "";
    /**
     * A coordinate of 0.0 means unset, so a real 0 cannot be told from a missing one.
     */
    public Double szerokosc_geo = DEFAULT_GEO;
    public Double dlugosc_geo = DEFAULT_GEO;
    public Double rzedna_geo = DEFAULT_GEO;
}
