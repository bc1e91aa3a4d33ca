/*
 * A CPT is a project element whose levels list Room stores as JSON; fillInitialCPTLevels swaps
 * that list for blank levels every 0.2 m.
 */
package com.pr.itsolutions.geoaid.types;

import androidx.room.Entity;
import androidx.room.Index;

import java.util.ArrayList;
import java.util.List;

/** A static cone penetration test. */
@Entity(indices = {@Index(value = {"project_id", "name"}, unique = true)})
public class CPT extends ProjectElementBase {
    private static final double LEVEL_STEP = 0.2;

    public String operator;
    public String nadzor;
    public List<CPTLevel> levels;

    public static CPT createCPT() {
        CPT cpt = new CPT();
        cpt.levels = new ArrayList<>();
        return cpt;
    }

    /** Empty levels every 0.2 m from 0 down to depth. */
    public void fillInitialCPTLevels(double depth) {
        // A new list is made, so any readings already in levels are dropped.
        levels = new ArrayList<>();
        // The 1e-9 slack keeps the last step: for depth 0.6, 3 * 0.2 is 0.6000000000000001, which
        // alone would exceed 0.6.
        for (int i = 0; i * LEVEL_STEP <= depth + 1e-9; i++) {
            CPTLevel level = new CPTLevel();
            level.level = i * LEVEL_STEP;
            levels.add(level);
        }
    }
}
