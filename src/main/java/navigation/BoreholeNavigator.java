package navigation;

import android.os.Bundle;

/**
 * Moves a borehole or core editor one step: the pager's root page shows the list, a layer/level form,
 * or the list again, as the bundle says.
 */
public interface BoreholeNavigator {
    /**
     * An empty bundle goes to the list; the root fragments send one on first creation.
     */
    void onStepChanged(Bundle bundle);
}
