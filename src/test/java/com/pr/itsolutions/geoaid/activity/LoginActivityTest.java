/*
 * Drives the login screen against the shared stub server. typeAndPress opens the screen, fills in
 * email and password and taps the button. Each test then reads the outcome from the next started
 * activity, the session and the User table. Server replies are delivered on the main looper, so
 * tests that depend on them poll with waitFor or awaitMessage.
 */
package com.pr.itsolutions.geoaid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends TestEnv {

    private LoginActivity typeAndPress(String email, String password) throws Exception {
        useStubServer();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    private static String nextScreen(LoginActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when the screen started nothing, so tests can assert that it stayed where it was.
        return next == null ? null : next.getComponent().getClassName();
    }

    private static int usersWithEmail(String email) {
        // A raw count query shows how many rows with that email exist, not just whether one does.
        try (Cursor cursor = RoomDBInstance.getInstance().query("SELECT COUNT(*) FROM User WHERE email = ?", new Object[]{email})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void loginSavesSessionAndUserAndOpensMainMenu() throws Exception {
        LoginActivity activity = typeAndPress(EMAIL, PASSWORD);
        // Both conditions are awaited, because the users row may be written after the screen
        // starts finishing.
        waitFor(() -> activity.isFinishing() && usersWithEmail(EMAIL) == 1);
        assertEquals(MainActivity.class.getName(), nextScreen(activity));
        UserSession session = new UserSession(activity);
        assertTrue(session.isLoggedIn());
        assertEquals(USER_ID, session.getUserId());
        assertEquals("Jan Kowalski", session.getUserName());
        assertEquals(1, usersWithEmail(EMAIL));
        try (Cursor cursor = RoomDBInstance.getInstance().query("SELECT password FROM User", null)) {
            cursor.moveToFirst();
            // After a server login the stored users row keeps no password.
            assertTrue(cursor.isNull(0));
        }
    }

    @Test
    public void emptyPasswordAsksForDataAndSendsNothing() throws Exception {
        // A password of spaces only counts as empty, so no request is sent and no progress dialog
        // opens.
        LoginActivity activity = typeAndPress(EMAIL, "  ");
        // No wait is needed, because this message is shown before any request would go out.
        assertEquals("Proszę podać dane logowania", shownMessage(activity));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(nextScreen(activity));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() throws Exception {
        LoginActivity activity = typeAndPress(EMAIL, "Wiercenie25");
        // This message comes from the server's reply, hence awaitMessage rather than shownMessage.
        assertEquals("Niepoprawny e-mail lub hasło", awaitMessage(activity));
        assertFalse(activity.isFinishing());
        assertNull(nextScreen(activity));
        assertFalse(new UserSession(activity).isLoggedIn());
    }

    @Test
    public void inactiveUserIsLoggedOut() throws Exception {
        // For this account the login ends back on the login screen, with no session and no users
        // row.
        LoginActivity activity = typeAndPress("piotr.wisniewski@example.com", "Rdzen2023");
        waitFor(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextScreen(activity));
        assertFalse(new UserSession(activity).isLoggedIn());
        assertEquals(0, usersWithEmail("piotr.wisniewski@example.com"));
    }

    @Test
    public void storedSessionGoesStraightToMainMenu() throws Exception {
        useStubServer();
        // A stored session makes the screen skip the form and go on to the main menu during setup.
        logIn();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen(activity));
    }
}
