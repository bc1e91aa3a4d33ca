package com.pr.itsolutions.geoaid.types;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.pr.itsolutions.geoaid.helper.RoomDBInstance;

import java.util.List;

/**
 * A survey project. A user has one project of a name: inserting a second one is refused. A group
 * project, added from the server, has the type code ending in "g", its master's e-mail and the
 * server's id (masterId); its own project has an empty masterEmail.
 */
@Entity(indices = {@Index(value = {"nazwa", "user_id"}, unique = true)})
public class Project {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String nazwa;
    public String userName;
    public int user_id;
    public String inwestor;
    public String zleceniodawca;
    public String rejon;
    public String miasto;
    public String gmina;
    public String powiat;
    public String projectDate;
    public String projectType;
    // An empty string, never null, marks the user's own project.
    public String masterEmail = "";
    public boolean iso;
    public Long masterId;
    public Long globalId;
    /** The database version the project was made with; from 15 on, photos sit under the project id. */
    public int db_version = RoomDBInstance.VERSION;
    public String sharelink;

    /** The elements sent with the project in an upload. */
    @Ignore
    public List<Quabebex> boreholes;
    @Ignore
    public List<DPX> dpxs;
    @Ignore
    public List<CPT> cpts;
    @Ignore
    public List<VSS> vsss;
    @Ignore
    public List<LPD> lpds;
    @Ignore
    public List<Core> cores;

    // Room builds rows through this constructor; the others are @Ignore so Room does not pick
    // them.
    public Project() {
    }

    @Ignore
    public Project(String nazwa, String userName, String inwestor, String zleceniodawca, String rejon, String miasto, String gmina,
                   String powiat, String projectDate, int user_id, String projectType, String masterEmail, boolean iso, Long masterId, Long globalId) {
        this.nazwa = nazwa;
        this.userName = userName;
        this.inwestor = inwestor;
        this.zleceniodawca = zleceniodawca;
        this.rejon = rejon;
        this.miasto = miasto;
        this.gmina = gmina;
        this.powiat = powiat;
        this.projectDate = projectDate;
        this.user_id = user_id;
        this.projectType = projectType;
        this.masterEmail = masterEmail;
        this.iso = iso;
        this.masterId = masterId;
        this.globalId = globalId;
    }

    /** A group project taken from the server: the user's id comes second, the user's e-mail tenth. */
    @Ignore
    public Project(String nazwa, int user_id, String inwestor, String zleceniodawca, String rejon, String miasto, String gmina,
                   String powiat, String projectDate, String email, String projectType, String masterEmail, Boolean iso, Long masterId, Long globalId) {
        // The email goes into userName, and a null iso becomes false.
        this(nazwa, email, inwestor, zleceniodawca, rejon, miasto, gmina, powiat, projectDate, user_id, projectType, masterEmail,
                iso != null && iso, masterId, globalId);
    }
}
