package viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.DPX;

import java.util.List;

/** The dynamic probes of one project, kept up to date from the database. */
public class DpxViewModel extends ViewModel {
    private LiveData<List<DPX>> dpxs;

    /**
     * Built once: later calls return the same LiveData, even for another projectId.
     */
    public LiveData<List<DPX>> getDpxs(Long projectId) {
        if (dpxs == null) {
            dpxs = RoomDBInstance.getInstance().dpxDao().getAllProjectDPXs(projectId);
        }
        return dpxs;
    }
}
