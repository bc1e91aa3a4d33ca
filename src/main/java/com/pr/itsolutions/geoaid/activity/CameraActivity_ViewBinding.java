package com.pr.itsolutions.geoaid.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.example.itsolutions.geotech.R;

public class CameraActivity_ViewBinding implements Unbinder {
  private CameraActivity target;

  public CameraActivity_ViewBinding(CameraActivity target, View source) {
    this.target = target;

    target.photoBtn0 = Utils.findRequiredViewAsType(source, R.id.photo0, "field 'photoBtn0'", ImageButton.class);
    target.photoBtn1 = Utils.findRequiredViewAsType(source, R.id.photo1, "field 'photoBtn1'", ImageButton.class);
    target.photoBtn2 = Utils.findRequiredViewAsType(source, R.id.photo2, "field 'photoBtn2'", ImageButton.class);
    target.photoBtn3 = Utils.findRequiredViewAsType(source, R.id.photo3, "field 'photoBtn3'", ImageButton.class);
    target.photoBtn4 = Utils.findRequiredViewAsType(source, R.id.photo4, "field 'photoBtn4'", ImageButton.class);
    target.mTopToolbar = Utils.findRequiredViewAsType(source, R.id.project_element_photos_toolbar, "field 'mTopToolbar'", Toolbar.class);
    target.jumpToProjectElement = Utils.findRequiredViewAsType(source, R.id.jump_to_project_element, "field 'jumpToProjectElement'", ImageView.class);
    target.editPhotoOptions = Utils.findRequiredViewAsType(source, R.id.edit_photo_options, "field 'editPhotoOptions'", ImageView.class);
    target.gpsSignalIcon = Utils.findRequiredViewAsType(source, R.id.gps_signal_icon, "field 'gpsSignalIcon'", ImageView.class);
    target.uploadPhotos = Utils.findRequiredViewAsType(source, R.id.upload_photo, "field 'uploadPhotos'", ImageView.class);
    target.profileName = Utils.findRequiredViewAsType(source, R.id.profil_actv_header, "field 'profileName'", TextView.class);
  }

  @Override
  public void unbind() {
    CameraActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.photoBtn0 = null;
    target.photoBtn1 = null;
    target.photoBtn2 = null;
    target.photoBtn3 = null;
    target.photoBtn4 = null;
    target.mTopToolbar = null;
    target.jumpToProjectElement = null;
    target.editPhotoOptions = null;
    target.gpsSignalIcon = null;
    target.uploadPhotos = null;
    target.profileName = null;
  }
}
