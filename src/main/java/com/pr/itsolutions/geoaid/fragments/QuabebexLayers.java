/*
 * Lists the shared Quabebex's layers and, on a fresh creation, merges in a layer handed over in
 * the fragment's arguments. onAttach takes the object and decides read-only mode from its owner.
 * onCreateView looks up the project's norm on a short-lived executor and waits for the answer,
 * chooses the ISO or standard adapter from it, locks the view when read-only, and then applies the
 * argument layer. Applying a layer updates the adapter, lets the quabebex remove duplicates, and
 * saves the whole object on the activity's executor.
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
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.adapters.QuabebexISOLayersAdapter;
import com.pr.itsolutions.geoaid.adapters.QuabebexLayersAdapter;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.QuabebexLayer;
import com.pr.itsolutions.geoaid.types.ISOQuabebexLayer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import app.geo.dictionary.GeoDictionaries;

import interfaces.BoreholeProvider;
import navigation.BoreholeNavigator;

/**
 * Shows the quabebex's layers, using either the ISO or the standard adapter depending on the
 * project's norm. It also applies a layer passed in through the arguments.
 */
public class QuabebexLayers extends Fragment {

    /**
     * Inside this class it is assigned only when onCreateView receives saved state. It is passed
     * to both adapters and called by createNewLayer.
     */
    public BoreholeNavigator navigator;

    private BoreholeProvider activityCallback;
    private Quabebex quabebex;

    private RecyclerView layersList;
    /**
     * Only one of these two adapters is created, chosen by isoStandard. applyLayerFromArguments
     * uses the same test, so it always touches the adapter that exists.
     */
    private QuabebexLayersAdapter layersAdapter;
    private QuabebexISOLayersAdapter isoLayersAdapter;
    private Toolbar toolbar;
    private ImageView jumpButton;
    private TextView profileHeader;
    /**
     * A new executor is made in each onCreateView call and shut down right after the norm lookup.
     */
    private ExecutorService executor;

    private RoomDBInstance db;

    /**
     * Three states: TRUE for ISO, FALSE for standard, and null when the lookup failed or returned
     * nothing.
     */
    private Boolean isoStandard;

    @OnClick(R.id.add_layer_button)
    public void createNewLayer() {

        // Without a known norm, the layer type cannot be chosen, so the request stops here with a
        // toast.
        if(isoStandard==null) {
            AppUtils.showErrorToast("Nieokreślona norma badania");
            return;
        }

        Bundle arguments = new Bundle();
        // The next step receives the norm under isoStandardKey through navigator.onStepChanged.
        arguments.putBoolean(GeoDictionaries.isoStandardKey,isoStandard);

        navigator.onStepChanged(arguments);
    }

    @BindView(R.id.add_layer_button)
    public FloatingActionButton addButton;

    @BindView(R.id.add_photo_button)
    public ImageView addPhoto;

    @BindView(R.id.show_notes_button)
    public ImageView showNotesButton;

    /**
     * Computed in onAttach, then passed to the adapters and used to lock the view in onCreateView.
     */
    private boolean readOnly = false;

    /**
     * @brief:
     * Norma projektu (tak jak norma dla quabebex) */
    private Boolean isIsoProject(Quabebex quabebex){
        // Called only from the task in loadIsoStandard, so the database query runs on that
        // executor and not on the calling thread.
        return db.projectDao()
                .isProjectISO(quabebex.project_id);
    }

    private void onJumpClick(View v){
        QuabebexActivity b = (QuabebexActivity) getActivity();
        b.saveAndExit();
    }

    private void onAddPhotoClick(View view) {

        // The camera screen receives the project name, quabebex name and project id as extras.
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        intent.putExtra(GeoDictionaries.projectNameKey,quabebex.projectName);
        intent.putExtra(GeoDictionaries.quabebexNameKey,quabebex.name);
        intent.putExtra(GeoDictionaries.projectIdKey,quabebex.project_id);
        startActivity(intent);
    }

    private void onNotesClick(View v){

        AppUtils.showNotesDialog(getActivity(), quabebex);
    }

    /**
     * Writes the whole quabebex only when editing is allowed. It runs on the activity's executor,
     * not on the main thread.
     */
    private static void saveQuabebex(Quabebex b,QuabebexActivity a){

        if(AppUtils.canEditProject(b,false, GeoDictionaries.SoilCode.SL))
            a.getRoomDb().quabebexDao().updateQuabebex(b, b.project_id,b.name);
        }


    /**
     * Factory method for this fragment class. Constructs a new fragment with the given arguments.
     */
    public static QuabebexLayers newInstance(Bundle args) {


        QuabebexLayers fragment = new QuabebexLayers();
        fragment.setArguments(args);

        return fragment;
    }


