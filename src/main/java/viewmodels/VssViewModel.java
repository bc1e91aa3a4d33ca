package viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.VSS;

import java.util.List;

/** The VSS tests of one project, kept up to date from the database. */
public class VssViewModel extends ViewModel {
    private LiveData<List<VSS>> vsss;

    /**
     * Built once: later calls return the same LiveData, even for another projectId.
     */
    public LiveData<List<VSS>> getVsss(Long projectId) {
        if (vsss == null) {
            vsss = RoomDBInstance.getInstance().vssDao().getAllProjectVSSs(projectId);
        }
        return vsss;
    }
}
