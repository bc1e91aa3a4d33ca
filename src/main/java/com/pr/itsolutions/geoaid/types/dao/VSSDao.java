/*
 * Room DAO for a project's VSS rows; saving goes through ElementDao's name-keyed upsert.
 */
package com.pr.itsolutions.geoaid.types.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Transaction;

import com.pr.itsolutions.geoaid.types.VSS;

import java.util.List;

@Dao
public abstract class VSSDao extends ElementDao<VSS> {

    /**
     * Room re-runs this query and emits a new list whenever the VSS table changes; VssViewModel
     * observes it.
     */
    @Query("SELECT * FROM VSS WHERE project_id = :projectId")
    public abstract LiveData<List<VSS>> getAllProjectVSSs(long projectId);

    @Query("SELECT * FROM VSS WHERE project_id = :projectId")
    public abstract List<VSS> getAllProjectVSSsSimpleList(long projectId);

    @Query("SELECT * FROM VSS WHERE project_id = :projectId AND name = :name")
    public abstract VSS getVSS(long projectId, String name);

    @Override
    VSS find(long projectId, String name) {
        return getVSS(projectId, name);
    }

    @Transaction
    public void updateVSS(VSS vss, long projectId, String name) {
        upsert(vss, projectId, name);
    }
}
