/*
 * Acts as the home screen after login. onCreate warns when offline and logs out a session that is
 * not logged in. It registers the multi-permission launcher and requests any missing permissions.
 * It also shows the installed version and, when the session's latest version differs, turns it
 * into a download link. Then it wires the menu buttons. When online, it syncs the remote
 * dictionary version in the background, and it offers a dictionary update when the remote and
 * local versions differ. permissionsGranted is the shared permission state: onPermissionsResult
 * writes it from launcher results and ensurePermissions refreshes it before each menu action.
 */
package com.pr.itsolutions.geoaid.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.configurations.SoilConfigActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.DictionaryLoader;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.VersionChecker;
import com.pr.itsolutions.geoaid.helper.UserSession;

import app.geo.dictionary.GeoDictionaries;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
  private UserSession prefs;
  @BindView(R.id.txtName)
  TextView txtName;
  @BindView(R.id.versionView)
  TextView versionView;
  @BindView(R.id.mainMenuButtons)
  TableLayout mainMenuButtons;
  @BindView(R.id.newProject)
  ImageButton newProject;
  @BindView(R.id.userOptions)
  ImageButton userOptions;
  @BindView(R.id.settings)
  ImageButton settings;
  @BindView(R.id.projectsSelectorBtn)
  ImageButton projectsSelectorBtn;
  @BindView(R.id.dictionaryIcon)
  ImageView dictionaryIcon;
  @BindView(R.id.versionIcon)
  ImageView versionIcon;
  private ActivityResultLauncher<String[]> permissionLauncher;

  private final String[] requiredPermissions = {
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_NETWORK_STATE,
    Manifest.permission.WAKE_LOCK,
    Manifest.permission.INTERNET,
    Manifest.permission.CAMERA

  };
  /**
   * Starts true, so menu buttons work until a permission result reports a denial.
   */
  private boolean permissionsGranted = true;

  /**
   * ANDs every required permission, so one missing permission makes the result false; the result
   * is also stored in permissionsGranted.
   */
  private boolean refreshPermissionState() {
    boolean granted = true;
    for (String permission : requiredPermissions) {
      granted &= this.hasPermission(permission);
    }
    this.permissionsGranted = granted;
    return this.permissionsGranted;
  }

  /**
   * Rechecks only when the last known state is false. If permissions are still missing, it shows a
   * warning and the settings dialog, then returns a fresh check. That check stays false unless the
   * user granted the permissions in between.
   */
  private boolean ensurePermissions() {
    if (!permissionsGranted) {
      if (!refreshPermissionState()) {
        AppUtils.showWarningToast("Aby korzystać z aplikacji musisz przyznać wymagane uprawnienia");
        showPermissionRationale();
      }
      return refreshPermissionState();
    }
    return true;
  }

  private boolean hasPermission(String permission) {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
  }


  /**
   * Opens the system details page for this app's own package, where permissions can be changed.
   */
  private void openAppSettings(DialogInterface dialog, int which) {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.fromParts("package",
      this.getPackageName(), null);
    intent.setData(uri);
    startActivity(intent);
  }


  private static void onPermissionDialogCancel(DialogInterface dialog, int which) {
    Log.d("Perm dialog", "onClick: Cancelling");

  }

  /**
   * The launcher callback's map holds only the permissions that were requested, which are the
   * missing ones. Absent keys leave granted unchanged. For example, {CAMERA: false, WAKE_LOCK:
   * true} gives false, and an empty map gives true. INTERNET is not among the keys checked.
   */
  private void onPermissionsResult(Map map) {
    boolean granted = true;
    if (map.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      granted &= (boolean) map.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    if (map.containsKey(Manifest.permission.READ_PHONE_STATE)) {
      granted &= (boolean) map.get(Manifest.permission.READ_PHONE_STATE);
    }

    if (map.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION)) {
      granted &= (boolean) map.get(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    if (map.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)) {
      granted &= (boolean) map.get(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    if (map.containsKey(Manifest.permission.ACCESS_NETWORK_STATE)) {
      granted &=  Boolean.TRUE.equals(map.get(Manifest.permission.ACCESS_NETWORK_STATE));
    }
    if (map.containsKey(Manifest.permission.WAKE_LOCK)) {
      granted &= (boolean) map.get(Manifest.permission.WAKE_LOCK);
    }
    if (map.containsKey(Manifest.permission.CAMERA)) {
      granted &= (boolean) map.get(Manifest.permission.CAMERA);
    }
    this.permissionsGranted = granted;
  }


  private void onVersionIconClick(View view) {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-server.example/download"));
    startActivity(browserIntent);
  }

  private void onVersionTextClick(View view) {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-server.example/download"));
    startActivity(browserIntent);
  }

  /**
   * Each menu handler returns early without navigating when ensurePermissions reports missing
   * permissions.
   */
  private void onNewProjectClick(View view){
    if (!ensurePermissions()) {
      return;
    }
    openNewProject();
  }

  private void onUserOptionsClick(View view) {
    if (!ensurePermissions()) {
      return;
    }
    Intent intent = new Intent(getApplicationContext(), UserActivity.class);
    startActivity(intent);
  }

  private void onSettingsClick(View view) {
    if (!ensurePermissions()) {
      return;
    }
    Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
    startActivity(intent);
  }

  private void onProjectsSelectorClick(View view) {
    if(!ensurePermissions()) {
      return;
    }
    openProjectsSelector();
  }

  /**
   * Runs on a background executor and uses the application context, since it is static. A null
   * version leaves the stored remote version unchanged.
   */
  private static void syncSettings() {
    DictionaryLoader loader = new DictionaryLoader();
    Integer version = loader.getDictionaryVersion();
    if (version == null) {
      return;
    }
    new UserSession(AppController.appContext).setRemoteDictionaryVersion(version);
  }

  private void onDictionaryIconClick(View view) {
    showDictionaryUpdateDialog();
  }

  /**
   * Array factory for Stream.toArray: it is given the stream's size n and returns a String[n].
   */
  private static String[] createStringArray(int size) {
    return new String[size];
  }

   /**
    * Opens the soil configuration screen with the dictionary update flag set, finishes this screen
    * and closes the dialog.
    */
   private void  onUpdateDictionaryConfirm(AlertDialog dialog ,View view){
    Intent intent = new Intent(getApplicationContext(), SoilConfigActivity.class);
    intent.putExtra(GeoDictionaries.triggerDictionaryUpdateKey, true);
    startActivity(intent);
    finish();
    dialog.dismiss();
  };

  private static void onUpdateDictionaryCancel(AlertDialog dialog ,View view){
    dialog.cancel();
  };

  void openProjectsSelector() {
    Intent intent = new Intent(this.getApplicationContext(), ProjectsSelector.class);
    startActivity(intent);
    this.finish();
  }

  private void openNewProject() {
   Intent intent = new Intent(this.getApplicationContext(), NewProjectActivity.class);
    startActivity(intent);
    this.finish();
  }

  /**
   * Requests only the permissions not yet granted. If none are missing, the launcher is not
   * started, so onPermissionsResult is not called and permissionsGranted keeps its value.
   */
  private void requestMissingPermissions() {
    ArrayList<String> permissionsToRequest = new ArrayList<>();
    for (String permission : requiredPermissions) {
      if (!this.hasPermission(permission)) {
        permissionsToRequest.add(permission);
      }
    }
    if (!permissionsToRequest.isEmpty()) {
      permissionLauncher.launch(
        permissionsToRequest.stream().toArray(MainActivity::createStringArray)
      );
    }
  }

  /**
   * The dialog's minimum size is 90% of the display width and 17% of its height; on a 1080x2400
   * display that is 972x408 pixels. The button listeners are attached after show() and capture the
   * created dialog so they can close it.
   */
  private void showDictionaryUpdateDialog() {
    int width = (int) (AppController.appContext.getResources().getDisplayMetrics().widthPixels * 0.9);
    int height = (int) (AppController.appContext.getResources().getDisplayMetrics().heightPixels * 0.17);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    View updateDictionaryDialog_view = getLayoutInflater().inflate(R.layout.update_dictionary_alert, null);
    Button confirmUpdateBtn = updateDictionaryDialog_view.findViewById(R.id.do_update_dictionary);
    Button cancelUpdateBtn = updateDictionaryDialog_view.findViewById(R.id.cancel_dictionary_update);
    TextView dialogMessage = updateDictionaryDialog_view.findViewById(R.id.update_dictionary_dialog);
    dialogMessage.setText("Wykryto nową wersję słownika. Czy chcesz go zaktualizować?");
    updateDictionaryDialog_view.setMinimumHeight(height);
    updateDictionaryDialog_view.setMinimumWidth(width);
    builder.setView(updateDictionaryDialog_view);
    AlertDialog dialog = builder.create();
    dialog.show();
    confirmUpdateBtn.setOnClickListener((v) -> this.onUpdateDictionaryConfirm(dialog,v));
    cancelUpdateBtn.setOnClickListener((v) -> MainActivity.onUpdateDictionaryCancel(dialog,v));
  }

  /**
   * The positive button opens the app's settings page; the negative button only logs.
   */
  void showPermissionRationale() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Permission needed");
    builder.setMessage("Location");
    builder.setPositiveButton("Open Setting", (dialog, which) -> openAppSettings(dialog, which));
    builder.setNegativeButton("Cancel", (dialog, which) -> onPermissionDialogCancel(dialog, which));
    builder.create().show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    ButterKnife.bind(this);
    if (!AppUtils.isNetworkConnected()) {
      AppUtils.showWarningToast("Nie wykryto połączenia z internetem. Pracujesz offline.");
    }


    prefs = new UserSession(getApplicationContext());
    if (!prefs.isLoggedIn()) {
      AppController.logoutUser(this);
    }

    // Registered in onCreate because a result launcher must be registered before the activity is
    // started.
    permissionLauncher = this.registerForActivityResult(
      new ActivityResultContracts.RequestMultiplePermissions(),
      map -> onPermissionsResult(map)
    );

    this.requestMissingPermissions();
    try {
      // If the package lookup throws, this whole block is skipped, including the version check and
      // the version styling.
      String version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      VersionChecker.checkVersion();
      versionView.setText("v" + version);
      // A null latest version is treated as up to date, so the icon stays blank and unclickable.
      if (prefs.getLatestVersion() != null && !prefs.getLatestVersion().equals(version)) {
        versionIcon.setImageResource(R.drawable.download_icon);
        versionIcon.setClickable(true);
        versionIcon.setOnClickListener(view -> onVersionIconClick(view));
        versionView.setTextColor(ContextCompat.getColor(this, R.color.abort));
        versionView.setOnClickListener(view-> onVersionTextClick(view));
      } else {
        versionIcon.setImageDrawable(null);
        versionIcon.setClickable(false);
        versionView.setTextColor(ContextCompat.getColor(this, R.color.secondary_text));
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }


    // Make the version icon square by setting its width to its measured height.
    versionIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        versionIcon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int buttonsHeight = versionIcon.getMeasuredHeight();
        ViewGroup.LayoutParams layoutParams = versionIcon.getLayoutParams();
        layoutParams.width = buttonsHeight;
        versionIcon.setLayoutParams(layoutParams);

      }
    });


    txtName.setText(" " + prefs.getUserName());

    newProject.setOnClickListener(view -> onNewProjectClick(view));

    userOptions.setOnClickListener(view -> onUserOptionsClick(view));

    settings.setOnClickListener(view -> onSettingsClick(view));

    projectsSelectorBtn.setOnClickListener(view -> onProjectsSelectorClick(view));

    // The dictionary version sync is skipped when offline.
    if(AppUtils.isNetworkConnected()) {
      ExecutorService executor = Executors.newSingleThreadExecutor();
      executor.execute(() -> MainActivity.syncSettings());
      executor.shutdown();
    }

    // This comparison reads the values already stored in the session; the sync started above runs
    // on another thread and may not have finished yet.
    if (prefs.getRemoteDictionaryVersion() != prefs.getLocalDictionaryVersion()) {
      dictionaryIcon.setClickable(true);
      dictionaryIcon.setVisibility(View.VISIBLE);
      dictionaryIcon.setOnClickListener(view -> onDictionaryIconClick(view));
      showDictionaryUpdateDialog();
    } else {
      dictionaryIcon.setClickable(false);
      dictionaryIcon.setVisibility(View.GONE);
    }
  }

  /**
   * Only delegates; permission results arrive through permissionLauncher instead.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void registerForContextMenu(View view) {
    super.registerForContextMenu(view);
  }

}
