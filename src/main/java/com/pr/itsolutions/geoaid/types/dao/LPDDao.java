/*
 * Room DAO for a project's LPD rows; saving goes through ElementDao's name-keyed upsert.
 */
package com.pr.itsolutions.geoaid.types.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Transaction;

import com.pr.itsolutions.geoaid.types.LPD;

import java.util.List;

@Dao
public abstract class LPDDao extends ElementDao<LPD> {

    /**
     * Room re-runs this query and emits a new list whenever the LPD table changes; LpdViewModel
     * observes it.
     */
    @Query("SELECT * FROM LPD WHERE project_id = :projectId")
    public abstract LiveData<List<LPD>> getAllProjectLPDs(long projectId);

    @Query("SELECT * FROM LPD WHERE project_id = :projectId")
    public abstract List<LPD> getAllProjectLPDsSimpleList(long projectId);

    @Query("SELECT * FROM LPD WHERE project_id = :projectId AND name = :name")
    public abstract LPD getLPD(long projectId, String name);

    @Override
    LPD find(long projectId, String name) {
        return getLPD(projectId, name);
    }

    @Transaction
    public void updateLPD(LPD lpd, long projectId, String name) {
        upsert(lpd, projectId, name);
    }
}
