/*
 * Room DAO for a project's boreholes, stored in the Quabebex table and keyed by project and name.
 * Reads come either as LiveData for the list screen or as plain lists and single rows. A whole
 * borehole is saved through ElementDao's upsert inside a transaction. Two narrower updates rewrite
 * just the depth or just the header fields, matching the row by project and name.
 */
package com.pr.itsolutions.geoaid.types.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Transaction;

import com.pr.itsolutions.geoaid.types.Quabebex;

import java.util.List;

@Dao
public abstract class QuabebexDao extends ElementDao<Quabebex> {

    /**
     * Room emits a fresh list whenever the table changes; BoreholeViewModel observes it.
     */
    @Query("SELECT * FROM Quabebex WHERE project_id = :projectId")
    public abstract LiveData<List<Quabebex>> getAllProjectBoreholes(long projectId);

    @Query("SELECT * FROM Quabebex WHERE project_id = :projectId")
    public abstract List<Quabebex> getAllProjectBoreholesSimpleList(long projectId);

    /**
     * This returns null when the project has no borehole of that name.
     */
    @Query("SELECT * FROM Quabebex WHERE project_id = :projectId AND name = :name")
    public abstract Quabebex getQuabebex(long projectId, String name);

    @Override
    Quabebex find(long projectId, String name) {
        return getQuabebex(projectId, name);
    }

    /**
     * The lookup and the REPLACE insert of upsert run in one transaction.
     */
    @Transaction
    public void updateQuabebex(Quabebex quabebex, long projectId, String name) {
        upsert(quabebex, projectId, name);
    }

    /**
     * Only the depth column changes; when no row matches the project and name, nothing is written.
     */
    @Query("UPDATE Quabebex SET glebokoscProfilu = :depth WHERE project_id = :projectId AND name = :name")
    public abstract void updateQuabebexDepth(Double depth, long projectId, String name);

    /**
     * Only the listed header columns are rewritten; the row id and every other column stay as they
     * are.
     */
    @Query("UPDATE Quabebex SET data = :date, rzedna_geo = :rzedna_geo, dlugosc_geo = :dlugosc_geo, szerokosc_geo = :szerokosc_geo, "
            + "typWiercenia = :typWiercenia, typWiertnicy = :typWiertnicy, operator = :operator, nadzor = :nadzor, komentarz = :komentarz, "
            + "temperature = :temperature, waterTemperature = :waterTemperature, waterPh = :waterPh, weatherConditions = :weatherConditions "
            + "WHERE project_id = :projectId AND name = :name")
    public abstract void updateQuabebexData(String date, Double rzedna_geo, Double dlugosc_geo, Double szerokosc_geo, String typWiercenia,
                                            String typWiertnicy, String operator, String nadzor, String komentarz, String temperature,
                                            String waterTemperature, String waterPh, String weatherConditions, long projectId, String name);
}
