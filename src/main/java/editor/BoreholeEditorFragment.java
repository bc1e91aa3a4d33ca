package editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;

import navigation.BoreholeNavigator;

/**
 * Page 0 of the borehole editor: holds root_frame, into which the layer list and the layer forms
 * are swapped. On first creation it moves the editor to the layer list.
 */
public class BoreholeEditorFragment extends Fragment {

    /**
     * Set by the host, or taken from QuabebexActivity when still null.
     */
    public BoreholeNavigator navigator;

    public static BoreholeEditorFragment newInstance() {
        return new BoreholeEditorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager attaches the view itself, hence attachToRoot false.
        View view = inflater.inflate(R.layout.borehole_editor_fragment, container, false);
        // Only when nothing is shown in root_frame yet (not after recreation, which restores it).
        if (getParentFragmentManager().findFragmentById(R.id.root_frame) == null) {
            if (navigator == null) {
                // The host must be a QuabebexActivity; any other activity throws
                // ClassCastException.
                navigator = ((QuabebexActivity) getActivity()).getListener();
            }
            // Posted, so the step runs after this view is attached. The empty bundle means the
            // layer list.
            view.post(() -> navigator.onStepChanged(new Bundle()));
        }
        return view;
    }
}
