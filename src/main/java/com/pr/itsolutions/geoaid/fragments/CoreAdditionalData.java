/*
 * Shows and edits a core's coordinates (rzedna_geo, dlugosc_geo, szerokosc_geo), drilling type,
 * rig type, operator, supervision, date and notes. The core is taken from the CoreHost activity in
 * onAttach, so onCreateView and onStart, which read it straight away, depend on that call coming
 * first. onCreate builds the executor, GeoLocator, database and session helpers once per instance.
 * The GPS button fills the three coordinate fields through the GeoLocator, and the date field
 * opens a picker whose text onPause parses back. The notes and back buttons hand off to AppUtils
 * and CoreActivity.
 */
package com.pr.itsolutions.geoaid.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.GeoLocator;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.Core;
import com.pr.itsolutions.geoaid.types.ProjectElementBase;
import com.pr.itsolutions.geoaid.types.dao.CoreDao;

import app.geo.dictionary.DateFormats;
import app.geo.dictionary.GeoDictionaries;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import app.util.FontUtils;

import navigation.CoreHost;

/**
 * Form for a core's drilling details: onStart copies the core into the fields and onPause writes them back
 * and saves to the database on the single-thread executor.
 */
public class CoreAdditionalData extends Fragment {

    /**
     * Activity that supplies the core; assigned in onAttach by casting the context, which fails
     * with a ClassCastException for any other activity.
     */
    private CoreHost host;
    /**
     * Object returned by host.getCore(); onStart copies its values into the fields, and onPause
     * writes the field values back into it before saving.
     */
    private Core core;
    private Toolbar toolbar;

    /**
     * Created in onCreate and shut down in onDestroy; with a single thread, saves queued by
     * successive onPause calls run one at a time in submission order.
     */
    private ExecutorService executor = null;

    /**
     * Its locationManager is checked for the GPS provider in onGpsClick, and requestLocation is
     * given the three coordinate fields to fill.
     */
    private GeoLocator gpsHelper = null;
    /**
     * Supplies the CoreDao that saveCoreData uses on the executor thread.
     */
    private RoomDBInstance database = null;

    /**
     * Gives the user id that onCreateView compares with the core's owner id to decide whether the
     * form is disabled.
     */
    private UserSession userSession = null;

    public CoreAdditionalData() {

    }

