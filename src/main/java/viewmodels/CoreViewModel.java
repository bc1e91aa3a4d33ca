package viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.Core;

import java.util.List;

/** The rock cores of one project, kept up to date from the database. */
public class CoreViewModel extends ViewModel {
    private LiveData<List<Core>> cores;

    /**
     * Built once: later calls return the same LiveData, even for another projectId.
     */
    public LiveData<List<Core>> getCores(Long projectId) {
        if (cores == null) {
            cores = RoomDBInstance.getInstance().coreDao().getAllProjectCores(projectId);
        }
        return cores;
    }
}
