/*
 * Holds each user's queue of photo upload entries, which are read back by user id and removed one
 * at a time.
 */
package com.pr.itsolutions.geoaid.types.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.pr.itsolutions.geoaid.types.PhotoUploadEntry;

import java.util.List;

@Dao
public interface PhotosDao {
    /**
     * Without an onConflict strategy, Room uses ABORT, so a duplicate key throws.
     */
    @Insert
    void insertEntry(PhotoUploadEntry entry);

    @Query("SELECT * FROM PhotoUploadEntry WHERE user_id = :userId")
    List<PhotoUploadEntry> getAllEntries(int userId);

    @Delete
    void deleteEntry(PhotoUploadEntry entry);
}
