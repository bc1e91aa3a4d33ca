/*
 * A VSS is a project element whose load steps Room stores as JSON; createVSS starts it with an
 * empty list and vssType 0.
 */
package com.pr.itsolutions.geoaid.types;

import androidx.room.Entity;
import androidx.room.Index;

import java.util.ArrayList;
import java.util.List;

/** A static plate load test (VSS) at 25, 35 or 45 MPa. */
@Entity(indices = {@Index(value = {"project_id", "name"}, unique = true)})
public class VSS extends ProjectElementBase {
    public int vssType;
    public List<VSSLevel> levels;

    public static VSS createVSS() {
        VSS vss = new VSS();
        vss.levels = new ArrayList<>();
        return vss;
    }
}
