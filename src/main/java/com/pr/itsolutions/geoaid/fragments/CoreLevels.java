/*
 * Lists a core's levels in a RecyclerView through CoreLevelsAdapter. A newly created fragment may
 * carry a "layer" parcelable in its arguments; onCreateView passes it to the adapter, replacing
 * the level at positionKey or appending it, then queues a save of the whole core on the activity's
 * executor. After a state restore the arguments are not applied again, and navigator is taken from
 * CoreActivity. The add button calls navigator with an empty bundle, and the owner check in
 * onAttach makes the screen read-only for cores with a different owner.
 */
package com.pr.itsolutions.geoaid.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.example.itsolutions.geotech.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pr.itsolutions.geoaid.activity.CameraActivity;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivity;
import com.pr.itsolutions.geoaid.adapters.CoreLevelsAdapter;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.Core;
import com.pr.itsolutions.geoaid.types.CoreLevel;
import com.pr.itsolutions.geoaid.types.dao.CoreDao;

import java.util.concurrent.ExecutorService;

import app.geo.dictionary.GeoDictionaries;

import navigation.BoreholeNavigator;
import navigation.CoreHost;

public class CoreLevels extends Fragment {

    public static CoreLevels newInstance(Bundle args) {

        final CoreLevels fragment = new CoreLevels();
        fragment.setArguments(args);
        return fragment;
    }

    @BindView(R.id.add_layer_button)
    public FloatingActionButton addButton;

    @BindView(R.id.show_notes_button)
    public ImageView showNotesButton;

    @BindView(R.id.add_photo_button)
    public ImageView addPhoto;

    private Toolbar toolbar;

    private RecyclerView levelsList;
    private CoreLevelsAdapter levelsAdapter;

    private Core core;
    private CoreHost host;

    /**
     * Public so the creator can set it; onCreateView assigns it only when restoring state. It is
     * passed to the adapter and used by createNewCoreLevel.
     */
    public BoreholeNavigator navigator;

    /**
     * Computed in onAttach, which runs before onCreateView reads it to build the adapter and to
     * disable the views.
     */
    private boolean isReadOnly = false;

    private TextView headerText;
    private ImageView jumpToProjectButton;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A non-null bundle means this is a recreated fragment whose arguments an earlier instance
        // already applied. Skipping loadLayerFromArguments then avoids adding and saving the same
        // layer twice.
        boolean isWaitingForPush = true;

        if(null != savedInstanceState) {
            isWaitingForPush = false;

            //navigation
            navigator = ((CoreActivity) getActivity()).getNavListener();
        }

        final View root = inflater.inflate(R.layout.drill_layers_fragment, container, false);

        levelsList = root.findViewById(R.id.layers_list);

        // Binding here sets addButton, showNotesButton and addPhoto before the listeners below are
        // attached to them.
        ButterKnife.bind(this, root);

        toolbar = root.findViewById(R.id.drill_layers_toolbar);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        jumpToProjectButton = toolbar.findViewById(R.id.jumpToProject);

        jumpToProjectButton.setOnClickListener(this::goBack);

        showNotesButton.setOnClickListener(this::onNotesClick);

        addPhoto.setOnClickListener(this::onAddPhotoClick);

        headerText = toolbar.findViewById(R.id.profil_actv_header);
        headerText.setText(core.name);

        // isReadOnly and, on a fresh start, navigator must already be set, by onAttach or by the
        // creator, before the adapter is built.
        levelsAdapter = new CoreLevelsAdapter(core.coreLevels, getActivity(), isReadOnly, navigator);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(AppController.appContext);

        levelsList.setLayoutManager(layoutManager);
        levelsList.setItemAnimator(new DefaultItemAnimator());
        levelsList.setAdapter(levelsAdapter);

        // Every child view is disabled, so the back button alone is turned on again and given the
        // back icon.
        if (isReadOnly) {
            AppUtils.disableAllChildren((ViewGroup) root);

            jumpToProjectButton.setEnabled(true);
            jumpToProjectButton.setImageResource(R.drawable.back_icon);
        }

        /*
            On a fresh start, check the arguments for a new or edited layer
            and save it to the database
         */

        if(isWaitingForPush) loadLayerFromArguments();
        return root;
    }

    @OnClick(R.id.add_layer_button)
    public void createNewCoreLevel() {

        // Starts the next step with an empty bundle, so no layer or position is carried to it.
        navigator.onStepChanged(new Bundle());
    }

    private void goBack(View view) {

        ((CoreActivity)getActivity()).saveOrConfirmExit();
    }

    private void onNotesClick(View view) {

        AppUtils.showNotesDialog((CoreActivity)getActivity(), core);
    }

    /**
     * The camera activity receives the project name, core name and project id under the
     * GeoDictionaries keys.
     */
    private void onAddPhotoClick(View view) {

        final Intent i = new Intent(getActivity(), CameraActivity.class);

        i.putExtra(GeoDictionaries.projectNameKey, core.projectName);
        i.putExtra(GeoDictionaries.quabebexNameKey, core.name);
        i.putExtra(GeoDictionaries.projectIdKey, core.project_id);

        startActivity(i);
    }

    /**
     * Being static and given the activity, it lets the queued lambda capture only the core and the
     * activity, not the fragment. It writes the whole core through updateCore, keyed by project_id
     * and name, only when canEditProject allows it.
     */
    private static void saveCore(Core core, CoreActivity activity) {

        final boolean coreCanBeChanged = AppUtils.canEditProject(core, false, GeoDictionaries.SoilCode.RL);
        if(coreCanBeChanged){
            final CoreDao coreDao = activity.getDatabase().coreDao();
            coreDao.updateCore(core, core.project_id, core.name);
        }
    }

    /**
     * Returns as soon as the task is queued and does not wait for the write, unlike the blocking
     * save in CoreAdditionalData.onPause.
     */
    private void saveCoreInBackground(Core core) {

        final CoreActivity coreActivity = (CoreActivity)getActivity();
        final ExecutorService executor = coreActivity.getExecutor();
        executor.execute(() -> saveCore(core, coreActivity));
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        try {
            host = (CoreHost) context;
        } catch (ClassCastException castException) {
            /** The activity does not implement the listener. */
            throw new ClassCastException(context.toString() + " must implement PassCore");
        }

        core = host.getCore();

        // Built from the application context; only its user id is read, for the read-only check
        // below.
        final UserSession userSession = new UserSession(getActivity().getApplicationContext());

        final Integer core_user_id = core.global_user_id;

        // Read-only when the core has an owner id different from the session user; the Integer is
        // unboxed against the int user id.
        isReadOnly = core_user_id != null && core_user_id != userSession.getUserId();

    }

    //switcher for layer:
    void loadLayerFromArguments() {

        // Example: arguments holding a layer and positionKey 2 call setLevel(layer, 2); with no
        // positionKey, the default of -1 sends the layer to addLevel. Without arguments or without
        // a "layer" entry, nothing changes and nothing is saved.
        if(null != getArguments()) {

            final CoreLevel layer = getArguments().getParcelable("layer");
            if (null != layer) {

                final int position = getArguments().getInt(GeoDictionaries.positionKey, -1);
                if(position != -1) {

                    levelsAdapter.setLevel(layer, position);
                } else {
                    levelsAdapter.addLevel(layer);
                }

                saveCoreInBackground(core);
            }
        }
    }
}