    /**
     * Offers typ_wiercenia_array as suggestions only; the auto-complete field still accepts any
     * typed text, which onPause stores unchanged. It must run after ButterKnife.bind, because
     * typWiercenia is unset before that.
     */
    private void setupDrillingTypes() {

        final String[] drillingTypes = getResources().getStringArray(R.array.typ_wiercenia_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(AppController.appContext, android.R.layout.simple_list_item_1, drillingTypes);
        typWiercenia.setAdapter(adapter); // auto complete

    }

    @BindView(R.id.dane_odwiertu_wejsciowa_rzedna_geo) EditText rzednaGeo;
    @BindView(R.id.dane_odwiertu_wejsciowa_dlugosc_geo) EditText dlugoscGeo;
    @BindView(R.id.dane_odwiertu_wejsciowa_szerokosc_geo) EditText szerokoscGeo;
    @BindView(R.id.dane_odwiertu_wejsciowa_typ_wiertnicy) EditText typWiertnicy;
    @BindView(R.id.dane_odwiertu_wejsciowa_tw_typ_wiercenia) AutoCompleteTextView typWiercenia;
    @BindView(R.id.dane_odwiertu_wejsciowa_tw_operator) EditText operator;
    @BindView(R.id.dane_odwiertu_wejsciowa_tw_nadzor) EditText nadzor;
    /**
     * Holds the date text that onStart fills with DateFormats.dateFormat and onPause parses back
     * with the same format.
     */
    @BindView(R.id.dane_odwiertu_wejsciowa_data_odwiertu) public TextView dataOdwiertu;
    @BindView(R.id.dane_odwiertu_wejsciowa_edit_notatki) EditText edit_notatki;
    /**
     * Image that starts the location lookup in onGpsClick.
     */
    @BindView(R.id.actualPositionButton) ImageView gpsImage;

    @Override
    public void onPause() {
        super.onPause();

        /**
         * Here we will set edit_text as data in our quabebex
         */

        try {
            // An empty or blank field leaves the stored coordinate untouched, while text that does
            // not parse, such as "12,5" with a comma, resets it to DEFAULT_GEO. The other two
            // coordinates follow the same pattern.
            if (!rzednaGeo.getText().toString().trim().isEmpty())
                core.rzedna_geo = Double.valueOf(rzednaGeo.getText().toString());
        } catch (NumberFormatException ignored) {
            core.rzedna_geo = ProjectElementBase.DEFAULT_GEO;
        }

        try {
            if (!dlugoscGeo.getText().toString().trim().isEmpty())
                core.dlugosc_geo = Double.valueOf(dlugoscGeo.getText().toString());
        } catch (NumberFormatException ignored) {
            core.dlugosc_geo = ProjectElementBase.DEFAULT_GEO;
        }

        try {
            if (!szerokoscGeo.getText().toString().trim().isEmpty())
                core.szerokosc_geo = Double.valueOf(szerokoscGeo.getText().toString());
        } catch (NumberFormatException ignored) {
            core.szerokosc_geo = ProjectElementBase.DEFAULT_GEO;
        }

        // Text fields are copied without trimming, so an emptied field stores an empty string
        // rather than keeping the earlier value.
        core.typWiercenia = typWiercenia.getText().toString();

        core.typWiertnicy = typWiertnicy.getText().toString();

        core.operator = operator.getText().toString();

        core.nadzor = nadzor.getText().toString();

        core.komentarz = edit_notatki.getText().toString();

        final String dateString = dataOdwiertu.getText().toString();

        try {
            // If parsing fails, the core gets the current time, but the DAO is still given
            // dateString, the raw field text, not core.data.
            core.data = DateFormats.dateFormat.get().parse(dateString);
        } catch (ParseException ignored) {
            AppUtils.showErrorToast("Konwersja daty nie powiodła się");
            core.data = new Date(); // Workaround for unexpected input
        }

        // The update runs on the executor but onPause blocks on get(), so the database write has
        // finished before the fragment finishes pausing; a failure is only logged.
        FutureTask<Void> updateCoreTask = new FutureTask<>(() -> this.saveCoreData(dateString));

        // Runs saveCoreData on the executor thread instead of the thread that called onPause; if
        // the executor has been shut down, this call throws instead of queuing.
        executor.execute(updateCoreTask);

        try {
            updateCoreTask.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("QUABEBEX UPDATE", "FAILED");
            e.printStackTrace();
        }

    }

    /**
     * Returns a null Void so that it fits the Callable taken by FutureTask. It updates the row
     * matched by core.project_id and core.name only when AppUtils.canEditProject allows it for
     * this core. Otherwise nothing is written and the task still completes normally.
     */
    private Void saveCoreData(String dateString) {

        final boolean canChangeCore = AppUtils.canEditProject(core, false, GeoDictionaries.SoilCode.RL);
        if (canChangeCore) {
            final CoreDao coreDao = database.coreDao();
            coreDao.updateCoreData(dateString, core.rzedna_geo, core.dlugosc_geo, core.szerokosc_geo,
                    core.typWiercenia, core.typWiertnicy, core.operator, core.nadzor, core.komentarz, core.project_id, core.name);
        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();

        /**
         * Here we will set our quabebex data in edit_text from quabebex
         */

        final Double rzedna = core.rzedna_geo;
        final Double dlugosc = core.dlugosc_geo;
        final Double szerokosc = core.szerokosc_geo;

        // A coordinate equal to DEFAULT_GEO is treated as unset, and its field is left as it was.
        // Because onPause keeps the old value for an empty field, an unset coordinate stays
        // DEFAULT_GEO across a pause.
        if (!rzedna.equals(ProjectElementBase.DEFAULT_GEO))
            rzednaGeo.setText(AppUtils.formatDouble(rzedna));

        if (!dlugosc.equals(ProjectElementBase.DEFAULT_GEO))
            dlugoscGeo.setText(AppUtils.formatDouble(dlugosc));

        if (!szerokosc.equals(ProjectElementBase.DEFAULT_GEO))
            szerokoscGeo.setText(AppUtils.formatDouble(szerokosc));

        typWiercenia.setText(core.typWiercenia);

        typWiertnicy.setText(core.typWiertnicy);

        operator.setText(core.operator);

        nadzor.setText(core.nadzor);

        // Formatting with the same DateFormats.dateFormat that onPause parses with lets an
        // unedited date round-trip unchanged.
        dataOdwiertu.setText(DateFormats.dateFormat.get().format(core.data));

        edit_notatki.setText(core.komentarz);

    }

    /**
     * Toolbar views looked up in onCreateView: the header shows the core name, and the button
     * leads back through CoreActivity.saveOrConfirmExit.
     */
    TextView headerText;
    ImageView jumpToProjectButton;

    /**
     * No arguments are put in the bundle; the core comes from the host in onAttach.
     */
    public static CoreAdditionalData newInstance() {

        final Bundle args = new Bundle();

        final CoreAdditionalData fragment = new CoreAdditionalData();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Notes title whose text size, once laid out, is copied to the input fields in onCreateView.
     */
    @BindView(R.id.quabebex_data_title) TextView notatki_title;

    @BindView(R.id.show_notes_button) ImageView notesLookup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /**
         * Inflate view for this fragment
         */

        final View root = inflater.inflate(R.layout.core_additional_info_fragment, container, false);

        // Binding must come before any use of the @BindView fields, including the call to
        // setupDrillingTypes below.
        ButterKnife.bind(this, root);

        toolbar = root.findViewById(R.id.water_table_toolbar);

        final AppCompatActivity activity = (AppCompatActivity)getActivity();
        // The cast assumes the host is an AppCompatActivity; this fragment's toolbar becomes the
        // activity's action bar each time the view is created.
        activity.setSupportActionBar(toolbar);

        jumpToProjectButton = toolbar.findViewById(R.id.jumpToProject);
        jumpToProjectButton.setOnClickListener(this::goBack);

        headerText = toolbar.findViewById(R.id.dane_profilu_actv_header);
        // Relies on onAttach having already set core from the host.
        headerText.setText(core.name);

        setupDrillingTypes();

        //Font:
        FontUtils.getFont(AppController.appContext, R.font.cairo);
        //Color:

        /**
         * Match input text color and size to the field headers
         */

        final int headerTextColor = dataOdwiertu.getTextColors().getDefaultColor();

        rzednaGeo.setTextColor(headerTextColor);
        dlugoscGeo.setTextColor(headerTextColor);
        szerokoscGeo.setTextColor(headerTextColor);
        edit_notatki.setTextColor(headerTextColor);
        typWiertnicy.setTextColor(headerTextColor);
        typWiercenia.setTextColor(headerTextColor);
        operator.setTextColor(headerTextColor);
        nadzor.setTextColor(headerTextColor);

        notatki_title.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so the size is copied
                        // once, after layout has given notatki_title its final size. getTextSize
                        // returns pixels, hence COMPLEX_UNIT_PX.
                        notatki_title.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        final float elementTextSize = notatki_title.getTextSize();

                        dataOdwiertu.setTextSize(TypedValue.COMPLEX_UNIT_PX, elementTextSize);
                        rzednaGeo.setTextSize(TypedValue.COMPLEX_UNIT_PX, elementTextSize);
                        dlugoscGeo.setTextSize(TypedValue.COMPLEX_UNIT_PX, elementTextSize);
                        szerokoscGeo.setTextSize(TypedValue.COMPLEX_UNIT_PX, elementTextSize);
                        typWiertnicy.setTextSize(TypedValue.COMPLEX_UNIT_PX, elementTextSize);
                        typWiercenia.setTextSize(TypedValue.COMPLEX_UNIT_PX, elementTextSize);
                        operator.setTextSize(TypedValue.COMPLEX_UNIT_PX, elementTextSize);
                        nadzor.setTextSize(TypedValue.COMPLEX_UNIT_PX, elementTextSize);
                    }
                }
        );

