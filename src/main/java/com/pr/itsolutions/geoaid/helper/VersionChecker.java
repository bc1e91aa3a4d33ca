/*
 * Fetches the latest app version from the server with an asynchronous Volley GET and stores the
 * version string in UserSession. Nothing is sent without a network connection. A failed request,
 * or a response with no version, leaves the stored value unchanged.
 */
package com.pr.itsolutions.geoaid.helper;

import android.util.Log;

import com.pr.itsolutions.geoaid.app.AppController;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker {
    private static String tag = "VersionChecker";

    public static void checkVersion() {
        if (!AppUtils.isNetworkConnected()) {
            return;
        }

        // Tag used to cancel the request
        String TAG_REQUEST = "get_application_version";
        String URL = "https://geoaid.pl/android/api/getVersion";

        UserSession settings = new UserSession(AppController.appContext);
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET,
                URL, null, object -> {
            onVersionResponse(settings, object);
        }, error -> {
            onVersionError(error);
        }){};

        // The request runs on Volley's queue, so the callbacks fire later, after checkVersion has
        // returned.
        AppController.getInstance().addToRequestQueue(strReq, TAG_REQUEST);

    }

    private static void onVersionResponse(UserSession settings, JSONObject jsonObject) {
        Log.d(tag, "Get version response: " + jsonObject);
        try {
            settings.setAppVersion(jsonObject.getString("version"));
        } catch (JSONException e) {
            return;
        }
    }

    private static void onVersionError(VolleyError error) {

    }
}