    private void saveQuabebexInBackground(Quabebex b){

        QuabebexActivity a = (QuabebexActivity) getActivity();

        // Unlike loadIsoStandard, this does not wait. The save runs later on the activity's
        // executor while the fragment carries on.
        a.getExecutor().execute( () -> saveQuabebex(b,a));


    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only calls super; the fragment saves no state of its own.
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Blocks until the database lookup returns. It returns null on failure (or without a project
     * row), which the callers take as an unknown norm.
     */
    final Boolean loadIsoStandard(){

            Quabebex quabebex = ((QuabebexActivity)getActivity()).getQuabebex();
            FutureTask<Boolean> task = new FutureTask<>(() -> isIsoProject(quabebex));
            executor.execute(task);
            try {
                // Blocks the calling thread until the query finishes.
                return task.get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                AppUtils.showErrorToast("Nie udało się odczytać normy badania");
                return null;
            }
    }

    /**
     * The argument layer is stored under "layer", and positionKey gives its index. A missing
     * position, which reads as -1, adds the layer at the end; any other value replaces the layer
     * at that index, so position 2 replaces the third entry.
     */
    void applyLayerFromArguments() {

        Bundle arguments = getArguments();
        if(arguments !=null) {

            if(Boolean.TRUE.equals(isoStandard)) {
                ISOQuabebexLayer layer = arguments.getParcelable("layer");
                // When no layer was passed, the method returns before saving, so the quabebex is
                // not written.
                if(layer==null) return;
                int position = arguments.getInt(GeoDictionaries.positionKey, -1);
                if (position != -1) {
                    isoLayersAdapter.replaceLayer(layer, position);
                } else
                    isoLayersAdapter.addLayer(layer);

                // Reloading the list is needed only when the uniqueness check changed the
                // quabebex's layers. Otherwise the adapter already matches them.
                boolean stateChanged = quabebex.assureISOLayersUniqueness();
                if (stateChanged) {
                    isoLayersAdapter.setLayers(quabebex.isoLayers);
                }
            }else {
                QuabebexLayer layer = arguments.getParcelable("layer");
                if(layer==null) return;
                int position = arguments.getInt(GeoDictionaries.positionKey, -1);
                if (position != -1) {
                    layersAdapter.setLayer(layer, position);
                } else
                    layersAdapter.addLayer(layer);

                boolean stateChanged = quabebex.assureLayersUniqueness();
                if (stateChanged) {
                    layersAdapter.setLayers(quabebex.layers);
                }

            }

            // The save runs after every applied layer, whether or not the uniqueness check changed
            // anything.
            saveQuabebexInBackground(quabebex);
        }



    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try{
            activityCallback  = (BoreholeProvider) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement PassQuabebex");

        }
        quabebex = activityCallback.getQuabebex();
        // The current user id comes from the session in the application context.
        UserSession userSession = new UserSession(getActivity().getApplicationContext());
        Integer quabebex_uid = quabebex.global_user_id;

        // Read-only when the quabebex has an owner other than the current user. A null owner id is
        // editable.
        readOnly = quabebex_uid != null && quabebex_uid.intValue() != userSession.getUserId();



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        boolean layer_arguments_apply = false;

        // When the fragment is recreated from saved state, navigator is fetched from the activity
        // and the argument layer is not applied again. Only a fresh creation applies it.
        if(savedInstanceState != null) {
            navigator = ((QuabebexActivity)getActivity()).getListener();
        }else{
            layer_arguments_apply = true;
        }


        executor = Executors.newSingleThreadExecutor();
        db = RoomDBInstance.getInstance();
        // This must run before the adapter is chosen below. A null isoStandard (unknown norm) shows
        // the standard list, and adding a layer then reports the unknown norm.
        isoStandard = loadIsoStandard();
        // Shutting down is safe here because the norm lookup task has already finished.
        executor.shutdown();

        View view = inflater.inflate(R.layout.drill_layers_fragment, container, false);
        layersList = view.findViewById(R.id.layers_list);
        ButterKnife.bind(this, view);

        toolbar = view.findViewById(R.id.drill_layers_toolbar);

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        jumpButton = toolbar.findViewById(R.id.jumpToProject);

        jumpButton.setOnClickListener(this::onJumpClick);

        addPhoto.setOnClickListener(this::onAddPhotoClick);
        showNotesButton.setOnClickListener(this::onNotesClick);

        profileHeader = toolbar.findViewById(R.id.profil_actv_header);

        profileHeader.setText(quabebex.name);

        // The adapter is chosen from the norm: TRUE gets the ISO adapter, while FALSE or null gets
        // the standard one.
        if(Boolean.TRUE.equals(isoStandard)) {
            isoLayersAdapter = new QuabebexISOLayersAdapter(quabebex.isoLayers, getActivity(),isoStandard,
                    readOnly, navigator);
            LinearLayoutManager layoutManager = new LinearLayoutManager
                    (AppController.appContext);
            layersList.setLayoutManager(layoutManager);
            layersList.setItemAnimator(new DefaultItemAnimator());
            layersList.setAdapter(isoLayersAdapter);
        }else{

            layersAdapter =
                    new QuabebexLayersAdapter(quabebex.layers, getActivity(), isoStandard,
                            readOnly,
                            navigator);
            LinearLayoutManager layoutManager = new LinearLayoutManager
                    (AppController.appContext);
            layersList.setLayoutManager(layoutManager);
            layersList.setItemAnimator(new DefaultItemAnimator());
            layersList.setAdapter(layersAdapter);

        }

        // The lock runs after the adapters are set. The jump button is then re-enabled and shown
        // as a back button.
        if(readOnly) {

            AppUtils.disableAllChildren((ViewGroup) view);
            jumpButton.setEnabled(true);
            jumpButton.setImageResource(R.drawable.back_icon);

        }

        // Applied last because it needs the adapter created above to be non-null.
        if(layer_arguments_apply) applyLayerFromArguments();

        return view;
    }

}
