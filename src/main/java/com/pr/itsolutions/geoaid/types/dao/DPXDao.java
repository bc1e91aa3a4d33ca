/*
 * Reads DPX rows of a project as LiveData, which re-runs when the table changes, or as a plain
 * list. updateDPX saves one through the inherited upsert in a Room transaction.
 */
package com.pr.itsolutions.geoaid.types.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Transaction;

import com.pr.itsolutions.geoaid.types.DPX;

import java.util.List;

@Dao
public abstract class DPXDao extends ElementDao<DPX> {

    @Query("SELECT * FROM DPX WHERE project_id = :projectId")
    public abstract LiveData<List<DPX>> getAllProjectDPXs(long projectId);

    @Query("SELECT * FROM DPX WHERE project_id = :projectId")
    public abstract List<DPX> getAllProjectDPXsSimpleList(long projectId);

    /**
     * The unique project_id and name index allows at most one row; no match gives null.
     */
    @Query("SELECT * FROM DPX WHERE project_id = :projectId AND name = :name")
    public abstract DPX getDPX(long projectId, String name);

    @Override
    DPX find(long projectId, String name) {
        return getDPX(projectId, name);
    }

    @Transaction
    public void updateDPX(DPX dpx, long projectId, String name) {
        upsert(dpx, projectId, name);
    }
}
