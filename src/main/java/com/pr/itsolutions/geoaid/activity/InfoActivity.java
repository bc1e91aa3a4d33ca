/*
 * Shows the installed app version and the licence stored in the user session. The toolbar's home
 * icon returns to the previous screen.
 */
package com.pr.itsolutions.geoaid.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.helper.UserSession;

public class InfoActivity extends AppCompatActivity {

  @BindView(R.id.versionTV)
  TextView _versionTV;
  @BindView(R.id.licenceTV)
  TextView _licenceTV;
  @BindView(R.id.info_toolbar)
  Toolbar mTopToolbar;
  @BindView(R.id.jumpToHome)
  ImageView _jumpToHome;


  /**
   * Runs the default back handling and then finishes this activity.
   */
  private void goBackHome(View view) {
    super.onBackPressed();
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_info);
    // Binding must come before any use of the annotated view fields below.
    ButterKnife.bind(this);
    // Fallback text shown if the package info lookup throws.
    String versionName = "brak";
    try {
      versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    UserSession prefs = new UserSession(this.getApplicationContext());
    _licenceTV.setText("Licencja: " + prefs.getLicence());
    _versionTV.setText("Wersja: v" + versionName);

    setSupportActionBar(mTopToolbar);
    _jumpToHome.setOnClickListener(view -> goBackHome(view));

  }
}
