/*
 * Stores the logged-in user; REPLACE makes a second insert with the same key overwrite the earlier
 * row.
 */
package com.pr.itsolutions.geoaid.types.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import com.pr.itsolutions.geoaid.types.User;

@Dao
public interface UserDao {
    /** Every login stores the user again. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertUser(User user);
}
