/*
 * An LPD is a project element whose results list Room stores as JSON; createLPD starts it with an
 * empty, non-null list.
 */
package com.pr.itsolutions.geoaid.types;

import androidx.room.Entity;
import androidx.room.Index;

import java.util.ArrayList;
import java.util.List;

/** A light dynamic plate test. */
@Entity(indices = {@Index(value = {"project_id", "name"}, unique = true)})
public class LPD extends ProjectElementBase {
    public List<LPDLevel> levels;

    public static LPD createLPD() {
        LPD lpd = new LPD();
        lpd.levels = new ArrayList<>();
        return lpd;
    }
}
