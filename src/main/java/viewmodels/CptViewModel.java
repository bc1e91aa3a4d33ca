package viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.CPT;

import java.util.List;

/** The CPT probes of one project, kept up to date from the database. */
public class CptViewModel extends ViewModel {
    private LiveData<List<CPT>> cpts;

    /**
     * Built once: later calls return the same LiveData, even for another projectId.
     */
    public LiveData<List<CPT>> getCpts(Long projectId) {
        if (cpts == null) {
            cpts = RoomDBInstance.getInstance().cptDao().getAllProjectCPTs(projectId);
        }
        return cpts;
    }
}
