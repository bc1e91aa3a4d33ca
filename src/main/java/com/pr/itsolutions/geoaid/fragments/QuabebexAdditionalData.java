/*
 * Edits the shared Quabebex's coordinates, date, drilling, weather and note fields. onAttach takes
 * the object from the hosting activity. onCreateView binds and styles the widgets and locks them
 * for another owner. onStart copies the object's values into the widgets. onPause copies the
 * widget values back, parses the numbers and the date, and writes the row on a single-thread
 * executor while the calling thread waits. That executor is created in onCreate and shut down in
 * onDestroy, so onPause depends on both.
 */
package com.pr.itsolutions.geoaid.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.geo.dictionary.DateFormats;
import app.geo.dictionary.GeoDictionaries;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.GeoLocator;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.ProjectElementBase;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import interfaces.BoreholeProvider;

/**
 * Form for the quabebex's extra fields. It reads values from the shared Quabebex when it resumes
 * and writes them back when it pauses. It also blocks editing when the quabebex belongs to another
 * user.
 */
public class QuabebexAdditionalData extends Fragment{

    /**
     * Set in onAttach and used only to fetch the quabebex. It requires the hosting activity to
     * implement BoreholeProvider.
     */
    private BoreholeProvider activityCallback;
    /**
     * The object returned by the activity in onAttach. onCreateView and onStart read from it, and
     * onPause writes the edited values into it before saving.
     */
    private Quabebex quabebex;

    @BindView(R.id.dane_odwiertu_wejsciowa_szerokosc_geo)
    EditText szerokoscGeo;
    @BindView(R.id.dane_odwiertu_wejsciowa_dlugosc_geo)
    EditText dlugoscGeo;
    @BindView(R.id.dane_odwiertu_wejsciowa_rzedna_geo)
    EditText rzednaGeo;
    /**
     * Shows the date as text. A click opens the picker, and its default text colour is reused for
     * every input in onCreateView.
     */
    @BindView(R.id.dane_odwiertu_wejsciowa_data_odwiertu)
    public TextView dataOdwiertu;
    /**
     * Gets its suggestion list from setupDrillTypeAdapter. Free text not in the list is still
     * accepted and saved.
     */
    @BindView(R.id.dane_odwiertu_wejsciowa_tw_typ_wiercenia)
    AutoCompleteTextView typWiercenia;
    @BindView(R.id.dane_odwiertu_wejsciowa_typ_wiertnicy)
    EditText typWiertnicy;
    @BindView(R.id.dane_odwiertu_wejsciowa_tw_operator)
    EditText operator;
    @BindView(R.id.dane_odwiertu_wejsciowa_tw_nadzor)
    EditText nadzor;

    /**
     * Used only as a size reference: after the first layout, its text size is copied to every
     * input field.
     */
    @BindView(R.id.quabebex_data_title)
    TextView notatki_title;

    @BindView(R.id.actualPositionButton)
    ImageView gpsImage;
    @BindView(R.id.show_notes_button)
    ImageView notesLookup;
    @BindView(R.id.dane_odwiertu_wejsciowa_edit_notatki)
    EditText edit_notatki;

    /**
     * Looked up in the toolbar instead of being bound. It saves and exits, and stays enabled even
     * when the rest of the form is locked.
     */
    ImageView jumpButton;

    private Toolbar toolbar;
    TextView profileHeader;

    /**
     * These helpers start as null and are created in onCreate, which skips any that already exist.
     */
    private ExecutorService executor = null;
    private RoomDBInstance db = null;
    private UserSession userSession = null;

    @BindView(R.id.dane_odwiertu_temperatura)
    EditText temperature;

    @BindView(R.id.dane_odwiertu_temperatura_wody)
    EditText waterTemperature;

    @BindView(R.id.dane_odwiertu_ph_wody)
    EditText waterPh;

    @BindView(R.id.dane_odwiertu_pogoda)
    EditText weather;



    /**
     * Assumes the host is a QuabebexActivity. Any other host makes this cast throw when the button
     * is clicked.
     */
    private void onJumpToProjectClick(View v){
        ((QuabebexActivity)getActivity()).saveAndExit();
    }

