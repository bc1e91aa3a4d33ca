/*
 * Declares the Room database over nine entity tables with the shared type converters, and hands
 * out one lazily built instance through getInstance. Callers reach each table through the DAO
 * getters, whose code Room generates.
 */
package com.pr.itsolutions.geoaid.helper;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.types.CPT;
import com.pr.itsolutions.geoaid.types.Converters;
import com.pr.itsolutions.geoaid.types.Core;
import com.pr.itsolutions.geoaid.types.DPX;
import com.pr.itsolutions.geoaid.types.LPD;
import com.pr.itsolutions.geoaid.types.PhotoUploadEntry;
import com.pr.itsolutions.geoaid.types.Project;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.User;
import com.pr.itsolutions.geoaid.types.VSS;
import com.pr.itsolutions.geoaid.types.dao.CPTDao;
import com.pr.itsolutions.geoaid.types.dao.CoreDao;
import com.pr.itsolutions.geoaid.types.dao.DPXDao;
import com.pr.itsolutions.geoaid.types.dao.GroupProjectDao;
import com.pr.itsolutions.geoaid.types.dao.LPDDao;
import com.pr.itsolutions.geoaid.types.dao.PhotosDao;
import com.pr.itsolutions.geoaid.types.dao.ProjectDao;
import com.pr.itsolutions.geoaid.types.dao.QuabebexDao;
import com.pr.itsolutions.geoaid.types.dao.UserDao;
import com.pr.itsolutions.geoaid.types.dao.VSSDao;

/**
 * The app's database. Main-thread queries are allowed, since the edit-permission check
 * (AppUtils.canEditProject) runs on the UI thread.
 */
@Database(entities = {Project.class, Quabebex.class, Core.class, CPT.class, DPX.class, LPD.class, VSS.class,
        PhotoUploadEntry.class, User.class}, version = RoomDBInstance.VERSION)
@TypeConverters(Converters.class)
public abstract class RoomDBInstance extends RoomDatabase {
    /** Also the db_version of new projects. */
    public static final int VERSION = 15;

    // Built on the first getInstance call and kept for the life of the process.
    private static RoomDBInstance instance;

    // Synchronized so that two threads calling at once cannot build two databases over the same
    // file.
    public static synchronized RoomDBInstance getInstance() {
        if (instance == null) {
            // Reads AppController.appContext, so the Application's onCreate must have run. No
            // migrations are added here, so raising VERSION after a schema change makes Room throw
            // when it opens the file.
            instance = Room.databaseBuilder(AppController.appContext, RoomDBInstance.class, "projects.db")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }

    // Abstract: Room supplies the implementation of every DAO getter below.
    public abstract ProjectDao projectDao();

    public abstract GroupProjectDao groupProjectDao();

    public abstract QuabebexDao quabebexDao();

    public abstract CoreDao coreDao();

    public abstract CPTDao cptDao();

    public abstract DPXDao dpxDao();

    public abstract LPDDao lpdDao();

    public abstract VSSDao vssDao();

    public abstract PhotosDao photosDao();

    public abstract UserDao userDao();
}
