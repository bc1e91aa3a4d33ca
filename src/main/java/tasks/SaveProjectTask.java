package tasks;

import com.pr.itsolutions.geoaid.activity.NewProjectActivity;
import com.pr.itsolutions.geoaid.types.Project;
import com.pr.itsolutions.geoaid.types.dao.ProjectDao;

import java.util.concurrent.Callable;

/**
 * Saves the project of the form off the UI thread: inserts a new one or updates the edited one.
 * Gives the project's id, or a negative value when the insert was refused.
 */
public class SaveProjectTask implements Callable<Long> {
    /**
     * The activity stays referenced until call() has run.
     */
    private final NewProjectActivity activity;
    private final ProjectDao dao;
    private final String name, investor, contractor, district, municipality, community, county, date, surveyType;
    private final Project project;

    /**
     * The values are taken as they are at construction, while call() may run later on another
     * thread.
     */
    public SaveProjectTask(NewProjectActivity activity, ProjectDao dao, String name, String investor, String contractor, String district,
                           String municipality, String community, String county, String date, String surveyType, Project project) {
        this.activity = activity;
        this.dao = dao;
        this.name = name;
        this.investor = investor;
        this.contractor = contractor;
        this.district = district;
        this.municipality = municipality;
        this.community = community;
        this.county = county;
        this.date = date;
        this.surveyType = surveyType;
        this.project = project;
    }

    @Override
    public Long call() {
        // All the work is in NewProjectActivity.saveProjectForTask; this class only carries its
        // arguments to the worker thread.
        return NewProjectActivity.saveProjectForTask(activity, dao, name, investor, contractor, district, municipality, community, county,
                date, surveyType, project);
    }
}
