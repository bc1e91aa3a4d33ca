/*
 * Shows a non-cancelable dialog holding a large chronometer that counts up from the moment it is
 * built. Only the close button dismisses it, and that also stops the count. The base is set to the
 * current elapsed time, so the display starts at 00:00.
 */
package com.pr.itsolutions.geoaid.helper;

import android.app.Activity;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Chronometer;

import androidx.appcompat.app.AlertDialog;

/**
 * Stopwatch for the VSS load steps: shows itself running from zero as soon as it is made.
 */
public class ProbeTimer {
    public ProbeTimer(Activity activity) {
        Chronometer chronometer = new Chronometer(activity);
        chronometer.setGravity(Gravity.CENTER);
        chronometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        new AlertDialog.Builder(activity)
                .setTitle("Czas obciążenia")
                .setView(chronometer)
                .setPositiveButton("Zamknij", (dialog, which) -> chronometer.stop())
                .setCancelable(false)
                .show();
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }
}
