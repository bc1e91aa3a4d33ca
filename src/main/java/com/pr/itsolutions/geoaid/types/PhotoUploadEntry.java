package com.pr.itsolutions.geoaid.types;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** Photos of one element waiting for PhotosUploader to send them. */
@Entity
public class PhotoUploadEntry {
    /**
     * The constructor leaves id at 0, which Room treats as unset and replaces with a generated key
     * on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public int user_id;
    public String project_name;
    public Long project_id;
    public String test_name;
    public String user_email;
    /** The level suffix of core photos, null for other photos. */
    public String subdir;
    /** The local folder of one level's photos, null for other photos. */
    public String local_subdir;

    /**
     * Room can build rows through this constructor because its parameters match the column names.
     */
    public PhotoUploadEntry(int user_id, String project_name, Long project_id, String test_name, String user_email, String subdir, String local_subdir) {
        this.user_id = user_id;
        this.project_name = project_name;
        this.project_id = project_id;
        this.test_name = test_name;
        this.user_email = user_email;
        this.subdir = subdir;
        this.local_subdir = local_subdir;
    }
}
