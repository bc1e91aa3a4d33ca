/*
 * Handles email and password login. A click checks that both trimmed fields are non-empty. login
 * then posts a JSON body with the email, password and device Android ID as hardware_id. On success
 * with an active account, onLoginResponse marks the session logged in and stores a User row on a
 * background executor. It then saves the details in the session, notifies AppController and opens
 * MainActivity. An inactive account is logged out, a server error flag shows the server's message,
 * and a network failure shows a connection toast. A user who is already logged in skips straight
 * to MainActivity from onCreate.
 */
package com.pr.itsolutions.geoaid.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.KeyboardHelper;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.User;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity {
  // UI references.
  private EditText emailField, passwordField;
  private ProgressDialog progressDialog;
  private Button loginButton;
  private static final String TAG = LoginActivity.class.getSimpleName();
  private UserSession prefs;
  private RoomDBInstance database;
  /**
   * Created in onCreate and shut down right after the first successful login's save; the activity
   * finishes immediately afterwards.
   */
  private ExecutorService executor;

  /**
   * Uses the application context so it can be called statically; the value is sent as hardware_id.
   */
  public static String getAndroidId() {
    return Settings.Secure.getString(AppController.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /**
   * Dismisses only when showing; it mirrors showProgress, so the two are safe to call in any
   * order.
   */
  private void hideProgress() {
    if (progressDialog.isShowing())
      progressDialog.dismiss();
  }

  /**
   * Integer.valueOf throws NumberFormatException if the server id is not numeric. The method runs
   * on the executor, so the insert stays off the UI thread.
   */
  private void saveUser(String userId,String email, String userName, String password){
    User user = new User(Integer.valueOf(userId), email, userName, password);
    database.userDao().insertUser(user);
  }

  /**
   * Called by the Volley listener. The progress dialog is hidden first, so it closes on every
   * outcome. A missing "error", "id", "user", "is_active" or "message" key raises JSONException,
   * which is shown as a toast.
   */
  private void onLoginResponse(String email,String password,JSONObject response) {
    Log.i(TAG, "Login Response: " + response.toString());
    hideProgress();
    try {
      boolean error = response.getBoolean("error");
      // Check for error node in json
      if (!error) {
        String userId = response.getString("id");
        String userName = response.getString("user");
        Boolean isActive = response.getBoolean("is_active");
        if (isActive) {
          // user successfully logged in
          // Create login session
          prefs.setLogin(true);
          // The password is kept only in the session, which the server requests send; the user's
          // row holds none.
          executor.execute(() -> saveUser(userId,email,userName,null));
          executor.shutdown();
          // The stored password is the trimmed form value passed through login.
          prefs.saveUserDetails(email,userId,userName,password);
          AppController.onUserLoggedIn();
          // Launch main activity
          Intent intent = new Intent(LoginActivity.this, MainActivity.class);
          startActivity(intent);
          finish();
        } else {
          AppController.logoutUser(this);
        }
      } else {
        // Error in login. Get the error message
        String errorMsg = response.getString("message");
        AppUtils.showErrorToast(errorMsg);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      String er = "Json error: " + e.getMessage();
      AppUtils.showErrorToast(er);
    }
  }

  private void onLoginError(VolleyError error) {
    Log.e(TAG, "Login Error: " + error.getMessage());
    AppUtils.showErrorToast("Nie udało się nawiązać połączenia z serwerem!");
    hideProgress();
  }

  /**
   * Both values are trimmed, so a field holding only spaces counts as empty and triggers the
   * warning.
   */
  private void onLoginClick(View view) {
    String email = emailField.getText().toString().trim();
    String password = passwordField.getText().toString().trim();
    // Check for empty data in the form
    if (!email.isEmpty() && !password.isEmpty()) {
      // login user
      login(email, password);
    } else {
      // Prompt user to enter credentials
      AppUtils.showWarningToast("Proszę podać dane logowania");
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    KeyboardHelper.hideKeyboardOnTouch(this, ev);
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    // Keeps the keyboard hidden when the screen opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    emailField = findViewById(R.id.email);
    passwordField = findViewById(R.id.password);
    loginButton = findViewById(R.id.btnLogin);
    progressDialog = new ProgressDialog(this);
    // Not cancelable, so the user cannot dismiss it while the request is in flight; the response
    // and error handlers close it.
    progressDialog.setCancelable(false);
    database = RoomDBInstance.getInstance();
    prefs = new UserSession(getApplicationContext());
    executor = Executors.newSingleThreadExecutor();
    // Check if user is already logged in or not
    if (prefs.isLoggedIn()) {
      // The click listener below is still set, but the activity is already finishing.
      Intent intent = new Intent(LoginActivity.this, MainActivity.class);
      startActivity(intent);
      finish();
    }
    // Login button Click Event
    loginButton.setOnClickListener(view -> onLoginClick(view));
  }

  /**
   * Sends the login request to the server.
   */
  private void login(final String email, final String password) {
    progressDialog.setMessage("Logging in ...");
    showProgress();

    // If building the body fails, the error is logged and the request is still sent with whatever
    // fields were added.
    JSONObject params = new JSONObject();
    try {
      params.put("email", email);
      params.put("password", password);
      params.put("hardware_id", getAndroidId());
    } catch (JSONException e) {
      Log.e("Login: "," Could not create request json");
      e.printStackTrace();
    }


    Response.Listener<JSONObject> loginListener = new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject response) {
        onLoginResponse(email,password,response);
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
       onLoginError(error);
      }
    };

    // POST with the JSON body; success and failure go to onLoginResponse and onLoginError.
    JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
      "https://app-server.example/android/api/login", params, loginListener, errorListener) {
    };

    // Adding request to request queue
    AppController.getInstance().addToRequestQueue(strReq,"req_login");

  }

  private void showProgress() {
    // Guards against showing the dialog twice.
    if (!progressDialog.isShowing())
      progressDialog.show();
  }
}
