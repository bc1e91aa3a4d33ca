package root;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivity;

import navigation.BoreholeNavigator;

/**
 * Page 1 of the core editor: holds root_frame, into which the levels list and the level form
 * are swapped. On first creation it moves the editor to the levels list.
 */
public class CoreRootFragment extends Fragment {

    public BoreholeNavigator navigator;

    public static CoreRootFragment newInstance() {
        return new CoreRootFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The borehole editor's layout is reused, since it holds root_frame too.
        View view = inflater.inflate(R.layout.borehole_editor_fragment, container, false);
        // Only when nothing is shown in root_frame yet (not after recreation, which restores it).
        if (getParentFragmentManager().findFragmentById(R.id.root_frame) == null) {
            if (navigator == null) {
                // The host must be a CoreActivity; any other activity throws ClassCastException.
                navigator = ((CoreActivity) getActivity()).getNavListener();
            }
            // Posted, so the step runs after this view is attached. The empty bundle means the
            // levels list.
            view.post(() -> navigator.onStepChanged(new Bundle()));
        }
        return view;
    }
}
