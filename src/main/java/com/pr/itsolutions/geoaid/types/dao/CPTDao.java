/*
 * Reads CPT rows of a project as LiveData or as a plain list, and looks one up by project and
 * name. updateCPT passes a CPT to the inherited upsert inside one Room transaction.
 */
package com.pr.itsolutions.geoaid.types.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Transaction;

import com.pr.itsolutions.geoaid.types.CPT;

import java.util.List;

@Dao
public abstract class CPTDao extends ElementDao<CPT> {

    @Query("SELECT * FROM CPT WHERE project_id = :projectId")
    public abstract LiveData<List<CPT>> getAllProjectCPTs(long projectId);

    @Query("SELECT * FROM CPT WHERE project_id = :projectId")
    public abstract List<CPT> getAllProjectCPTsSimpleList(long projectId);

    /**
     * The unique index on project_id and name allows at most one match; no match gives null.
     */
    @Query("SELECT * FROM CPT WHERE project_id = :projectId AND name = :name")
    public abstract CPT getCPT(long projectId, String name);

    @Override
    CPT find(long projectId, String name) {
        return getCPT(projectId, name);
    }

    @Transaction
    public void updateCPT(CPT cpt, long projectId, String name) {
        upsert(cpt, projectId, name);
    }
}
