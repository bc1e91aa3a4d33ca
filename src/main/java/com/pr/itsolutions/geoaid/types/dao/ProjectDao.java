/*
 * Room DAO for the Project table, which holds both the user's own projects and the group projects
 * they added. Group projects are recognised by masterId and checked per user, and globalId and
 * sharelink are set separately by their own updates. Single-value queries return boxed types or
 * null when no row has the id.
 */
package com.pr.itsolutions.geoaid.types.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.pr.itsolutions.geoaid.types.Project;

import java.util.List;

@Dao
public interface ProjectDao {
    /**
     * Returns a list, so a missing id gives an empty list rather than null.
     */
    @Query("SELECT * FROM Project WHERE id = :id")
    List<Project> getProject(long id);

    /** The new row's id, or -1 when the user already has a project of that name. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insertProject(Project project);

    /**
     * Rewrites only the form fields of the row with this id, leaving its user, ids, masterId and
     * the other columns unchanged; an unknown id changes nothing.
     */
    @Query("UPDATE Project SET nazwa = :name, inwestor = :investor, zleceniodawca = :contractor, rejon = :district, miasto = :municipality, "
            + "gmina = :community, powiat = :county, projectDate = :date, projectType = :surveyType WHERE id = :id")
    void updateProject(String name, String investor, String contractor, String district, String municipality, String community,
                       String county, String date, String surveyType, long id);

    /**
     * COUNT(*) > 0 lets Room return a boolean, which is true once any project of this user carries
     * the masterId.
     */
    @Query("SELECT COUNT(*) > 0 FROM Project WHERE masterId = :masterId AND user_id = :userId")
    boolean groupProjectAlreadyAdded(Long masterId, int userId);

    /**
     * Returns the number of rows changed: 1 when the id exists, 0 otherwise.
     */
    @Query("UPDATE Project SET globalId = :globalId WHERE id = :id")
    int updateProjectGlobalId(Long globalId, long id);

    @Query("SELECT masterEmail FROM Project WHERE id = :projectId")
    String getMasterEmail(long projectId);

    /** The user's projects; an empty text or date leaves out its condition. Dates are "yyyy-MM-dd". */
    @Query("SELECT * FROM Project WHERE user_id = :userId AND nazwa LIKE '%' || :nameContains || '%' "
            + "AND IFNULL(miasto, '') LIKE '%' || :locationContains || '%' "
            + "AND (:startDate = '' OR projectDate >= :startDate) AND (:endDate = '' OR projectDate <= :endDate)")
    List<Project> getFilteredProjects(int userId, String nameContains, String locationContains, String startDate, String endDate);

    /**
     * The result is a boxed Boolean, so it is null when no project has the id or its iso column is
     * null.
     */
    @Query("SELECT iso FROM Project WHERE id = :projectId")
    Boolean isProjectISO(long projectId);

    @Query("UPDATE Project SET sharelink = :link WHERE id = :projectId")
    void updateSharelink(String link, long projectId);

    /**
     * The result is null when no project has the id.
     */
    @Query("SELECT db_version FROM Project WHERE id = :projectId")
    Integer getProjectDbVersion(Long projectId);
}
