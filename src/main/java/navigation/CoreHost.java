package navigation;

import com.pr.itsolutions.geoaid.types.Core;

/**
 * Host of the core editor pages: hands them the core being edited.
 */
public interface CoreHost {
    /**
     * Each core editor page calls this to reach the core being edited.
     */
    Core getCore();
}
