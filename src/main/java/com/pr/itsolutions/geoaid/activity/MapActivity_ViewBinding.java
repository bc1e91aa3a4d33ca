package com.pr.itsolutions.geoaid.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.example.itsolutions.geotech.R;

public class MapActivity_ViewBinding implements Unbinder {
  private MapActivity target;

  /**
   * Copies views from the inflated layout into the activity's fields. It has to run after
   * setContentView, so that each id can be found in source.
   */
  public MapActivity_ViewBinding(MapActivity target, View source) {
    this.target = target;

    target.mTopToolbar = Utils.findRequiredViewAsType(source, R.id.info_toolbar, "field 'mTopToolbar'", Toolbar.class);
    target._projectNameTV = Utils.findRequiredViewAsType(source, R.id.project_actv_header, "field '_projectNameTV'", TextView.class);
    target._jumpToProject = Utils.findRequiredViewAsType(source, R.id.jump_to_project, "field '_jumpToProject'", ImageView.class);
    target.wmsLayersButton = Utils.findRequiredViewAsType(source, R.id.wms_layer_button, "field 'wmsLayersButton'", ImageView.class);
  }
}
