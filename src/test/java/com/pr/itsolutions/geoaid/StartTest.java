/*
 * Starts the app the way a launcher would, under Robolectric, and prints the visible text views of
 * the first screen to standard output. The stub server is wired in first, so any request the
 * screen sends at startup goes to it. The test then checks that the launcher entry resolves to the
 * login screen and that its login button is shown.
 */
package com.pr.itsolutions.geoaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): Robolectric as the host creates the manifest's launcher activity, with the stub
 * server behind the server-address setting, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestEnv {
    @Test
    public void start() throws Exception {
        System.out.println("Stub server: " + useStubServer().getUrl());
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so the test follows whatever
        // class the manifest names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the view tree exists and is attached before it
        // is printed.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Screen: " + launcher.getSimpleName());
        print(activity.getWindow().getDecorView());
        assertEquals(LoginActivity.class, launcher);
        assertTrue(activity.findViewById(R.id.btnLogin).isShown());
    }

    private static void print(View view) {
        // A view that is not visible skips its whole subtree, since nothing under it can be seen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
