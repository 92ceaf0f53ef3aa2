/*
 * Connects UnitActivity's title bar, both choice rows and both check marks to its layout by id,
 * and unbind sets them back to null. The constructor writes the activity's fields directly, so it
 * must run before init uses them.
 */
package com.dratara.dorbero.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dratara.dorbero.R;
import com.dratara.dorbero.tool.MyTitleBar;

public class UnitActivity_ViewBinding implements Unbinder {
  private UnitActivity target;

  public UnitActivity_ViewBinding(UnitActivity target) {
    // This uses the window's decor view as the root, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public UnitActivity_ViewBinding(UnitActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view type differs, and the quoted field name
    // goes into that error.
    target.mUnitTitle = Utils.findRequiredViewAsType(source, R.id.unit_title, "field 'mUnitTitle'", MyTitleBar.class);
    target.mKmRl = Utils.findRequiredViewAsType(source, R.id.km_rl, "field 'mKmRl'", RelativeLayout.class);
    target.mMileRl = Utils.findRequiredViewAsType(source, R.id.mile_rl, "field 'mMileRl'", RelativeLayout.class);
    target.mKmChooseIv = Utils.findRequiredViewAsType(source, R.id.km_choose_iv, "field 'mKmChooseIv'", ImageView.class);
    target.mMileChooseIv = Utils.findRequiredViewAsType(source, R.id.mile_choose_iv, "field 'mMileChooseIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    UnitActivity target = this.target;
    // A second unbind throws, because the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the views be collected after unbinding.
    target.mUnitTitle = null;
    target.mKmRl = null;
    target.mMileRl = null;
    target.mKmChooseIv = null;
    target.mMileChooseIv = null;
  }
}
