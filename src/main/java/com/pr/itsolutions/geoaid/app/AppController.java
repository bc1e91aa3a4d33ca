package com.pr.itsolutions.geoaid.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.pr.itsolutions.geoaid.activity.LoginActivity;
import com.pr.itsolutions.geoaid.helper.PhotosUploader;
import com.pr.itsolutions.geoaid.helper.UserSession;

/**
 * The application: holds the context the rest of the code reads statically, the Volley queue and
 * the activity in front.
 */
public class AppController extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in onCreate, before any activity starts and so before GeoDictionaries loads.
     */
    public static Context appContext;
    /**
     * Static so getCurrentActivity works without the instance. Only the lifecycle callbacks below
     * write it.
     */
    private static Activity currentActivity;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first. getInstance and the static helpers read it, and it must be in place before
        // any activity is created.
        appContext = this;
        registerActivityLifecycleCallbacks(this);
    }

    public static AppController getInstance() {
        // Valid only after onCreate has run. Before that appContext is null, and so is the result.
        return (AppController) appContext;
    }

    /**
     * Built on first use. The stack passes every request URL through serverUrl, which reads the
     * setting each time, so a changed address applies without rebuilding the queue.
     */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext, new HurlStack(AppController::serverUrl));
        }
        request.setTag(tag);
        requestQueue.add(request);
    }

    /**
     * The server-address setting: when it is set, a request to the company server goes to that
     * address instead of the one in the URL.
     */
    public static String serverUrl(String url) {
        String address = new UserSession(appContext).getServerAddress();
        return address.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", address);
    }

    /**
     * The activity created or resumed last (the one in front, also while it is being created, so that
     * its onCreate's messages show on it), as long as it is not destroyed; null when there is none.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Starts what runs for a logged-in user: the photo upload service.
     */
    public static void onUserLoggedIn() {
        // With no saved user the id is -1, and the uploader gets that.
        PhotosUploader.start(appContext, new UserSession(appContext).getUserId());
    }

    /**
     * Ends the session and goes back to the login screen.
     */
    public static void logoutUser(Activity activity) {
        // Cleared before the login screen starts, so that screen finds the session logged out.
        new UserSession(appContext).setLogin(false);
        Intent intent = new Intent(activity, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity of the task, so Back cannot return into
        // the logged-out screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the current activity is cleared. If another activity was resumed before this one is
        // destroyed, it stays current.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Set here and not only on resume, so that messages shown from onCreate find this
        // activity.
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
