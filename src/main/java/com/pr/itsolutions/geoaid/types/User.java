/*
 * A logged-in account as a Room row, with all fields set by the one constructor.
 */
package com.pr.itsolutions.geoaid.types;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** The account that logged in on this device. */
@Entity
public class User {
    /**
     * Not generated; the caller supplies the id.
     */
    @PrimaryKey
    public Integer id;
    public String email;
    public String userName;
    public String password;

    public User(Integer id, String email, String userName, String password) {
        this.id = id;
        this.email = email;
        this.userName = userName;
        this.password = password;
    }
}
