package com.pr.itsolutions.geoaid.types.dao;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

/**
 * Group projects are the Project rows that carry a masterId.
 */
@Dao
public interface GroupProjectDao {
    /** The server ids (masterId) of the group projects the user has added. */
    @Query("SELECT masterId FROM Project WHERE user_id = :userId AND masterId IS NOT NULL")
    List<Long> getUserAddedGroupProjects(int userId);
}
