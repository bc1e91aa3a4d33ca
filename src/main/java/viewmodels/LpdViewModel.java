package viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.LPD;

import java.util.List;

/** The LPD tests of one project, kept up to date from the database. */
public class LpdViewModel extends ViewModel {
    private LiveData<List<LPD>> lpds;

    /**
     * Built once: later calls return the same LiveData, even for another projectId.
     */
    public LiveData<List<LPD>> getLpds(Long projectId) {
        if (lpds == null) {
            lpds = RoomDBInstance.getInstance().lpdDao().getAllProjectLPDs(projectId);
        }
        return lpds;
    }
}
