/*
 * Reads Core rows of a project and finds one by project and name. It saves one through the
 * inherited upsert in a transaction, and can also update single columns in place without loading
 * the row.
 */
package com.pr.itsolutions.geoaid.types.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Query;
import androidx.room.Transaction;

import com.pr.itsolutions.geoaid.types.Core;

import java.util.List;

@Dao
public abstract class CoreDao extends ElementDao<Core> {

    @Query("SELECT * FROM Core WHERE project_id = :projectId")
    public abstract LiveData<List<Core>> getAllProjectCores(long projectId);

    @Query("SELECT * FROM Core WHERE project_id = :projectId")
    public abstract List<Core> getAllProjectCoresSimpleList(long projectId);

    @Query("SELECT * FROM Core WHERE project_id = :projectId AND name = :name")
    public abstract Core getCore(long projectId, String name);

    @Override
    Core find(long projectId, String name) {
        return getCore(projectId, name);
    }

    @Transaction
    public void updateCore(Core core, long projectId, String name) {
        upsert(core, projectId, name);
    }

    /**
     * Only glebokoscOdwiertu changes; a project and name with no row update nothing.
     */
    @Query("UPDATE Core SET glebokoscOdwiertu = :depth WHERE project_id = :projectId AND name = :name")
    public abstract void updateCoreDepth(Double depth, long projectId, String name);

    /**
     * date is written as given, and Converters.toDate reads text that does not parse back as
     * today, so pass text made by Converters.fromDate.
     */
    @Query("UPDATE Core SET data = :date, rzedna_geo = :rzedna_geo, dlugosc_geo = :dlugosc_geo, szerokosc_geo = :szerokosc_geo, "
            + "typWiercenia = :typWiercenia, typWiertnicy = :typWiertnicy, operator = :operator, nadzor = :nadzor, komentarz = :komentarz "
            + "WHERE project_id = :projectId AND name = :name")
    public abstract void updateCoreData(String date, Double rzedna_geo, Double dlugosc_geo, Double szerokosc_geo, String typWiercenia,
                                        String typWiertnicy, String operator, String nadzor, String komentarz, long projectId, String name);

    /**
     * Room matches the row by the primary key id, so a Core built by hand with id 0 deletes no
     * stored row.
     */
    @Delete
    public abstract void deleteCore(Core core);
}
