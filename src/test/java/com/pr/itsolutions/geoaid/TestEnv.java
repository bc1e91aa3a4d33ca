package com.pr.itsolutions.geoaid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.User;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.geo.dictionary.GeoDictionaries;
import server.CompanyServer;

/**
 * What the app's Robolectric tests share (they extend it): the stub server behind the server-address
 * setting, a logged-in user, waiting for the main looper, and a fresh database for each test.
 */
public abstract class TestEnv {
    /**
     * The login tests type these and expect the stub server to answer with USER_ID, and logIn
     * stores the same values, so they must stay in step.
     */
    public static final String EMAIL = "jan.kowalski@example.com";
    public static final String PASSWORD = "Wiercenie24";
    public static final int USER_ID = 1;
    /**
     * Shared by every test in the JVM and never stopped here, so its state carries over; tests
     * that change server data use useOwnStubServer.
     */
    private static CompanyServer server;

    /**
     * The app's static state outlives the test's application too: point AppUtils' session at this test's
     * preferences and load the dictionaries from them, as a fresh start of the app does.
     */
    @Before
    public void freshStaticState() throws Exception {
        // AppUtils keeps a static UserSession from an earlier application; its prefs are swapped
        // for this application's "user_session" file, the same file use() writes the server
        // address to.
        Field settings = AppUtils.class.getDeclaredField("settings");
        settings.setAccessible(true);
        Field prefs = UserSession.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(settings.get(null), RuntimeEnvironment.getApplication().getSharedPreferences("user_session", Context.MODE_PRIVATE));
        // Must come after the prefs swap, so the dictionaries are read from this test's
        // preferences.
        GeoDictionaries.loadGroundNames();
        // syncDictionaries is private, so it is reached by reflection; renaming it fails every
        // test in setup.
        Method sync = GeoDictionaries.class.getDeclaredMethod("syncDictionaries");
        sync.setAccessible(true);
        sync.invoke(null);
    }

    /** The activity in front and the Snackbar queue (bound to this test's looper) outlive the test too. */
    @After
    public void forgetScreens() throws Exception {
        Field current = AppController.class.getDeclaredField("currentActivity");
        current.setAccessible(true);
        // Cleared so no later test sees an activity from a torn-down application.
        current.set(null, null);
        forgetSnackbars();
    }

    private static void forgetSnackbars() throws ReflectiveOperationException {
        // Reached by class and field name; if the Material library renames either, this throws and
        // every test fails in teardown.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
    }

    /** The database singleton outlives the test's application: close it so the next test opens its own. */
    @After
    public void closeDatabase() throws Exception {
        Field instance = RoomDBInstance.class.getDeclaredField("instance");
        instance.setAccessible(true);
        RoomDBInstance database = (RoomDBInstance) instance.get(null);
        // Null when the test never opened the database; then there is nothing to close.
        if (database != null) {
            database.close();
            // Cleared after closing so the next getInstance opens a database on the next test's
            // application.
            instance.set(null, null);
        }
    }

    /** Starts the stub server (once per JVM) and points the server-address setting at it. */
    public static CompanyServer useStubServer() throws Exception {
        if (server == null) {
            server = CompanyServer.start(0);
        }
        return use(server);
    }

    /** A stub server of the test's own (state shared with no other test) behind the setting; the caller stops it. */
    public static CompanyServer useOwnStubServer() throws Exception {
        return use(CompanyServer.start(0));
    }

    private static CompanyServer use(CompanyServer stub) {
        RuntimeEnvironment.getApplication().getSharedPreferences("user_session", Context.MODE_PRIVATE)
                .edit().putString("server_address", stub.getUrl()).commit();
        return stub;
    }

    /** The state a successful login of the stub's first user leaves: the session and the users row. */
    public static UserSession logIn() {
        // Only writes what a login would store; no request reaches the stub server.
        UserSession session = new UserSession(RuntimeEnvironment.getApplication());
        session.setLogin(true);
        session.saveUserDetails(EMAIL, String.valueOf(USER_ID), "Jan Kowalski", PASSWORD);
        RoomDBInstance.getInstance().userDao().insertUser(new User(USER_ID, EMAIL, "Jan Kowalski", PASSWORD));
        return session;
    }

    /** The device's GPS as the app's location code finds it: permission granted, the provider on. */
    public static LocationManager gpsOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locations;
    }

    /** One fix from the device's GPS, delivered on the main looper. */
    public static void gpsFix(double latitude, double longitude, double altitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(altitude);
        // Delivers the location to registered listeners; idling runs their posted callbacks before
        // this returns.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (where Volley and posted work deliver) until the condition holds, at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s; the sleep gives Volley's worker threads time to
        // finish. If the condition never holds this returns quietly and the caller's assertions
        // report it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle so work posted by the response that met the condition also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The text of AppUtils' message shown last: the newest Snackbar over the activity, else the toast; null if
     * none. It is taken off the screen, so that the next message shows at once instead of queueing behind it.
     */
    public static String shownMessage(Activity activity) {
        // Advances the main looper's clock 800 ms so delayed posts, such as a Snackbar appearing,
        // have run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        ViewGroup content = activity.findViewById(android.R.id.content);
        String shown = null;
        // From the top child down, so the newest Snackbar's text is kept while every Snackbar is
        // removed.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            TextView text = content.getChildAt(i).findViewById(R.id.snackbar_text);
            if (text != null) {
                shown = shown == null ? text.getText().toString() : shown;
                content.removeViewAt(i);
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        // The toast counts only when no Snackbar was found, and its view must hold
        // custom_toast_text.
        if (shown == null && toast != null) {
            shown = ((TextView) toast.getView().findViewById(R.id.custom_toast_text)).getText().toString();
        }
        // Without the reset the same toast would be returned again by the next call.
        ShadowToast.reset();
        try {
            forgetSnackbars();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return shown;
    }

    /** The next message shown (see shownMessage), waiting for it as waitFor does. */
    public static String awaitMessage(Activity activity) throws InterruptedException {
        String[] shown = new String[1];
        // The array carries the text out of the lambda; each poll takes whatever message is on
        // screen off it.
        waitFor(() -> (shown[0] = shownMessage(activity)) != null);
        return shown[0];
    }
}
