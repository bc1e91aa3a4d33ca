/*
 * Tests the main menu against the shared stub server: the user label, the navigation buttons, the
 * permission flow, and the app and dictionary version checks run at start. opened() drains the
 * started-activity queue past the host's permission request, so openedScreen gives the first real
 * screen or null. Version tests open the menu twice. The first opening lets the server's reply be
 * stored in the session, and the second shows what the menu makes of the stored value.
 */
package com.pr.itsolutions.geoaid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.configurations.SoilConfigActivity;
import com.pr.itsolutions.geoaid.helper.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.geo.dictionary.GeoDictionaries;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestEnv {
    private UserSession session;

    @Before
    public void setUp() throws Exception {
        useStubServer();
        // The session reads the application's preferences, the same ones the menu writes on a
        // server reply, so stored versions are visible here.
        session = new UserSession(RuntimeEnvironment.getApplication());
    }

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What the activity started, leaving out the host's permission request. */
    private static Intent opened(MainActivity activity) {
        // Each call consumes intents from the queue, so a later call never returns the same intent
        // again.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Robolectric records a permission request as a started activity with this action, and
            // skipping it leaves only screens.
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) return intent;
        }
        return null;
    }

    private static String openedScreen(MainActivity activity) {
        Intent intent = opened(activity);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void menuShowsUserAndEachButtonOpensItsScreenOncePermissionsAreGranted() {
        logIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET, Manifest.permission.CAMERA);
        MainActivity activity = open();
        // With every permission granted up front, the menu requests none.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The name label starts with a space.
        assertEquals(" Jan Kowalski", ((TextView) activity.findViewById(R.id.txtName)).getText().toString());

        List<String> opened = new ArrayList<>();
        // openedScreen consumes the intent after each click, so each list entry belongs to exactly
        // one button.
        for (int button : new int[]{R.id.newProject, R.id.projectsSelectorBtn, R.id.userOptions, R.id.settings}) {
            activity.findViewById(button).performClick();
            opened.add(openedScreen(activity));
        }
        assertEquals(Arrays.asList(NewProjectActivity.class.getName(), ProjectsSelector.class.getName(),
                UserActivity.class.getName(), InfoActivity.class.getName()), opened);
    }

    @Test
    public void deniedPermissionsShowTheRationaleInsteadOfAScreen() {
        logIn();
        MainActivity activity = open();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every permission asked for is denied, in the order asked, and the result goes back to
        // the activity as the system would deliver it.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

        activity.findViewById(R.id.userOptions).performClick();
        // After the denial, the button opens no screen and shows a dialog whose positive button
        // leads to settings.
        assertNull(openedScreen(activity));
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        assertEquals("Open Setting", rationale.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void withoutSessionGoesBackToLogin() {
        MainActivity activity = open();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), openedScreen(activity));
    }

    @Test
    public void versionCheckStoresServerVersionAndMarksAnOutdatedApp() throws Exception {
        logIn();
        MainActivity current = open();
        TextView version = current.findViewById(R.id.versionView);
        // v1.0 in the secondary text colour is how the version shows before any outdated mark.
        assertEquals("v1.0", version.getText().toString());
        assertEquals(ContextCompat.getColor(current, R.color.secondary_text), version.getCurrentTextColor());
        waitFor(() -> session.getLatestVersion() != null);
        // The stub reports 1.0, stored without the v prefix.
        assertEquals("1.0", session.getLatestVersion());

        session.setAppVersion("1.1");
        // With the stored app version set to 1.1 against the stored 1.0, the next opening shows
        // the version in the abort colour and a download icon.
        MainActivity outdated = open();
        version = outdated.findViewById(R.id.versionView);
        assertEquals(ContextCompat.getColor(outdated, R.color.abort), version.getCurrentTextColor());
        ImageView icon = outdated.findViewById(R.id.versionIcon);
        assertNotNull(icon.getDrawable());
        icon.performClick();
        Intent download = opened(outdated);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The icon opens a view intent whose path is /download.
        assertEquals("/download", download.getData().getPath());
    }

    @Test
    public void newerDictionaryOnServerShowsIconAndUpdateDialog() throws Exception {
        logIn();
        MainActivity first = open();
        // Before any reply, no remote dictionary version is known, so the icon stays hidden.
        assertEquals(View.GONE, first.findViewById(R.id.dictionaryIcon).getVisibility());
        waitFor(() -> session.getRemoteDictionaryVersion() != 0);
        // The stub reports dictionary version 3, so the second opening shows the icon and opens
        // the update dialog by itself.
        assertEquals(3, session.getRemoteDictionaryVersion());

        MainActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dictionaryIcon).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancel only closes the dialog; the icon still leads back to it.
        dialog.findViewById(R.id.cancel_dictionary_update).performClick();
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.dictionaryIcon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.do_update_dictionary).performClick();
        Intent update = opened(activity);
        assertEquals(SoilConfigActivity.class.getName(), update.getComponent().getClassName());
        // The update runs through the soil configuration screen with this flag set, and the menu
        // finishes.
        assertTrue(update.getBooleanExtra(GeoDictionaries.triggerDictionaryUpdateKey, false));
        assertTrue(activity.isFinishing());
    }
}
