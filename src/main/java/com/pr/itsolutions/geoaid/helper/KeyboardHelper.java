package com.pr.itsolutions.geoaid.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardHelper {
    /**
     * Called from dispatchTouchEvent: a touch outside the focused text field takes the focus away
     * from it and hides the soft keyboard.
     */
    public static void hideKeyboardOnTouch(Activity activity, MotionEvent event) {
        // Only the start of a gesture counts, so each tap is checked once and moves and lifts are
        // ignored.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return;
        }
        View focused = activity.getCurrentFocus();
        if (!(focused instanceof EditText)) {
            return;
        }
        Rect bounds = new Rect();
        focused.getGlobalVisibleRect(bounds);
        // Raw coordinates are used because the bounds are global, not relative to the view. A
        // touch inside the field keeps its focus.
        if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
            focused.clearFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The token comes from the field, which stays attached after losing focus.
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
