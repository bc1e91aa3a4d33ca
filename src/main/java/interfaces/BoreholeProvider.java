package interfaces;

import com.pr.itsolutions.geoaid.types.Quabebex;

/**
 * Host of the borehole editor pages: hands them the borehole being edited.
 */
public interface BoreholeProvider {
    /**
     * Each editor page calls this to reach the borehole being edited.
     */
    Quabebex getQuabebex();
}