        // Each click listener is a method reference to a private handler below, so the handlers
        // get the clicked View, which they do not use.
        dataOdwiertu.setOnClickListener(this::onDateFieldClick);

        gpsImage.setOnClickListener(this::onGpsClick);
        notesLookup.setOnClickListener(this::onNotesClick);

        final Integer core_user_id = core.global_user_id;

        if (core_user_id != null) {
            // The Integer is unboxed against the int user id; when the core belongs to another
            // user, all views are disabled except the back button.
            if (core_user_id != userSession.getUserId()) {
                AppUtils.disableAllChildren((ViewGroup) root);
                jumpToProjectButton.setEnabled(true);
                jumpToProjectButton.setImageResource(R.drawable.back_icon);
            }
        }

        return root;
    }

    /**
     * The cast assumes the host is a CoreActivity; deciding whether to save or confirm before
     * leaving is left to it.
     */
    private void goBack(View view) {

        ((CoreActivity)getActivity()).saveOrConfirmExit();
    }

    private void onDateFieldClick(View view) {

        showDatePicker();
    }

    /**
     * A disabled GPS provider only brings up a confirmation dialog; requestLocation is still
     * called afterwards in both cases.
     */
    private void onGpsClick(View view) {

        final boolean isGpsProviderEnabled = gpsHelper.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(!isGpsProviderEnabled) {
            AppUtils.showConfirmDialog(getActivity(), getResources().getString(R.string.gps_not_enabled));
        }

        gpsHelper.requestLocation(rzednaGeo, dlugoscGeo, szerokoscGeo);
    }

    private void onNotesClick(View view) {

        // The dialog is given the core object itself, not a copy of its fields.
        AppUtils.showNotesDialog(getActivity(), core);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A context that is not a CoreHost is rethrown as a ClassCastException whose message
            // names the context.
            host = (CoreHost) context;
        } catch (ClassCastException castException) {
            /** The activity does not implement the listener. */
            throw new ClassCastException(context.toString() + " must implement PassQuabebex");
        }

        // Reading the core here, before onCreateView and onStart run, is what lets those methods
        // use it without a null check.
        core = host.getCore();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null checks keep the existing helpers if onCreate runs again on the same instance.
        if(null == executor) {
            executor = Executors.newSingleThreadExecutor();
        }
        if(null == gpsHelper) {
            gpsHelper = new GeoLocator();
        }
        if(null == database) {
            database = RoomDBInstance.getInstance();
        }
        if(null == userSession) {
            userSession = new UserSession(AppController.appContext);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets an already queued save finish but rejects later tasks; a new fragment
        // instance gets its own executor in onCreate.
        executor.shutdown();
    }

    void showDatePicker() {

        // The dialog opens at today's date, not at the date shown in the field. Picking a date
        // only changes the text, which onPause parses and saves.
        final Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months start at 0, hence +1; 5 March 2024 gives "2024-3-5", with no
                // zero padding, which dateFormat must accept when parsing in onPause.
                final String date = year + "-" + (month + 1) + "-" + day;
                dataOdwiertu.setText(date);
            }
        }, year, month, day).show();
    }

}
