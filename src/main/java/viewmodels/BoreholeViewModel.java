package viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.Quabebex;

import java.util.List;

/** The boreholes of one project, kept up to date from the database. */
public class BoreholeViewModel extends ViewModel {
    private LiveData<List<Quabebex>> boreholes;

    /**
     * Built once: later calls return the same LiveData, even for another projectId.
     */
    public LiveData<List<Quabebex>> getBoreholes(Long projectId) {
        if (boreholes == null) {
            // Room's LiveData queries off the main thread and again after each table change.
            boreholes = RoomDBInstance.getInstance().quabebexDao().getAllProjectBoreholes(projectId);
        }
        return boreholes;
    }
}
