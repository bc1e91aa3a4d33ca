package com.pr.itsolutions.geoaid.types;

import androidx.room.Entity;
import androidx.room.Index;

import java.util.ArrayList;
import java.util.List;

/** A dynamic probe (DPL, DPM, DPH, DPSH): blows per 0.1 m. */
@Entity(indices = {@Index(value = {"project_id", "name"}, unique = true)})
public class DPX extends ProjectElementBase {
    private static final double LEVEL_STEP = 0.1;

    public List<DPXLevel> levels;

    public static DPX createDpx() {
        DPX dpx = new DPX();
        dpx.levels = new ArrayList<>();
        return dpx;
    }

    /** Levels every 0.1 m from 0 down to depth, no blows counted yet. */
    public void fillInitialDpxLevels(double depth) {
        levels = new ArrayList<>();
        // The slack keeps the last step: 3 * 0.1 is 0.30000000000000004, so depth 0.3 still gives
        // four levels, 0.0 to 0.3.
        for (int i = 0; i * LEVEL_STEP <= depth + 1e-9; i++) {
            DPXLevel level = new DPXLevel();
            level.level = i * LEVEL_STEP;
            levels.add(level);
        }
    }
}