    private void onDataClick(View v){
        showDatePicker();
    }
    /**
     * Created in onCreate. Its locationManager is read to check the provider, and it fills the geo
     * fields on request.
     */
    private GeoLocator gpsHelper;
    private void onGpsClick(View v){


        // The dialog only warns. The location request below is still made whether or not GPS is
        // enabled.
        if(!gpsHelper.locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {

            AppUtils.showConfirmDialog(getActivity(), getResources().getString(R.string.gps_not_enabled));

        }

        // Passes the three geo EditTexts so the helper can fill them. Their text reaches the
        // quabebex only when onPause parses it.
        gpsHelper.requestLocation(rzednaGeo, dlugoscGeo, szerokoscGeo);

    }

    private void onNotesClick(View v){

        // Opens the notes dialog on the same quabebex object that onPause later saves.
        AppUtils.showNotesDialog((QuabebexActivity)getActivity(),quabebex);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // The cast fails fast if the host does not implement BoreholeProvider, so the fragment
            // cannot be attached to such an activity.
            activityCallback = (BoreholeProvider) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context + " must implement PassQuabebex");
        }

        // Fetched here because onCreateView, onStart and onPause all use it, and onAttach runs
        // before all of them.
        quabebex = activityCallback.getQuabebex();

    }

    /**
     * Arguments are an empty Bundle. Everything the form shows comes from the activity's quabebex,
     * not from arguments.
     */
    public static QuabebexAdditionalData newInstance(){

        Bundle args = new Bundle();

        QuabebexAdditionalData fragment = new QuabebexAdditionalData();
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Builds the suggestion list from the string array resource and uses the application context
     * for the adapter.
     */
    private void setupDrillTypeAdapter(){

        String[] drillingTypes = getResources().getStringArray(R.array.typ_wiercenia_array);
        // Podpowiedzi typu wiercenia dla pola z autouzupełnianiem
        ArrayAdapter<String> drillingTypeAdapter = new ArrayAdapter<>
                (AppController.appContext, android.R.layout.simple_list_item_1 , drillingTypes);

        typWiercenia.setAdapter(drillingTypeAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each helper is created once per instance. Later calls to onCreate reuse the existing objects.
        if(executor==null){ executor = Executors.newSingleThreadExecutor();}
        if(gpsHelper == null){ gpsHelper = new GeoLocator();}
        if(db == null){ db = RoomDBInstance.getInstance();}
        if(userSession == null){ userSession = new UserSession(AppController.appContext);}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets an already queued update finish but refuses new tasks, so no onPause may
        // run after this point.
        executor.shutdown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.quabebex_additional_info_fragment, container,false);

        // Must run before any bound field is touched. Every @BindView field is null until this
        // call.
        ButterKnife.bind(this,view);

        toolbar = view.findViewById(R.id.water_table_toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        jumpButton = toolbar.findViewById(R.id.jumpToProject);

        jumpButton.setOnClickListener(this::onJumpToProjectClick);
        profileHeader = toolbar.findViewById(R.id.dane_profilu_actv_header);
        profileHeader.setText(quabebex.name);
        setupDrillTypeAdapter();

        // Uses the date label's default colour for every input, so all fields share one text
        // colour.
        ColorStateList headerTextColors =  dataOdwiertu.getTextColors();
        int headerTextColor = headerTextColors.getDefaultColor();
        rzednaGeo.setTextColor(headerTextColor);
        dlugoscGeo.setTextColor(headerTextColor);
        szerokoscGeo.setTextColor(headerTextColor);
        edit_notatki.setTextColor(headerTextColor);
        typWiertnicy.setTextColor(headerTextColor);
        typWiercenia.setTextColor(headerTextColor);
        operator.setTextColor(headerTextColor);
        nadzor.setTextColor(headerTextColor);
        temperature.setTextColor(headerTextColor);
        waterTemperature.setTextColor(headerTextColor);
        waterPh.setTextColor(headerTextColor);
        weather.setTextColor(headerTextColor);

        // Text size is read after layout so that the title's final size is used. The listener
        // removes itself first, so the resizing runs once.
        ViewTreeObserver vto = notatki_title.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                notatki_title.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // getTextSize returns pixels, so the size is set in COMPLEX_UNIT_PX. Passing the
                // same number as sp would scale it a second time.
                dataOdwiertu.setTextSize(TypedValue.COMPLEX_UNIT_PX, notatki_title.getTextSize());
                rzednaGeo.setTextSize(TypedValue.COMPLEX_UNIT_PX, notatki_title.getTextSize());
                dlugoscGeo.setTextSize(TypedValue.COMPLEX_UNIT_PX, notatki_title.getTextSize());
                szerokoscGeo.setTextSize(TypedValue.COMPLEX_UNIT_PX, notatki_title.getTextSize());
                typWiertnicy.setTextSize(TypedValue.COMPLEX_UNIT_PX, notatki_title.getTextSize());
                typWiercenia.setTextSize(TypedValue.COMPLEX_UNIT_PX, notatki_title.getTextSize());
                operator.setTextSize(TypedValue.COMPLEX_UNIT_PX,notatki_title.getTextSize());
                nadzor.setTextSize(TypedValue.COMPLEX_UNIT_PX,notatki_title.getTextSize());

                temperature.setTextSize(TypedValue.COMPLEX_UNIT_PX,notatki_title.getTextSize());
                waterTemperature.setTextSize(TypedValue.COMPLEX_UNIT_PX,notatki_title.getTextSize());
                waterPh.setTextSize(TypedValue.COMPLEX_UNIT_PX,notatki_title.getTextSize());
                weather.setTextSize(TypedValue.COMPLEX_UNIT_PX,notatki_title.getTextSize());



            }
        });



        dataOdwiertu.setOnClickListener(this::onDataClick);

        gpsImage.setOnClickListener(this::onGpsClick);

        notesLookup.setOnClickListener(this::onNotesClick);

        // A null owner id means nobody owns the quabebex, and the form stays editable. Any other
        // owner disables the whole form except the back button.
        Integer user_id = quabebex.global_user_id;
        if(user_id!=null)
        if(user_id.intValue() != userSession.getUserId()){

            // Disables every child of the root view, then re-enables only the jump button and
            // swaps its icon to the back icon.
            AppUtils.disableAllChildren((ViewGroup) view);
            jumpButton.setEnabled(true);
            jumpButton.setImageResource(R.drawable.back_icon);
        }


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A coordinate equal to DEFAULT_GEO counts as unset, so its field is left empty instead of
        // showing that marker value.
        Double rzedna = quabebex.rzedna_geo;
        Double dlugosc = quabebex.dlugosc_geo;
        Double szerokosc = quabebex.szerokosc_geo;
        Double notSetValue = ProjectElementBase.DEFAULT_GEO;

       if (!rzedna.equals(notSetValue)){
           rzednaGeo.setText(AppUtils.formatDouble(rzedna));
       }
        if (!dlugosc.equals(notSetValue)) {
            dlugoscGeo.setText(AppUtils.formatDouble(dlugosc));
        }
        if (!szerokosc.equals(notSetValue)){
            szerokoscGeo.setText(AppUtils.formatDouble(szerokosc));
        }
        // Whatever format is used here must be the one onPause parses back. A date string written in
        // any other shape makes the parse fail and is replaced by the current date.
        dataOdwiertu.setText(DateFormats.dateFormat.get().format(quabebex.data));

        // String fields are copied as stored, with no check for null or empty values.
        typWiercenia.setText(quabebex.typWiercenia);
        typWiertnicy.setText(quabebex.typWiertnicy);
        operator.setText(quabebex.operator);
        nadzor.setText(quabebex.nadzor);

        temperature.setText(quabebex.temperature);
        waterTemperature.setText(quabebex.waterTemperature);
        waterPh.setText(quabebex.waterPh);
        weather.setText(quabebex.weatherConditions);

        edit_notatki.setText(quabebex.komentarz);



    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Blank text leaves the stored value unchanged. Text that Double.valueOf rejects, such
            // as "12,5", resets it to DEFAULT_GEO. Double.valueOf ignores surrounding whitespace,
            // so " 12.5 " gives 12.5.
            if(!rzednaGeo.getText().toString().trim().isEmpty())
                quabebex.rzedna_geo = Double.valueOf(rzednaGeo.getText().toString());
        }catch (NumberFormatException e){
            quabebex.rzedna_geo =ProjectElementBase.DEFAULT_GEO;
        }

        try {
            if(!dlugoscGeo.getText().toString().trim().isEmpty())
                quabebex.dlugosc_geo = Double.valueOf(dlugoscGeo.getText().toString());
        }catch (NumberFormatException e){
            quabebex.dlugosc_geo = ProjectElementBase.DEFAULT_GEO;
        }

        try {
            if(!szerokoscGeo.getText().toString().trim().isEmpty())
                quabebex.szerokosc_geo = Double.valueOf(szerokoscGeo.getText().toString());
        }catch (NumberFormatException e){
            quabebex.szerokosc_geo = ProjectElementBase.DEFAULT_GEO;
        }

        // Text fields are copied as typed, so clearing a field stores an empty string.
        quabebex.typWiercenia = typWiercenia.getText().toString();
        quabebex.typWiertnicy = typWiertnicy.getText().toString();
        quabebex.operator = operator.getText().toString();
        quabebex.nadzor = nadzor.getText().toString();

        quabebex.temperature = temperature.getText().toString();
        quabebex.waterTemperature = waterTemperature.getText().toString();
        quabebex.waterPh = waterPh.getText().toString();
        quabebex.weatherConditions = weather.getText().toString();


        quabebex.komentarz = edit_notatki.getText().toString();
        // The raw text is kept as well as the parsed date. The database update uses this string,
        // not quabebex.data, so a failed parse still stores the text as typed.
        String data_str = dataOdwiertu.getText().toString();

        try {
            // When the parse fails, an error toast is shown and data is set to the current time.
            quabebex.data = DateFormats.dateFormat.get().parse(data_str);
        }catch (ParseException e){
            AppUtils.showErrorToast("Konwersja daty nie powiodła się");
            quabebex.data = new Date();

        }

        // The edit check runs inside the task, on the executor thread. The row to update is found
        // by project_id and name.
        Callable<Void> updateQuabebex = () -> {


            // Nothing is written unless AppUtils.canEditProject allows it for this quabebex.
            if (AppUtils.canEditProject(quabebex,false, GeoDictionaries.SoilCode.SL)){
                db.quabebexDao().updateQuabebexData(data_str,
                        quabebex.rzedna_geo,
                        quabebex.dlugosc_geo,
                        quabebex.szerokosc_geo,
                        quabebex.typWiercenia,
                        quabebex.typWiertnicy,
                        quabebex.operator,
                        quabebex.nadzor,
                        quabebex.komentarz,

                        quabebex.temperature,
                        quabebex.waterTemperature,
                        quabebex.waterPh,
                        quabebex.weatherConditions,

                        quabebex.project_id,
                        quabebex.name);
            }

            return null;
        };


        // Wrapped in a FutureTask so that get below can wait for this particular update.
        FutureTask<Void> task = new FutureTask<>(updateQuabebex);
        executor.execute(task);


        try {
            // get blocks until the update has run, so the row is written before onPause returns. A
            // failure is only logged, and the edits stay in the in-memory object.
            task.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("QUABEBEX UPDATE","FAILED");
            e.printStackTrace();
        }


    }

    /**
    *   @brief:
     *      Otwiera DatePickerDialog z dzisiejszą datą do wyboru daty odwiertu
    * */
    void showDatePicker()
    {
        // The picker always opens on today's date, not on the date currently shown in the field.
        final Calendar c = Calendar.getInstance();
        int year = c.get( Calendar.YEAR );
        int month = c.get( Calendar.MONTH );
        int day = c.get( Calendar.DAY_OF_MONTH );
        // onDateSet receives the chosen date and writes it into dataOdwiertu as text.
        DatePickerDialog datePickerDialog = new DatePickerDialog( getActivity(), this::onDateSet, year, month , day);
        datePickerDialog.show();

    }

    /**
     * The month from DatePicker starts at 0, so 1 is added. There is no zero padding: 2023, 0, 5
     * gives "2023-1-5". This string is parsed back in onPause.
     */
    private void onDateSet( DatePicker dp, int y, int m, int d )
    {

        String date = y + "-" + ( m + 1 ) + "-" + d;

        dataOdwiertu.setText(date);
    }
}
